/*
 * Models the login flow as a set of state objects, so a caller can tell which step it is in by
 * checking the subclass. Most states carry no data; Success holds the login result, and Error
 * holds the LoginError plus, optionally, the state it replaced. Pin also owns a one-second
 * CountDownTimer and a LiveData that observers read to show the seconds left. Pin.startTimer must
 * run before ticks change the value; stopTimer cancels the countdown.
 */
package ro.renriza.ppbacore.login;

import android.os.CountDownTimer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Calendar;
import java.util.Date;

import ro.renriza.ppbacore.PpbaLoginData;

public abstract class LoginState {
    public static class Uninitialized extends LoginState { }
    public static class Initializing extends LoginState { }
    public static class Introduction extends LoginState { }
    public static class ProcessingFacePhoto extends LoginState { }
    public static class LoggingIn extends LoginState { }

    public static class Success extends LoginState {
        private final PpbaLoginData ppbaLoginData;

        public Success(PpbaLoginData ppbaLoginData) {
            this.ppbaLoginData = ppbaLoginData;
        }

        public PpbaLoginData getPpbaLoginData() {
            return ppbaLoginData;
        }
    }

    public static class Error extends LoginState {
        private final LoginError error;
        private final LoginState previousState;

        /**
         * Leaves previousState null, so getPreviousState callers must handle null.
         */
        public Error(LoginError error) {
            this(error, null);
        }

        public Error(LoginError error, LoginState previousState) {
            this.error = error;
            this.previousState = previousState;
        }

        public LoginError getError() {
            return error;
        }

        public LoginState getPreviousState() {
            return previousState;
        }
    }

    /**
     * The PIN should be entered by the user. Includes timeout-related info.
     */
    public static class Pin extends LoginState {
        /**
         * The LiveData starts at this value, so observers see the full timeout before startTimer
         * is called.
         */
        private final int initialTimeoutInSeconds;
        private final MutableLiveData<Integer> timeoutValue;
        private final CountDownTimer timer;
        /**
         * Set by startTimer; until then onTick returns without posting, so the value stays at the
         * initial timeout.
         */
        private Date startTime;
        private final String ppbaLoginJwt;

        public Pin(int initialTimeoutInSeconds, String ppbaLoginJwt) {
            this.initialTimeoutInSeconds = initialTimeoutInSeconds;
            this.ppbaLoginJwt = ppbaLoginJwt;
            this.timeoutValue = new MutableLiveData<>(initialTimeoutInSeconds);
            // The multiplication uses a long, so large second counts do not overflow int
            // milliseconds.
            timer = new CountDownTimer(initialTimeoutInSeconds * 1000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (startTime == null) return;
                    // Counts seconds from the wall clock since startTimer rather than from
                    // millisUntilFinished. Example: timeout 60 and 12.6 s elapsed rounds to 13, so
                    // 47 is posted.
                    int elapsed = Math.round((Calendar.getInstance().getTime().getTime() - startTime.getTime()) / 1000f);
                    int newValue = Math.max(0, initialTimeoutInSeconds - elapsed);
                    if (newValue > 0) {
                        // postValue lets the update come from any thread; observers receive it on
                        // the main thread.
                        timeoutValue.postValue(newValue);
                    } else {
                        timeoutValue.postValue(0);
                        // Reaching zero early cancels the countdown so no further ticks post
                        // values.
                        timer.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    timeoutValue.postValue(0);
                }
            };
        }

        public void startTimer() {
            startTime = Calendar.getInstance().getTime();
            timer.start();
        }

        public void stopTimer() {
            timer.cancel();
        }

        public int getInitialTimeoutInSeconds() {
            return initialTimeoutInSeconds;
        }

        public LiveData<Integer> getRemainingTimerTime() {
            return timeoutValue;
        }

        public String getPpbaLoginJwt() {
            return ppbaLoginJwt;
        }
    }
}
