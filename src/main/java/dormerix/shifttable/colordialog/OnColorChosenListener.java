/*
 * Callback that receives the pressed button view and the chosen ARGB color.
 */
package dormerix.shifttable.colordialog;

import android.view.View;

public interface OnColorChosenListener {
	void onColorChosen(View v, int color);
}
