/*
 * A Parcelable holder for a single uid string, so the uid can be passed between Android
 * components.
 */
package ro.renriza.ppbacore.register;

import android.os.Parcel;
import android.os.Parcelable;

public class InitialRegisterData implements Parcelable {
    private final String uid;

    public InitialRegisterData(String uid) {
        this.uid = uid;
    }

    public static final Creator<InitialRegisterData> CREATOR = new Creator<InitialRegisterData>() {
        @Override
        public InitialRegisterData createFromParcel(Parcel in) {
            return new InitialRegisterData(in);
        }

        @Override
        public InitialRegisterData[] newArray(int size) {
            return new InitialRegisterData[size];
        }
    };

    /**
     * Reads the fields in the same order that writeToParcel writes them. Adding a field means
     * changing both methods together, or the reads will shift.
     */
    protected InitialRegisterData(Parcel in) {
        uid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
    }

    public String getUid() {
        return uid;
    }
}
