/*
 * Exception carrying one of a fixed set of login failure codes plus an optional cause. Static
 * factories map errors from the PPBA layer and its connector onto those codes. fromException
 * dispatches by type to fromPpbaError or fromPpbaConnectorException, and fromPpbaError defers to
 * the connector mapping when its cause is a connector exception. Anything that matches no rule
 * becomes UNKNOWN.
 */
package ro.renriza.ppbacore.login;

import androidx.annotation.NonNull;

import ro.renriza.ppbacore.PpbaError;
import ro.renriza.ppbacore.repository.ppbaconnector.PpbaConnectorException;
import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaConnectorErrorData;

public class LoginError extends Exception {

    public enum Code {
        INVALID_IMAGE,
        FACE_NOT_DETECTED,
        FACE_IMAGE_LOW_QUALITY,
        FACE_SPOOFING_DETECTED,
        FACE_MATCHING_LOW_PERCENTAGE,
        NOT_REGISTERED_ON_DEVICE,
        INVALID_PIN,
        EXPIRED_PIN,
        NO_INTERNET_CONNECTION,
        SERVER_UNAVAILABLE,
        UNKNOWN,
        CONTINUOUS_TIMEOUT,
        LOGIN_UNAVAILABLE,
        UPDATE_NEEDED
    }

    private final Code code;
    /**
     * Returned by getCause in place of Throwable's own cause; may be null.
     */
    private final Throwable cause;

    public LoginError(Code code) {
        this(code, null);
    }

    public LoginError(Code code, Throwable cause) {
        this.code = code;
        this.cause = cause;
    }

    public static LoginError fromPpbaError(PpbaError e) {
        // A connector exception as cause takes precedence over the reason, so such an error maps
        // by its server error code rather than by reason.
        if (e.getErrorCause() instanceof PpbaConnectorException) {
            return fromPpbaConnectorException((PpbaConnectorException) e.getErrorCause());
        }
        switch (e.getReason()) {
            case INVALID_IMAGE:
                return new LoginError(Code.INVALID_IMAGE);
            case FACE_SPOOFING_DETECTED:
                return new LoginError(Code.FACE_SPOOFING_DETECTED);
            case IMAGE_QUALITY_LOW:
                return new LoginError(Code.FACE_IMAGE_LOW_QUALITY);
            case NOT_REGISTERED_ON_DEVICE:
                return new LoginError(Code.NOT_REGISTERED_ON_DEVICE);
            case UNABLE_TO_DETECT_FACE_ON_IMAGE:
                return new LoginError(Code.FACE_NOT_DETECTED);
            case SERVER_ERROR:
                if (e.getErrorCause() instanceof PpbaConnectorException) {
                    return fromPpbaConnectorException((PpbaConnectorException) e.getErrorCause());
                }
                break;
            default:
                break;
        }
        // Unmatched reasons keep the original error as cause; the UNKNOWN results of the other two
        // factories carry no cause.
        return new LoginError(Code.UNKNOWN, e);
    }

    public static LoginError fromException(Exception e) {
        if (e instanceof PpbaError) {
            return fromPpbaError((PpbaError) e);
        } else if (e instanceof PpbaConnectorException) {
            return fromPpbaConnectorException((PpbaConnectorException) e);
        }
        return new LoginError(Code.UNKNOWN);
    }

    public static LoginError fromPpbaConnectorException(PpbaConnectorException e) {
        // No-internet is checked before error data; without error data, or with a code not listed
        // below, the result is UNKNOWN.
        if (e instanceof PpbaConnectorException.NoInternetException) {
            return new LoginError(Code.NO_INTERNET_CONNECTION);
        } else if (e.getErrorData() != null) {
            PpbaConnectorErrorData.ErrorCode errorCode = e.getErrorData().getErrorCode();
            if (errorCode == PpbaConnectorErrorData.ErrorCode.LOGIN_LOW_FACE_MATCHING_PERCENT_301) {
                return new LoginError(Code.FACE_MATCHING_LOW_PERCENTAGE);
            } else if (errorCode == PpbaConnectorErrorData.ErrorCode.LOGIN_INVALID_PIN_304) {
                return new LoginError(Code.INVALID_PIN);
            } else if (errorCode == PpbaConnectorErrorData.ErrorCode.LOGIN_EXPIRED_PIN_307) {
                return new LoginError(Code.EXPIRED_PIN);
            } else if (errorCode == PpbaConnectorErrorData.ErrorCode.LOGIN_UNAVAILABLE_305
                    || errorCode == PpbaConnectorErrorData.ErrorCode.LOGIN_INVALID_DECRYPTION_KEY_306) {
                // Two server codes, 305 and 306, map to the same LOGIN_UNAVAILABLE code.
                return new LoginError(Code.LOGIN_UNAVAILABLE);
            }
        }
        return new LoginError(Code.UNKNOWN);
    }

    public Code getCode() {
        return code;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    @Override
    @NonNull
    public String toString() {
        // Used as the reason property in PIN login analytics, so changing this format changes what
        // is reported.
        return "LoginError{" +
                "code=" + code +
                ", cause=" + cause +
                '}';
    }
}
