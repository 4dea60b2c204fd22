/*
 * Lists friend names, one per row, by inflating listitem_addfriend and writing each string into
 * its tv_addfriend text view.
 */
package dormerix.shifttable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AddFriendAdapter extends ArrayAdapter<String>
{
	LayoutInflater inflater;
	Context context;
	
	public AddFriendAdapter(Context _context, ArrayList<String> _friendList)
	{
		// The layout id 0 given here is never used, since getView is overridden and inflates its
		// own layout.
		super(_context, 0, _friendList);
		inflater = LayoutInflater.from(_context);
		context = _context;
	}
	
	public void setFriendName(Context context, ViewGroup holder, String friendName)
	{
		TextView nameView = (TextView)holder.findViewById(R.id.tv_addfriend);
		nameView.setText(friendName);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		RelativeLayout holder = null;
		if (convertView == null)
		{
			// A recycled row is reused as it is; only new rows are inflated, and the root must be
			// a RelativeLayout for the cast below.
			convertView = inflater.inflate(R.layout.listitem_addfriend, null);
		}
		holder = (RelativeLayout)convertView;		

		String friendName = getItem(position);
		setFriendName(getContext(), holder, friendName );
		
		return holder;
	}
}
