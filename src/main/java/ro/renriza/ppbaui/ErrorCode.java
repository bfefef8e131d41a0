/*
 * Integer codes for image and face check failures; the private constructor stops the class from
 * being instantiated.
 */
package ro.renriza.ppbaui;

public class ErrorCode {

    public static final int ERR_CODE_LOW_IMAGE_QUALITY = 1;
    public static final int ERR_CODE_NO_FACE_DETECTED = 2;
    public static final int ERR_CODE_FACE_SPOOFING_DETECTED = 3;

    private ErrorCode() {
        // Empty constructor;
    }
}
