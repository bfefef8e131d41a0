/*
 * An exception that carries a registration failure Code and an optional cause, plus static
 * factories that turn lower-level errors into codes. fromException dispatches on the runtime type.
 * fromPpbaError maps error reasons, but first hands off to fromPpbaConnectorException when the
 * cause is a connector exception. That method maps a missing connection and three session error
 * codes. Anything left unmatched becomes UNKNOWN.
 */
package ro.renriza.ppbacore.register;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ro.renriza.ppbacore.PpbaError;
import ro.renriza.ppbacore.repository.ppbaconnector.PpbaConnectorException;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaConnectorErrorData;

public class RegisterError extends Exception {
    private final @NonNull Code code;
    /**
     * The cause is held here rather than passed to the Exception constructor, so getCause is
     * overridden to return it. getMessage stays null because no message is passed up.
     */
    private final @Nullable Throwable cause;

    public RegisterError(@NonNull Code code) {
        this(code, null);
    }

    public RegisterError(@NonNull Code code, @Nullable Throwable cause) {
        this.code = code;
        this.cause = cause;
    }

    /**
     * The cause is checked before the reason, so a connector cause wins over any reason. For
     * example, reason FACE_SPOOFING_DETECTED with a NoInternetException cause gives
     * NO_INTERNET_CONNECTION.
     */
    public static @NonNull RegisterError fromPpbaError(@NonNull PpbaError error) {
        if (error.getErrorCause() instanceof PpbaConnectorException)
            return fromPpbaConnectorException((PpbaConnectorException) error.getErrorCause());

        switch (error.getReason()) {
            case FACE_SPOOFING_DETECTED:
                return new RegisterError(Code.FACE_SPOOFING_DETECTED);
            case IMAGE_QUALITY_LOW:
                return new RegisterError(Code.FACE_IMAGE_LOW_QUALITY);
            case UNABLE_TO_DETECT_FACE_ON_IMAGE:
                return new RegisterError(Code.FACE_NOT_DETECTED);
            case INVALID_IMAGE:
                return new RegisterError(Code.INVALID_IMAGE);
            case SERVER_ERROR:
                if (error.getErrorCause() instanceof PpbaConnectorException)
                    return fromPpbaConnectorException((PpbaConnectorException) error.getErrorCause());
                break;
        }
        // Reached for any reason not listed above, including SERVER_ERROR whose cause is not a
        // connector exception.
        return new RegisterError(Code.UNKNOWN);
    }

    /**
     * PpbaError is tested first. Any other exception type becomes UNKNOWN, and the original
     * exception is not kept as the cause.
     */
    public static @NonNull RegisterError fromException(@NonNull Exception e) {
        if (e instanceof PpbaError) {
            return RegisterError.fromPpbaError((PpbaError) e);
        } else if (e instanceof PpbaConnectorException) {
            return RegisterError.fromPpbaConnectorException((PpbaConnectorException) e);
        }
        return new RegisterError(RegisterError.Code.UNKNOWN);
    }

    /**
     * NoInternetException is checked before the error data, so it wins even when data is present.
     * Missing error data or any other error code gives UNKNOWN. For example,
     * REG_SESSION_EXPIRED_205 maps to REGISTRATION_SESSION_EXPIRED.
     */
    public static @NonNull RegisterError fromPpbaConnectorException(@NonNull PpbaConnectorException error) {
        if (error instanceof PpbaConnectorException.NoInternetException)
            return new RegisterError(Code.NO_INTERNET_CONNECTION);

        if (error.getErrorData() != null) {
            final PpbaConnectorErrorData.ErrorCode errorCode = error.getErrorData().getErrorCode();

            if (errorCode == PpbaConnectorErrorData.ErrorCode.REG_INVALID_REGISTRATION_SESSION_202)
                return new RegisterError(Code.INVALID_REGISTRATION_SESSION);

            if (errorCode == PpbaConnectorErrorData.ErrorCode.REG_SESSION_EXPIRED_205)
                return new RegisterError(Code.REGISTRATION_SESSION_EXPIRED);

            if (errorCode == PpbaConnectorErrorData.ErrorCode.REG_SESSION_ALREADY_COMPLETED_210)
                return new RegisterError(Code.REGISTRATION_SESSION_ALREADY_COMPLETED);
        }

        return new RegisterError(Code.UNKNOWN);
    }

    public @NonNull Code getCode() {
        return code;
    }

    @Nullable
    @Override
    public Throwable getCause() {
        return cause;
    }

    /**
     * Embeds the cause's own toString, or "null" when there is no cause.
     */
    @Override
    public String toString() {
        return "RegisterError{" +
                "code=" + code +
                ", cause=" + cause +
                '}';
    }

    public enum Code {
        FACE_NOT_DETECTED,
        FACE_SPOOFING_DETECTED,
        FACE_IMAGE_LOW_QUALITY,
        FACE_PHOTO_AND_DOCUMENT_PORTRAIT_MISMATCH,
        NON_SIMILAR_FACE_PHOTOS,
        INVALID_IMAGE,
        INVALID_REGISTRATION_SESSION,
        REGISTRATION_SESSION_EXPIRED,
        REGISTRATION_SESSION_ALREADY_COMPLETED,
        NO_INTERNET_CONNECTION,
        SERVER_UNAVAILABLE,
        UPDATE_NEEDED,
        UNKNOWN;

        /**
         * Returns each constant's own name. The default branch also returns UNKNOWN.
         */
        @Override
        public String toString() {
            switch (this) {
                case FACE_NOT_DETECTED:
                    return "FACE_NOT_DETECTED";
                case FACE_SPOOFING_DETECTED:
                    return "FACE_SPOOFING_DETECTED";
                case FACE_IMAGE_LOW_QUALITY:
                    return "FACE_IMAGE_LOW_QUALITY";
                case FACE_PHOTO_AND_DOCUMENT_PORTRAIT_MISMATCH:
                    return "FACE_PHOTO_AND_DOCUMENT_PORTRAIT_MISMATCH";
                case NON_SIMILAR_FACE_PHOTOS:
                    return "NON_SIMILAR_FACE_PHOTOS";
                case INVALID_IMAGE:
                    return "INVALID_IMAGE";
                case INVALID_REGISTRATION_SESSION:
                    return "INVALID_REGISTRATION_SESSION";
                case REGISTRATION_SESSION_EXPIRED:
                    return "REGISTRATION_SESSION_EXPIRED";
                case REGISTRATION_SESSION_ALREADY_COMPLETED:
                    return "REGISTRATION_SESSION_ALREADY_COMPLETED";
                case NO_INTERNET_CONNECTION:
                    return "NO_INTERNET_CONNECTION";
                case SERVER_UNAVAILABLE:
                    return "SERVER_UNAVAILABLE";
                case UPDATE_NEEDED:
                    return "UPDATE_NEEDED";
                case UNKNOWN:
                default:
                    return "UNKNOWN";
            }
        }
    }
}
