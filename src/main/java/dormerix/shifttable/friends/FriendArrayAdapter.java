/*
 * Shows a list of FriendEntry items as rows built from the friend-setting item layout. The list
 * view calls getView for each position, which reuses or inflates a row and hands it to fillContent
 * with the item at that position. fillContent writes the friend's name, type label and
 * shown-or-hidden state into the row and colours it for the theme value given at construction.
 */
package dormerix.shifttable.friends;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dormerix.shifttable.Constant;
import dormerix.shifttable.R;
import dormerix.shifttable.database.FriendEntry;

public class FriendArrayAdapter extends ArrayAdapter<FriendEntry>{
    private LayoutInflater inflater;
    private Activity activity;
    private int background;

    public FriendArrayAdapter(Activity act, ArrayList<FriendEntry> friendlist, int background) {
        super(act, 0, friendlist);
        inflater = LayoutInflater.from(act);
        activity = act;
        this.background = background;
    }
    
    /**
     * The group must contain the nickname, friend-type and filter checkbox views, since each
     * lookup result is used without a null check.
     */
    public void fillContent(ViewGroup group, FriendEntry friend) {
        TextView friendname = (TextView)group.findViewById(R.id.tv_nickname);
        // An empty nickname falls back to the friend id, so the row never shows a blank name.
        if(friend.friendnickname.length() == 0)
            friendname.setText(friend.friendid);
        else
            friendname.setText(friend.friendnickname);
        
        TextView friendtype = (TextView)group.findViewById(R.id.tv_friendtype);
        // Clearing first matters for recycled rows, so types other than OFFLINE and FRIEND show no
        // label rather than an old one.
        friendtype.setText("");
        if(friend.friendtype == FriendType.OFFLINE)
            friendtype.setText(activity.getString(R.string.offlinefriends));
        else if(friend.friendtype == FriendType.FRIEND)
            friendtype.setText(activity.getString(R.string.cloudfriends));
        
        CheckBox cb_filter = (CheckBox)group.findViewById(R.id.cb_filter);
        if(friend.friendflag == FriendFlag.HIDDEN)
            cb_filter.setChecked(false);
        else
            cb_filter.setChecked(true);
        // The checkbox only mirrors the flag and cannot be toggled from the row itself.
        cb_filter.setClickable(false);
        
        if (background == Constant.BACKGROUND_DARKTHEME) {
            friendname.setTextColor(Color.WHITE);
            friendtype.setTextColor(Color.GRAY);
            cb_filter.setBackgroundResource(R.drawable.checkbox_background);
        } else {
            friendname.setTextColor(Color.BLACK);
            friendtype.setTextColor(Color.GRAY);
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout itemlayout;
        // A non-null convertView is reused and assumed to be a RelativeLayout from this adapter.
        if (convertView == null) {
            itemlayout = (RelativeLayout) inflater.inflate(
                    R.layout.listitem_friendsetting, null);
        } else {
            itemlayout = (RelativeLayout) convertView;
        }

        fillContent(itemlayout, getItem(position));
        return itemlayout;
    }
}
