/*
 * Carries one user id read back from parcel bytes; CREATOR builds instances by reading a single
 * string, so the stored data must begin with that string.
 */
package games.my.mrgs.internal.mygames;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
class MyGamesUser implements Parcelable {

    public static final Parcelable.Creator<MyGamesUser> CREATOR = new Parcelable.Creator<MyGamesUser>() {

        @Override
        public MyGamesUser createFromParcel(Parcel in) {
            return new MyGamesUser(in);
        }

        @Override
        public MyGamesUser[] newArray(int size) {
            return new MyGamesUser[size];
        }
    };

    final String userId;

    /**
     * Reads only the first string of the parcel, and a null string there leaves userId null.
     */
    protected MyGamesUser(Parcel in) {
        userId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // nothing
    }
}
