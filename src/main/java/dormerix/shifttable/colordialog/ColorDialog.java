/*
 * Shows an alert dialog with 24 color buttons whose colors are read from ColorDB, plus an optional
 * black button. A tap passes the button's color to the OnColorChosenListener and closes the
 * dialog. A long press opens an AmbilWarnaDialog for that button's slot. On OK it writes the new
 * color to ColorDB, to the in-memory list and to the button. Clicked buttons are mapped back to
 * their slots by view id, following the order of btn_color_ids.
 */
package dormerix.shifttable.colordialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import dormerix.shifttable.R;
import dormerix.shifttable.db.ColorDB;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorDialog {
	/**
	 * The position of each id here is that button's slot index, which is also the ColorDB _index
	 * row it shows and updates.
	 */
	private final int[] btn_color_ids = new int[]{
			R.id.btn_color1, R.id.btn_color2, R.id.btn_color3, R.id.btn_color4, R.id.btn_color5,
			R.id.btn_color6, R.id.btn_color7, R.id.btn_color8, R.id.btn_color9, R.id.btn_color10,
			R.id.btn_color11, R.id.btn_color12, R.id.btn_color13, R.id.btn_color14, R.id.btn_color15,
			R.id.btn_color16, R.id.btn_color17, R.id.btn_color18, R.id.btn_color19, R.id.btn_color20,
			R.id.btn_color21, R.id.btn_color22, R.id.btn_color23, R.id.btn_color24};
	/**
	 * The click listeners read this array when they run, not when they are built, so edits from a
	 * long press are seen by later taps.
	 */
	private int[] colorlist;
	
	public void show(final Context context, boolean showBlack, final boolean adjustalpha, final OnColorChosenListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		final AlertDialog color_ad = adb.create();
		color_ad.setTitle(R.string.colorpanel);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_color, null);
		view.setBackgroundColor(Color.parseColor("#CCCCCC"));
		LinearLayout ll_black = (LinearLayout) view.findViewById(R.id.ll_black);
		if (showBlack) {
			ll_black.setVisibility(LinearLayout.VISIBLE);
			Button btn_black = (Button) view.findViewById(R.id.btn_black);
			btn_black.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onColorChosen(v, Color.BLACK);
					color_ad.dismiss();
				}
			});
		}
		final Button[] btn_color = new Button[btn_color_ids.length];
		colorlist = ColorDB.getColorList(context);
		// When black is offered, each color is rebuilt from its red, green and blue parts, which
		// makes it opaque. A stored alpha of 0x50 becomes 0xFF. Only this array changes; the
		// database keeps the original value.
		if (showBlack) {
			for (int i=0; i<colorlist.length; i++) {
				int color = colorlist[i];
				colorlist[i] = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
			}
		}
		for (int i=0; i<btn_color_ids.length; i++) {
			btn_color[i] = (Button) view.findViewById(btn_color_ids[i]);
			// getColorList always returns 24 entries, the same count as the ids, so index i is in
			// range.
			btn_color[i].setBackgroundColor(colorlist[i]);
			btn_color[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The slot is found from the clicked view's id. An unknown id falls back to
					// slot 0.
					int colorindex = getColorButtonIndex(v.getId());
					int color = colorlist[colorindex];
					listener.onColorChosen(v, color);
					color_ad.dismiss();
				}
			});
			btn_color[i].setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final int colorindex = getColorButtonIndex(v.getId());
					// The picker starts from the slot's current color, and adjustalpha decides
					// whether it lets alpha be changed.
					AmbilWarnaDialog dialog = new AmbilWarnaDialog(context, colorlist[colorindex],
							adjustalpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {
								@Override
								public void onOk(AmbilWarnaDialog dialog, int color) {
									// The database is saved first, then the array and the button
									// are updated, so the new color shows at once and a later tap
									// returns it.
									ColorDB.updateRecord(context, colorindex, color);
									colorlist[colorindex] = color;
									btn_color[colorindex].setBackgroundColor(color);
									dialog.getDialog().dismiss();
								}
								@Override
								public void onCancel(AmbilWarnaDialog dialog) {
									dialog.getDialog().dismiss();
								}
					});
					dialog.show();
					// Returning true consumes the long press, so the plain click listener does not
					// also fire.
					return true;
				}
			});
		}
		color_ad.setView(view);
		color_ad.show();
	}
	
	/**
	 * Linear search over the 24 ids. If no id matches, it returns 0 rather than failing.
	 */
	private int getColorButtonIndex(int id) {
		for (int i=0; i<btn_color_ids.length; i++) {
			if (id == btn_color_ids[i]) {
				return i;
			}
		}
		return 0;
	}
}
