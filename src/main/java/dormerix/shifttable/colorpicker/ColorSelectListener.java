/*
 * Callback reporting the chosen color and the tapped view.
 */
package dormerix.shifttable.colorpicker;

import android.view.View;

public interface ColorSelectListener {

    void onColorSelected(View view, int color);

}
