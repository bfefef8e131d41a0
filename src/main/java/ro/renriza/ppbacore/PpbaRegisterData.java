/*
 * Wraps the single token string from a registration step so it can pass between components as a
 * Parcel or through Java serialization. The Parcel form is that one string, which the Parcel
 * constructor reads back.
 */
package ro.renriza.ppbacore;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PpbaRegisterData implements Parcelable, Serializable {
    public static final Parcelable.Creator<PpbaRegisterData> CREATOR = new Parcelable.Creator<PpbaRegisterData>() {
        @Override
        public PpbaRegisterData createFromParcel(Parcel in) {
            return new PpbaRegisterData(in);
        }

        @Override
        public PpbaRegisterData[] newArray(int size) {
            return new PpbaRegisterData[size];
        }
    };
    /**
     * Stored as given; a null survives the Parcel round trip.
     */
    private final String token;

    public PpbaRegisterData(String token) {
        this.token = token;
    }

    protected PpbaRegisterData(Parcel in) {
        this.token = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getToken() {
        return token;
    }
}
