/*
 * Plain mutable pair of a setting key and its value.
 */
package dormerix.shifttable.database;

public class Setting {
    public String key;
    public String value;

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
