/*
 * Holds the single OTP lifetime value.
 */
package ro.renriza.ppbacore.models;

public class OtpConfig {
    private final int otpLifetime;

    public OtpConfig(int otpLifetime) {
        this.otpLifetime = otpLifetime;
    }

    public int getOtpLifetime() {
        return otpLifetime;
    }
}
