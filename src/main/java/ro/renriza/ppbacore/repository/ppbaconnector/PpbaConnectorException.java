/*
 * Exception for connector failures that can carry the server's parsed error data, or null when
 * there is none. Its message comes from that data's detail or from an explicit text.
 * NoInternetException lets callers tell a missing connection apart by type.
 */
package ro.renriza.ppbacore.repository.ppbaconnector;

import java.util.Objects;

import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaConnectorErrorData;

public class PpbaConnectorException extends Exception {
    public static class NoInternetException extends PpbaConnectorException {
        public NoInternetException(Throwable cause) {
            super("No Internet connection", null, cause);
        }
    }

    private final PpbaConnectorErrorData errorData;

    public PpbaConnectorException(PpbaConnectorErrorData errorData) {
        // A null errorData gives the fallback text; otherwise the detail becomes the message.
        this(errorData != null ? errorData.getDetail() : "Unknown error occurred", errorData, null);
    }

    public PpbaConnectorException(String message) {
        this(message, null, null);
    }

    public PpbaConnectorException(String message, PpbaConnectorErrorData errorData, Throwable cause) {
        super(message, cause);
        this.errorData = errorData;
    }

    public PpbaConnectorException(String message, Throwable cause) {
        this(message, null, cause);
    }

    @Override
    public String getMessage() {
        // Throws NullPointerException, rather than returning null, when the instance was built
        // with a null message.
        return Objects.requireNonNull(super.getMessage());
    }

    public PpbaConnectorErrorData getErrorData() {
        return errorData;
    }
}
