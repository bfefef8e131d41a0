/*
 * Carries login settings that the deserialiser fills from the JSON keys named in the
 * SerializedName annotations. Every field is final and exposed only through a getter, so callers
 * can read it but never change it.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class LoginConfigResponse {

    @SerializedName("ft")
    private final float ft;
    @SerializedName("lt")
    private final int lt;
    @SerializedName("otp")
    private final boolean otp;
    @SerializedName("otp_lifetime")
    private final Integer otpLifetime;
    @SerializedName("biometric_timeout")
    private final int biometricTimeout;

    public LoginConfigResponse(float ft, int lt, boolean otp, Integer otpLifetime, int biometricTimeout) {
        this.ft = ft;
        this.lt = lt;
        this.otp = otp;
        this.otpLifetime = otpLifetime;
        this.biometricTimeout = biometricTimeout;
    }

    public float getFt() {
        return ft;
    }

    public int getLt() {
        return lt;
    }

    public boolean getOtp() {
        return otp;
    }

    public Integer getOtpLifetime() {
        return otpLifetime;
    }

    public int getBiometricTimeout() {
        return biometricTimeout;
    }
}
