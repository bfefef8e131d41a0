package ro.renriza.ppbaui.selfie;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import java.lang.ref.WeakReference;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.RoiCalculator;
import ro.renriza.ppbacore.util.BitmapUtils;

/**
 * An image analyzer that forwards to the user a copy of the input bitmap that has an acceptable face on it.
 */
public class FaceDetectorImageAnalyzer implements ImageAnalysis.Analyzer {
    private WeakReference<FaceDetectorDelegate> mDelegate;
    private long mLastAnalyzedTimestamp = 0;
    private final long mInterval;
    private final Ppba mPpba;
    private final RoiCalculator mRoiCalculator;

    /**
     * Creates an analyzer that crops faces from camera frames at a limited rate.
     * @param ppba An instance of {@link Ppba} containing the domain logic of the library.
     * @param interval An amount of time representing the number of milliseconds between two consecutive
     *                 analysis tasks made by the library.
     * @param roiCalculator A ROI Calculator for this camera preview.
     */
    public FaceDetectorImageAnalyzer(@NonNull Ppba ppba, long interval, @NonNull RoiCalculator roiCalculator) {
        mPpba = ppba;
        mInterval = interval;
        mRoiCalculator = roiCalculator;
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        long currentTimestamp = System.currentTimeMillis();

        // Analyzes at most one frame per interval. The first frame always passes because the
        // timestamp starts at 0. With an interval of 500 and frames at 1000, 1300 and 1600 ms,
        // only 1000 and 1600 are analyzed.
        if (currentTimestamp - mLastAnalyzedTimestamp >= mInterval) {
            mLastAnalyzedTimestamp = currentTimestamp;
            processImage(image);
        } else {
            // Skipped frames must still be closed, or CameraX stops delivering new ones.
            image.close();
        }
    }

    private void processImage(@NonNull final ImageProxy image) {
        Bitmap bitmap = BitmapUtils.getBitmap(image, true);

        if (bitmap == null) {
            image.close();
            return;
        }

        bitmap = BitmapUtils.crop(bitmap, mRoiCalculator.calculate(BitmapUtils.getRect(bitmap)));

        // The frame stays open until the crop callback runs, which holds back the next frame until
        // then. The close therefore belongs inside the callback.
        mPpba.cropFaceNew(bitmap, faceBitmap -> {
            // The delegate is weakly held. If it is gone, the result is dropped but the frame is
            // still closed.
            FaceDetectorDelegate delegate = mDelegate.get();
            if (delegate != null) {
                delegate.faceDetectorDidFinishWithResult(faceBitmap);
            }
            image.close();
        });
    }

    /**
     * Set the forwarding {@link FaceDetectorDelegate}. This delegate gets notified of results
     * while analyzing.
     * @param delegate The new forwarding delegate.
     */
    public void setDelegate(@Nullable FaceDetectorDelegate delegate) {
        mDelegate = new WeakReference<>(delegate);
    }

    /**
     * Responsible to broadcast to clients the results received by analysing each
     * generated camera image.
     */
    public interface FaceDetectorDelegate {

        /**
         * Called when the analysis has finished and the photo was cropped to contain just a face.
         * @param facePhoto The result bitmap with the face photo that was cropped.
         */
        void faceDetectorDidFinishWithResult(@Nullable Bitmap facePhoto);
    }
}
