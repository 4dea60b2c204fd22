/*
 * Binds alarm ClockItem records to list rows, each showing the shift name, a time button, an
 * active toggle and a "before" checkbox. Every control writes its change straight into the row's
 * ClockItem, saves it with AlarmClockDB.storeRecord and then starts a CheckNextTimeThread. The
 * inner listeners reach the adapter's activity context, so each save and check runs against the
 * same activity that owns the list.
 */
package dormerix.shifttable.alarmclock;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;

import dormerix.shifttable.R;
import dormerix.shifttable.db.AlarmClockDB;
import dormerix.shifttable.db.ClockItem;

public class ClockItemArrayAdapter extends ArrayAdapter<ClockItem> {

	LayoutInflater inflater;
	AlarmClockActivity context;
	int background;
	
	public ClockItemArrayAdapter (AlarmClockActivity context, ArrayList<ClockItem> itemlist, int background) {
		super(context, 0, itemlist);
		
		inflater = LayoutInflater.from(context);
		this.context = context;
		
		this.background = background; 
	}
	
	
	public void fillContent(Context mContext, ViewGroup itemlayout, ClockItem clockitem){
		
		TextView tv_shift = (TextView) itemlayout.findViewById(R.id.tv_shift);
		tv_shift.setText(clockitem.shiftname);
		
		Button btn_settime = (Button) itemlayout.findViewById (R.id.btn_settime);
		// Pads both parts to two digits, so hour 7 and minute 5 show as "07:05".
		btn_settime.setText(String.format("%02d:%02d", clockitem.hour, clockitem.minute));
		btn_settime.setOnClickListener(new TimeOnClickListener (clockitem, btn_settime));
		
		ToggleButton tb_active = (ToggleButton) itemlayout.findViewById(R.id.tb_activealarm);
		// The new listener replaces the one left on a recycled row before setChecked runs, so a
		// state change made while binding lands on this item and not on the previous row's item.
		// The listener fires only when the checked state actually changes.
		tb_active.setOnCheckedChangeListener(new FlagOnCheckedChangeListener (clockitem, ClockItem.FLAG_ACTIVE));
		
		// Tests just the one bit, so other bits set in flag do not affect the toggle.
		if ((clockitem.flag & ClockItem.FLAG_ACTIVE) == ClockItem.FLAG_ACTIVE)
			tb_active.setChecked(true);
		else
			tb_active.setChecked(false);
		
		CheckBox cb_before = (CheckBox) itemlayout.findViewById(R.id.cb_before);
		cb_before.setOnCheckedChangeListener(new FlagOnCheckedChangeListener (clockitem, ClockItem.FLAG_BEFORE));
		if ((clockitem.flag & ClockItem.FLAG_BEFORE) == ClockItem.FLAG_BEFORE)
			cb_before.setChecked(true);
		else
			cb_before.setChecked(false);

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int layoutid = R.layout.listitem_clocklist;
		
		// dark theme
		if (background == 4) layoutid = R.layout.listitem_clocklist_darktheme;
		
		LinearLayout itemlayout;
		
		if(convertView == null) {
			// 因為還沒被產生出來，所以沒有可回收的view，只好自己產生放進去
			itemlayout =(LinearLayout) inflater.inflate(layoutid, null);
			
	
		} else {
			itemlayout = (LinearLayout) convertView;
		}
		
		fillContent(getContext(), itemlayout, getItem(position));
		
		
		return itemlayout;
	}
	
	/**
	 * Shared by the toggle and the checkbox, and each instance is bound to one ClockItem and one
	 * flag bit.
	 */
	class FlagOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		
		ClockItem item;
		int flag;
		
		FlagOnCheckedChangeListener (ClockItem item, int flag){
			this.item = item;
			this.flag = flag;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			
			if (isChecked){
				
			
				// OR sets only this listener's bit and keeps the others set.
				item.flag = item.flag | flag;
				AlarmClockDB.storeRecord(context, item);
			}
			else {
				// AND with the inverted mask clears only this bit, so unchecking "before" leaves
				// an active bit in place.
				item.flag = (item.flag & ~flag);
				
				
				AlarmClockDB.storeRecord(context, item);
				
			}
			// Started after both branches, so every toggle triggers a fresh check.
			CheckNextTimeThread checkthread = new CheckNextTimeThread(context);
			checkthread.start();


		}
		
	}
	
	class TimeOnClickListener implements View.OnClickListener {
		
		ClockItem item;
		Button button;
		
		TimeOnClickListener (ClockItem item, Button button){
			this.item = item;
			this.button = button;
		}

		@Override
		public void onClick(View v) {
			showTimePickerDialog();
		}

		private void showTimePickerDialog(){
			
			// The picker opens on the item's stored time, and the final true selects the 24-hour
			// view.
			TimePickerDialog tpdialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener (){

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					
					button.setText(String.format("%02d:%02d", hourOfDay, minute));
					
					item.hour = hourOfDay;
					item.minute = minute;
					
					AlarmClockDB.storeRecord(context, item);
	
					CheckNextTimeThread checkthread = new CheckNextTimeThread(context);
					checkthread.start();
					
				}
				
			}, item.hour, item.minute, true);
			
			
			tpdialog.setTitle(item.shiftname);
			
			// Passing the dialog as its own positive listener lets TimePickerDialog deliver the
			// chosen time to onTimeSet.
			tpdialog.setButton(TimePickerDialog.BUTTON_POSITIVE, context.getString(R.string.confirm), tpdialog);
			
			// The empty handler only closes the dialog, so cancelling leaves the item, the button
			// text and the database unchanged.
			tpdialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener (){

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
				});
	    	
			tpdialog.show();
			
		}
		
	}

}
