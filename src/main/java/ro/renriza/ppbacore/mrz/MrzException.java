/*
 * A checked exception that carries a Reason constant for failures in MRZ parsing and validation.
 * The reason is kept apart from the message, so callers can branch on the reason while the message
 * stays readable text.
 */
package ro.renriza.ppbacore.mrz;

import androidx.annotation.NonNull;

public final class MrzException extends Exception {
    private final @NonNull Reason reason;

    /**
     * The message is the reason's readable phrase from Reason.toString. For example,
     * INVALID_DATE_OF_BIRTH gives "Invalid date of birth".
     */
    public MrzException(@NonNull Reason reason) {
        super(reason.toString());
        this.reason = reason;
    }

    /**
     * Lets the message differ from the reason's phrase, while getReason still reports the
     * category.
     */
    public MrzException(@NonNull Reason reason, @NonNull String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * Turns any runtime failure into PARSING_FAILED and keeps only its message. The runtime
     * exception is not passed up as the cause.
     */
    public MrzException(@NonNull RuntimeException e) {
        super(e.getMessage());
        this.reason = Reason.PARSING_FAILED;
    }

    public @NonNull Reason getReason() {
        return reason;
    }

    public enum Reason {
        PARSING_FAILED,
        INVALID_DATE_OF_BIRTH,
        INVALID_MRZ_CODE,
        INVALID_DATE_OF_EXPIRATION,
        INVALID_DOCUMENT_NUMBER,
        UNSUPPORTED_DOCUMENT_TYPE,
        PERSONAL_NUMBER_MISSING,
        PERSONAL_NUMBER_INVALID,
        DOCUMENT_EXPIRED,
        INVALID_COMPOSITE;

        /**
         * Maps each constant to the phrase used as the default exception message. The default
         * branch returns an empty string for any constant not listed.
         */
        @Override
        public String toString() {
            switch (this) {
                case INVALID_MRZ_CODE:
                    return "Invalid MRZ code";
                case INVALID_DATE_OF_BIRTH:
                    return "Invalid date of birth";
                case INVALID_DATE_OF_EXPIRATION:
                    return "Invalid date of expiration";
                case INVALID_DOCUMENT_NUMBER:
                    return "Invalid document number";
                case INVALID_COMPOSITE:
                    return "Invalid composite check for data elements";
                case PARSING_FAILED:
                    return "Error while parsing";
                case UNSUPPORTED_DOCUMENT_TYPE:
                    return "Unsupported document type";
                case PERSONAL_NUMBER_MISSING:
                    return "Missing personal number in MRZ code";
                case PERSONAL_NUMBER_INVALID:
                    return "Personal number validation failed";
                case DOCUMENT_EXPIRED:
                    return "Document expired";
                default:
                    return "";
            }
        }
    }
}
