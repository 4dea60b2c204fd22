/*
 * Shows a panel of 24 color buttons loaded from ColorDao. A tap passes that slot's color to the
 * caller's ColorSelectListener and closes the panel. A long press opens an AmbilWarnaDialog for
 * that slot, saves the result through ColorDao and repaints the button while the panel stays open.
 * All listeners share the loaded colors field.
 */
package dormerix.shifttable.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import dormerix.shifttable.R;
import dormerix.shifttable.database.ColorDao;
import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorPickerDialog {

    /**
     * Reloaded on each showColorPanel call; slot i belongs to colorButtonIds[i], and long-press
     * edits write back here so later taps report them.
     */
    private int[] colors;
    private final int[] colorButtonIds = {
            R.id.btn_color1, R.id.btn_color2, R.id.btn_color3, R.id.btn_color4,
            R.id.btn_color5, R.id.btn_color6, R.id.btn_color7, R.id.btn_color8,
            R.id.btn_color9, R.id.btn_color10, R.id.btn_color11, R.id.btn_color12,
            R.id.btn_color13, R.id.btn_color14, R.id.btn_color15, R.id.btn_color16,
            R.id.btn_color17, R.id.btn_color18, R.id.btn_color19, R.id.btn_color20,
            R.id.btn_color21, R.id.btn_color22, R.id.btn_color23, R.id.btn_color24,
    };

    // 找出對應的索引
    private int indexOfButton(int buttonId) {
        // Linear search; for example, the id of btn_color3 gives 2.
        for (int i = 0; i < colorButtonIds.length; ++i) {
            if (buttonId == colorButtonIds[i]) {
                return i;
            }
        }
        // An id not in the table falls back to slot 0.
        return 0;
    }

    public void showColorPanel(final Context context, boolean canSelectBlack,
                               final boolean supportsAlpha, final ColorSelectListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Created first so the listeners below can dismiss it; the content view is attached just
        // before show.
        final AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.colorpanel);
        // 建立選單
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color, null);
        view.setBackgroundColor(Color.parseColor("#CCCCCC"));

        // 是否開放黑色
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_black);
        // The black button reports Color.BLACK directly rather than a palette slot.
        if (canSelectBlack) {
            linearLayout.setVisibility(View.VISIBLE);
            Button button = (Button) view.findViewById(R.id.btn_black);
            // 點選顏色
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onColorSelected(v, Color.BLACK);
                    dialog.dismiss();
                }
            });
        }

        // panel buttons
        final Button[] buttons = new Button[colorButtonIds.length];
        // colors
        colors = ColorDao.getColors(context);
        // 去除透明度
        if (canSelectBlack) {
            // Rebuilding from red, green and blue makes each color opaque, so 0x80FF0000 becomes
            // 0xFFFF0000; only the cached array changes, not the stored colors.
            for (int i = 0; i < colors.length; ++i) {
                int transparentColor = colors[i];
                colors[i] = Color.rgb(Color.red(transparentColor),
                        Color.green(transparentColor),
                        Color.blue(transparentColor));
            }
        }
        // set color
        for (int i = 0; i < colorButtonIds.length; ++i) {
            // Reads colors[i] for every id, so the palette needs at least 24 entries.
            buttons[i] = (Button) view.findViewById(colorButtonIds[i]);
            buttons[i].setBackgroundColor(colors[i]);
            // OnClick
            buttons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 找出對應的索引
                    int index = indexOfButton(v.getId());
                    // Read at click time, so it reflects any long-press edit.
                    int color = colors[index];
                    listener.onColorSelected(v, color);
                    dialog.dismiss();
                }
            });
            // OnLongClick
            buttons[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int index = indexOfButton(v.getId());
                    AmbilWarnaDialog colorDialog = new AmbilWarnaDialog(context, colors[index], supportsAlpha,
                            new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                @Override
                                public void onCancel(AmbilWarnaDialog pickerDialog) {
                                    pickerDialog.getDialog().dismiss();
                                }

                                @Override
                                public void onOk(AmbilWarnaDialog pickerDialog, int color) {
                                    // Saving, then updating the cache and button, keeps storage,
                                    // later taps and the display in step.
                                    ColorDao.updateColor(context, index, color);
                                    colors[index] = color;
                                    buttons[index].setBackgroundColor(color);
                                    pickerDialog.getDialog().dismiss();
                                }

                            }
                    );
                    colorDialog.show();
                    // Returning true consumes the long press, so the click that would select a
                    // color and close the panel does not also fire.
                    return true;
                }
            });
        }

        dialog.setView(view);
        dialog.show();
    }
}
