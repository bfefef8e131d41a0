/*
 * Wraps the single token string from a login step so it can cross Android components as a Parcel
 * or through Java serialization. The Parcel form is just that one string, which the Parcel
 * constructor reads back.
 */
package ro.renriza.ppbacore;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PpbaLoginData implements Parcelable, Serializable {
    public static final Parcelable.Creator<PpbaLoginData> CREATOR = new Parcelable.Creator<PpbaLoginData>() {
        @Override
        public PpbaLoginData createFromParcel(Parcel in) {
            return new PpbaLoginData(in);
        }

        @Override
        public PpbaLoginData[] newArray(int size) {
            return new PpbaLoginData[size];
        }
    };
    /**
     * May be null, because writeString and readString carry a null through the Parcel.
     */
    private final String token;

    public PpbaLoginData(String token) {
        this.token = token;
    }

    protected PpbaLoginData(Parcel in) {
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
