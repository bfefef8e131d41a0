/*
 * An exception that carries a Reason code and an optional cause and can be written to a Parcel.
 * Every constructor except the Parcel one ends in the four-argument form, which uses the given
 * message if there is one and otherwise the reason's name.
 */
package ro.renriza.ppbacore;

import android.os.Parcel;
import android.os.Parcelable;

public class PpbaError extends Exception implements Parcelable {
    public static final Creator<PpbaError> CREATOR = new Creator<PpbaError>() {
        @Override
        public PpbaError createFromParcel(Parcel in) {
            return new PpbaError(in);
        }

        @Override
        public PpbaError[] newArray(int size) {
            return new PpbaError[size];
        }
    };
    private final Reason reason;
    private final Throwable errorCause;

    public PpbaError(Reason reason) {
        this(reason, (Throwable) null);
    }

    public PpbaError(Reason reason, String message) {
        this(reason, null, message);
    }

    /**
     * The cause's message becomes this error's message when present; a null cause falls back to
     * the reason's name.
     */
    public PpbaError(Reason reason, Throwable errorCause) {
        this(reason, errorCause, errorCause != null ? errorCause.getMessage() : null);
    }

    public PpbaError(Reason reason, Throwable errorCause, String message) {
        super(message != null ? message : reason.toString(), errorCause);
        this.reason = reason;
        this.errorCause = errorCause;
    }

    protected PpbaError(Parcel in) {
        // Reads the message, then the cause for the superclass, then the reason name, then the
        // cause again for the field, matching the four writes in writeToParcel.
        super(in.readString(), (Throwable) in.readSerializable());
        // valueOf throws IllegalArgumentException if the stored name is not a current Reason
        // constant.
        reason = Reason.valueOf(in.readString());
        errorCause = (Throwable) in.readSerializable();
    }

    @Override
    public String getMessage() {
        if (super.getMessage() != null) {
            return super.getMessage();
        }
        return reason.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMessage());
        dest.writeSerializable(errorCause); // Serialize errorCause
        // The reason is stored by name, so the Parcel constructor can rebuild it with valueOf.
        dest.writeString(reason.name());
        dest.writeSerializable(errorCause); // Serialize errorCause
    }

    public Reason getReason() {
        return reason;
    }

    public Throwable getErrorCause() {
        return errorCause;
    }

    public enum Reason {
        FACE_SPOOFING_DETECTED,
        IMAGE_QUALITY_LOW,
        NOT_REGISTERED_ON_DEVICE,
        UNABLE_TO_GET_REGISTER_CONFIG,
        UNABLE_TO_GET_LOGIN_CONFIG,
        UNABLE_TO_DETECT_FACE_ON_IMAGE,
        INVALID_IMAGE,
        SERVER_ERROR
    }
}
