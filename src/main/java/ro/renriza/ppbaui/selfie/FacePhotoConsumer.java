package ro.renriza.ppbaui.selfie;

import android.graphics.Bitmap;

import ro.renriza.ppbacore.PpbaError;

/**
 * API responsible for handling events which the SelfieFragment generated.
 */
public interface FacePhotoConsumer {

    /**
     * Called when the user has taken a photo successfully.
     * @param facePhoto The taken photo.
     */
    void consumeFacePhoto(Bitmap facePhoto);

    /**
     * Called when the photo face cropping was executed, but the algorithm encountered an error.
     * @param error The error that occurred during face cropping.
     */
    void consumeFacePhotoError(PpbaError error);
}
