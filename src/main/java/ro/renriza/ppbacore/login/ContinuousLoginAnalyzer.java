/*
 * Runs face login on CameraX frames until one login succeeds or a timeout elapses. analyze starts
 * a one-second timer on the first frame. It then passes one frame at a time through bitmap
 * conversion, face cropping, a quality check and a login request, and frames arriving while one is
 * in progress are closed and dropped. The timer publishes the remaining time as a fraction and,
 * when it runs out, an error; a successful login posts analytics and then the login data. The
 * synchronized result methods and the finished flag let at most one outcome be posted, on either
 * the login or the error LiveData.
 */
package ro.renriza.ppbacore.login;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.PpbaError;
import ro.renriza.ppbacore.PpbaLoginData;
import ro.renriza.ppbacore.models.LoginConfig;

public class ContinuousLoginAnalyzer implements ImageAnalysis.Analyzer {

    private static final Logger logger = LoggerFactory.getLogger(ContinuousLoginAnalyzer.class);

    private final String lsid;
    private final Ppba ppba;
    private final LoginConfig loginConfig;
    private final MutableLiveData<PpbaLoginData> loginMutableLiveData = new MutableLiveData<>();
    private final MutableLiveData<LoginError> errorMutableLiveData = new MutableLiveData<>();
    /**
     * Starts at 1 (full time left) and drops by 1/timeoutInSeconds per tick; the last tick posts
     * the timeout error instead of 0.
     */
    private final MutableLiveData<Float> normalizedRemainingTimePercent = new MutableLiveData<>(1f);
    /**
     * Cleared while a frame is being processed and set again when that attempt fails, so only one
     * frame is in flight at a time.
     */
    private boolean acceptsNewImages = true;
    private boolean finished = false;
    /**
     * Seconds elapsed since the timer started; also sent as the seconds property of the success
     * analytic.
     */
    private int timerSecondsCounter = 0;
    private final int timeoutInSeconds;
    private Timer timeoutTimer;

    public ContinuousLoginAnalyzer(String lsid, Ppba ppba, LoginConfig loginConfig) {
        this.lsid = lsid;
        this.ppba = ppba;
        this.loginConfig = loginConfig;
        this.timeoutInSeconds = loginConfig.getBiometricTimeout();
    }

    public LiveData<PpbaLoginData> getLoginLiveData() {
        return loginMutableLiveData;
    }

    public LiveData<LoginError> getErrorLiveData() {
        return errorMutableLiveData;
    }

    public LiveData<Float> getNormalizedRemainingTimePercent() {
        return normalizedRemainingTimePercent;
    }

    /**
     * Synchronized with onTimeoutReached so a login and a timeout racing each other post only one
     * result; whichever comes second only stops the timer.
     */
    private synchronized void onLoginSuccess(PpbaLoginData loginData) {
        stopTimeoutTimer();

        if (finished) {
            return;
        }

        finished = true;
        loginMutableLiveData.postValue(loginData);
    }

    private synchronized void onTimeoutReached() {
        stopTimeoutTimer();

        if (finished) {
            return;
        }

        finished = true;

        LoginError err = new LoginError(LoginError.Code.CONTINUOUS_TIMEOUT);
        errorMutableLiveData.postValue(err);
    }

    private void stopTimeoutTimer() {
        if (timeoutTimer == null) {
            return;
        }

        timeoutTimer.cancel();
        timeoutTimer = null;
    }

    /**
     * Runs on the first analyzed frame, so the countdown begins when frames arrive, not at
     * construction. Further calls do nothing while a timer exists or once a result is out.
     */
    private void tryStartTimeoutTimer() {
        if (timeoutTimer != null || finished) {
            return;
        }

        logger.debug("Started Continuous login timeout timer");

        timeoutTimer = new Timer();
        // First tick comes after one second, then one every second.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Read once: a success on another thread may clear the field meanwhile.
                Timer timer = timeoutTimer;
                if (finished && timer != null) {
                    timer.cancel();
                    return;
                }

                timerSecondsCounter++;
                // Example: with a 10 second timeout the third tick posts 0.7 and the tenth posts
                // the timeout. A timeout of zero or less ends at the first tick. The else branch
                // runs only when the timeout exceeds the counter, which is at least 1, so it never
                // divides by zero.
                if (timerSecondsCounter >= timeoutInSeconds) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    onTimeoutReached();
                } else {
                    float remainingPercent = (float) (timeoutInSeconds - timerSecondsCounter)
                            / timeoutInSeconds;
                    normalizedRemainingTimePercent.postValue(remainingPercent);
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        tryStartTimeoutTimer();

        if (!acceptsNewImages || finished) {
            // Every frame must be closed, or CameraX stops delivering new frames. Once a success
            // or the timeout is out, no further login is tried.
            imageProxy.close();
            return;
        }

        // Set before the asynchronous work starts; each failure path below restores it, so the
        // next frame can be tried.
        acceptsNewImages = false;

        Bitmap bitmap = Ppba.getBitmap(imageProxy);
        if (bitmap == null) {
            imageProxy.close();
            acceptsNewImages = true;
            return;
        }

        ppba.cropFace(bitmap, croppedBitmap -> {
            if (croppedBitmap == null) {
                imageProxy.close();
                acceptsNewImages = true;
                return;
            }

            // Thresholds come from the login configuration; only a frame that passes the check is
            // sent for login.
            ppba.checkFaceImageQualityForLogin(croppedBitmap, loginConfig.getLaplacianThreshold(),
                    loginConfig.getFasThreshold(), new Ppba.CheckFaceImageQualityCallback() {
                        @Override
                        public void onFaceImageQualitySufficient(Bitmap imageBitmap) {
                            logger.debug("Logging in user with PPBA");
                            ppba.loginUserWithPpba(lsid, imageBitmap, result -> {
                                if (result.isSuccess()) {
                                    Map<String, Object> eventProperties = new HashMap<>();
                                    eventProperties.put("seconds", timerSecondsCounter);

                                    // Login data is delivered whether the analytic post succeeds
                                    // or fails, but only after that post completes.
                                    ppba.postAnalytic("login_success_ppba", eventProperties,
                                            new Ppba.PpbaVoidResultCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    onLoginSuccess(result.getData());
                                                }

                                                @Override
                                                public void onFailure(PpbaError error) {
                                                    onLoginSuccess(result.getData());
                                                }
                                            });
                                } else {
                                    // A failed login only reopens the analyzer for the next frame;
                                    // no error is posted, so attempts continue until success or
                                    // timeout.
                                    acceptsNewImages = true;
                                }
                                // Closed after the login result in both branches, releasing the
                                // frame held for the whole attempt.
                                imageProxy.close();
                            });
                        }

                        @Override
                        public void onFaceImageQualityInsufficient(Error error) {
                            logger.warn("Face image quality insufficient; Error: " + error.toString());

                            imageProxy.close();
                            acceptsNewImages = true;
                        }
                    });
        });
    }
}
