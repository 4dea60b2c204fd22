/*
 * Callback interface with one method for a passed password check and one for an incorrect one.
 */
package dormerix.shifttable.security;

public interface OnPasswordListener {
    public abstract void passwordPass();
    public abstract void passwordIncorrect();
}
