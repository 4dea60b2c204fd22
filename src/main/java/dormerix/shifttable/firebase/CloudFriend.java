/*
 * Friend record (id, relation code and nickname) that implements Parcelable, so it can travel in
 * an Intent or a Bundle. writeToParcel writes the id, the int and then the nickname, and CREATOR
 * rebuilds the record in that same order.
 */
package dormerix.shifttable.firebase;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudFriend implements Parcelable {
    String id, nickname;
    int relation;

    CloudFriend(String id, int relation, String nickname) {
        this.id = id;
        this.relation = relation;
        this.nickname = nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(relation);
        out.writeString(nickname);
    }

    public static final Parcelable.Creator<CloudFriend> CREATOR = new Parcelable.Creator<CloudFriend>() {
        @Override
        public CloudFriend createFromParcel(Parcel in) {
            // The reads must stay in writeToParcel's order; this matches the constructor's
            // parameter order.
            return new CloudFriend(in.readString(), in.readInt(), in.readString());
        }

        @Override
        public CloudFriend[] newArray(int size) {
            return new CloudFriend[size];
        }
    };
}
