/*
 * Account record (uid, user id, email, nickname and user type) that implements Parcelable, so it
 * can be put in an Intent or a Bundle. writeToParcel writes the four strings and then the int, and
 * CREATOR reads them back into the package-private constructor.
 */
package dormerix.shifttable.firebase;

import android.os.Parcel;
import android.os.Parcelable;

public class Account implements Parcelable {
    String uid, userId, email, nickname;
    int userType;

    Account(String uid, String userId, String email, String nickname, int userType) {
        this.uid = uid;
        this.userId = userId;
        this.email = email;
        this.nickname = nickname;
        this.userType = userType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uid);
        out.writeString(userId);
        out.writeString(email);
        out.writeString(nickname);
        out.writeInt(userType);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the fields are read in the order
            // writeToParcel wrote them; changing the order on one side only would mix up the
            // fields.
            return new Account(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
