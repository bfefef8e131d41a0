/*
 * Wraps either a successful value or a PpbaError, with a flag saying which, so a result can travel
 * through a Parcel. The getters enforce the flag: reading data from a failure, or the error from a
 * success, throws IllegalStateException. The data goes through Java serialization inside the
 * Parcel, while the error uses its own Parcelable form.
 */
package ro.renriza.ppbacore;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PpbaDataResult<T extends Serializable> implements Parcelable {
    public static final Creator<PpbaDataResult<?>> CREATOR = new Creator<PpbaDataResult<?>>() {
        @Override
        public PpbaDataResult<?> createFromParcel(Parcel in) {
            return new PpbaDataResult<>(in);
        }

        @Override
        public PpbaDataResult<?>[] newArray(int size) {
            return new PpbaDataResult[size];
        }
    };
    private final T data;
    private final PpbaError error;
    private final boolean isSuccess;

    protected PpbaDataResult(T data, PpbaError error, boolean isSuccess) {
        this.data = data;
        this.error = error;
        this.isSuccess = isSuccess;
    }

    @SuppressWarnings("unchecked")
    private PpbaDataResult(Parcel in) {
        // Fields are read in the order they were written: serialized data, then the error, then
        // the flag as one byte, 1 for success and 0 for failure.
        data = (T) in.readSerializable();

        error = in.readParcelable(getClass().getClassLoader());
        isSuccess = in.readByte() != 0;
    }

    /**
     * success(null) is allowed and yields a success whose data is null.
     */
    public static <T extends Serializable> PpbaDataResult<T> success(T data) {
        return new PpbaDataResult<>(data, null, true);
    }

    public static <T extends Serializable> PpbaDataResult<T> failure(PpbaError error) {
        return new PpbaDataResult<>(null, error, false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(data);
        dest.writeParcelable(error, flags);
        dest.writeByte((byte) (isSuccess ? 1 : 0));
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public T getData() {
        if (!isSuccess) {
            throw new IllegalStateException("Cannot access data for a failure result");
        }
        return data;
    }

    public PpbaError getError() {
        if (isSuccess) {
            throw new IllegalStateException("Cannot access error for a success result");
        }
        return error;
    }
}
