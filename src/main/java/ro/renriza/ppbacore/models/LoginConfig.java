/*
 * Holds login settings: two thresholds, a biometric timeout and an optional OTP configuration. OTP
 * is treated as enabled exactly when an OtpConfig is present.
 */
package ro.renriza.ppbacore.models;

public class LoginConfig {
    /**
     * Boxed types allow null here, but the getters unbox, so calling a getter on a null field
     * throws NullPointerException.
     */
    private final Float fasThreshold;
    private final Integer laplacianThreshold;
    private final Integer biometricTimeout;
    private final OtpConfig otpConfig;

    public LoginConfig(Float fasThreshold, Integer laplacianThreshold, Integer biometricTimeout,
                       OtpConfig otpConfig) {
        this.fasThreshold = fasThreshold;
        this.laplacianThreshold = laplacianThreshold;
        this.biometricTimeout = biometricTimeout;
        this.otpConfig = otpConfig;
    }

    /**
     * Copies the field values; the OtpConfig object is shared with the source, not duplicated.
     */
    public LoginConfig(LoginConfig other) {
        this.fasThreshold = other.fasThreshold;
        this.laplacianThreshold = other.laplacianThreshold;
        this.biometricTimeout = other.biometricTimeout;
        this.otpConfig = other.otpConfig;
    }

    public float getFasThreshold() {
        return fasThreshold;
    }

    public int getLaplacianThreshold() {
        return laplacianThreshold;
    }

    public boolean isOtpEnabled() {
        return otpConfig != null;
    }

    public int getBiometricTimeout() {
        return biometricTimeout;
    }

    public OtpConfig getOtpConfig() {
        return otpConfig;
    }
}
