/*
 * Describes an error returned by the connector service as a detail message and a numeric code,
 * both filled from JSON. The code is kept as a raw int and converted into the nested ErrorCode
 * enum on each read. Registration codes sit in the 200s and login codes in the 300s.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class PpbaConnectorErrorData {

    @SerializedName("detail")
    private String detail;
    /**
     * Kept as the raw int so any number the server sends can be stored, with conversion deferred
     * to getErrorCode.
     */
    @SerializedName("error_code")
    private int errorCode;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Converts on every call, so a code not listed in the enum, such as 999, comes back as UNKNOWN
     * rather than failing.
     */
    public ErrorCode getErrorCode() {
        return ErrorCode.fromInt(errorCode);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public enum ErrorCode {
        UNKNOWN(0),

        // registration errors
        REG_INVALID_PPBA_TOKEN_201(201),
        REG_INVALID_REGISTRATION_SESSION_202(202),
        REG_FAILED_BIOMETRIC_REGISTRATION_203(203),
        REG_FAILED_SSI_REGISTRATION_204(204),
        REG_SESSION_EXPIRED_205(205),
        REG_NON_SIMILAR_HEFVS_206(206),
        REG_INVALID_HEFVS_NUMBER_207(207),
        REG_SESSION_ALREADY_COMPLETED_210(210),

        // login errors
        LOGIN_LOW_FACE_MATCHING_PERCENT_301(301),
        LOGIN_INVALID_PPBA_TOKEN_302(302),
        LOGIN_INVALID_SSI_TOKEN_303(303),
        LOGIN_INVALID_PIN_304(304),
        LOGIN_UNAVAILABLE_305(305),
        LOGIN_INVALID_DECRYPTION_KEY_306(306),
        LOGIN_EXPIRED_PIN_307(307);

        private final int intValue;

        ErrorCode(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Scans all constants in declaration order and returns the first one whose value matches,
         * so 304 gives LOGIN_INVALID_PIN_304. With no match the loop falls through to UNKNOWN, and
         * 0 reaches UNKNOWN through its own entry first.
         */
        public static ErrorCode fromInt(int value) {
            for (ErrorCode code : ErrorCode.values()) {
                if (code.getIntValue() == value) {
                    return code;
                }
            }

            return UNKNOWN;
        }

        public int getIntValue() {
            return intValue;
        }
    }
}
