package dormerix.shifttable.stat;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import dormerix.shifttable.R;

/**
 * Builds the row of a note (date, note) from listitem_notelist or its dark theme twin.
 */
public class NoteRowFactory {

	public static View createNoteRow(Context context, NoteItem item, int layoutId) {
		View v = View.inflate(context, layoutId, null);
		TextView tv = (TextView) v.findViewById(R.id.tv_date);
		tv.setText(item.date);
		tv = (TextView) v.findViewById(R.id.tv_note);
		tv.setText(item.note);
		return v;
	}
}
