/*
 * Drives the login screen from a LoginViewModel shared with the activity. It observes the login
 * state and replaces the single child of the main content area to match: progress, introduction,
 * PIN entry with countdown, or error. A success is handed to the hosting PpbaLoginActivity. The
 * login button and the retry for scan, timeout and PIN errors navigate to the continuous login
 * screen, and a navigation listener tells the view model when that screen is reached. Back press
 * asks for confirmation only in the PIN state.
 */
package ro.renriza.ppbaui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Objects;

import ro.renriza.ppbacore.PpbaLoginData;
import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbacore.login.LoginError;
import ro.renriza.ppbacore.login.LoginState;
import ro.renriza.ppbaui.CommonViewModel;
import ro.renriza.ppbaui.HeaderFooterLayout;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.login.viewmodel.LoginViewModel;
import ro.renriza.ppbaui.login.views.ErrorLoginView;
import ro.renriza.ppbaui.login.views.IntroductionLoginView;
import ro.renriza.ppbaui.login.views.PinLoginView;
import ro.renriza.ppbaui.login.views.ProcessingLoginView;

public class LoginFragment extends LoginBaseFragment {
    private LoginViewModel loginViewModel;
    /**
     * Holds the one view for the current state.
     */
    private ViewGroup mainContentView;
    /**
     * Kept in a field so that onDestroyView can remove the same listener instance.
     */
    private NavController.OnDestinationChangedListener destinationChangedListener;

    @Override
    protected boolean askBeforePopBack() {
        // loginViewModel is set in onCreateView, so before that back press falls back to the base
        // rule of not asking.
        if (loginViewModel != null) {
            return loginViewModel.getState() instanceof LoginState.Pin;
        } else {
            return super.askBeforePopBack();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_login, container, false);

        // Scoped to the activity, so the same instance outlives this fragment's view and is shared
        // with the activity's other fragments.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);

        mainContentView = v.findViewById(R.id.mainContentView);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set loginViewModel. Because the observer is tied to the view
        // lifecycle, the current state is delivered again once a recreated view starts, rebuilding
        // the content.
        bindToViewModelChanges();

        CommonViewModel commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);
        SemanticVersion libraryVersion = commonViewModel.getLibraryVersion();
        HeaderFooterLayout headerFooterLayout = view.findViewById(R.id.headerFooterLayout);
        headerFooterLayout.setLibraryVersion(libraryVersion);

        // Only the continuousLoginFragment destination triggers wentToContinuousLogin; all other
        // destinations are ignored.
        destinationChangedListener = (controller, destination, arguments) -> {
            if (destination.getId() == R.id.continuousLoginFragment) {
                loginViewModel.wentToContinuousLogin();
            }
        };
        // The NavController outlives this view, and the listener is also called at once with the
        // current destination.
        findNavController().addOnDestinationChangedListener(destinationChangedListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal, each recreated view would add another listener to the controller.
        // The controller is looked up from the fragment rather than from its view.
        NavHostFragment.findNavController(this).removeOnDestinationChangedListener(destinationChangedListener);
    }

    private void navigateToBiometricScan() {
        NavDirections directions = LoginFragmentDirections.actionLoginStartFragmentToContinuousLoginFragment();
        findNavController().navigate(directions);
    }

    private void bindToViewModelChanges() {
        loginViewModel.getLoginStateLiveData().observe(getViewLifecycleOwner(), loginState -> {
            // Success is not drawn; the result goes straight to the activity.
            if (loginState instanceof LoginState.Success) {
                onLoginResult(((LoginState.Success) loginState).getPpbaLoginData());
            } else {
                setupUiForState(loginState);
            }
        });
    }

    private void onLoginResult(PpbaLoginData loginData) {
        // Throws ClassCastException if the host activity is not a PpbaLoginActivity.
        PpbaLoginActivity activity = (PpbaLoginActivity) requireActivity();
        activity.onLoginResult(loginData);
    }

    /**
     * Any state not matched below leaves the current content in place.
     */
    private void setupUiForState(LoginState loginState) {
        if (loginState instanceof LoginState.Initializing) {
            // When a progress view is already showing, only its texts change, so moving between
            // busy states keeps the same view; otherwise the content is cleared and a new one
            // added.
            if (mainContentView.getChildCount() > 0 && mainContentView.getChildAt(0) instanceof ProcessingLoginView) {
                ProcessingLoginView view = (ProcessingLoginView) mainContentView.getChildAt(0);
                view.setTitleText(R.string.txt_please_wait);
                view.setSubtitleLabel(R.string.txt_initializing);
            } else {
                mainContentView.removeAllViews();

                ProcessingLoginView view = new ProcessingLoginView(requireContext());
                view.setTitleText(R.string.txt_please_wait);
                view.setSubtitleLabel(R.string.txt_initializing);
                mainContentView.addView(view);
            }
        } else if (loginState instanceof LoginState.Introduction) {
            // A new view is built each time this state is delivered, including redelivery after
            // the view is recreated.
            IntroductionLoginView introductionLoginView = new IntroductionLoginView(requireContext());

            introductionLoginView.getLoginButton().setOnClickListener(v -> navigateToBiometricScan());

            replaceContentViewWith(introductionLoginView);
        } else if (loginState instanceof LoginState.ProcessingFacePhoto) {
            // Same reuse of an existing progress view as in the initializing case, with the
            // processing subtitle.
            if (mainContentView.getChildCount() > 0 && mainContentView.getChildAt(0) instanceof ProcessingLoginView) {
                ProcessingLoginView view = (ProcessingLoginView) mainContentView.getChildAt(0);
                view.setTitleText(R.string.txt_please_wait);
                view.setSubtitleLabel(R.string.txt_processing);
            } else {
                mainContentView.removeAllViews();

                ProcessingLoginView view = new ProcessingLoginView(requireContext());
                view.setTitleText(R.string.txt_please_wait);
                view.setSubtitleLabel(R.string.txt_processing);
                mainContentView.addView(view);
            }
        } else if (loginState instanceof LoginState.Pin) {
            // The PIN view is replaced on each delivery of a Pin state, and its countdown is
            // observed below.
            LoginState.Pin pinState = (LoginState.Pin) loginState;
            PinLoginView pinLoginView = createViewForPinState(pinState);
            replaceContentViewWith(pinLoginView);

            // Observe the timer
            LiveData<Integer> liveData = pinState.getRemainingTimerTime();
            // Tied to the view lifecycle, so updates stop when the view is destroyed. Each value
            // rewrites the timer text; for example, 75 seconds becomes the minute text for 1 and
            // the second text for 15.
            liveData.observe(getViewLifecycleOwner(), remainingSeconds ->
                    pinLoginView.setTimerText(formatDuration(remainingSeconds))
            );
        } else if (loginState instanceof LoginState.LoggingIn) {
            // Same reuse of an existing progress view, with the logging-in subtitle.
            if (mainContentView.getChildCount() > 0 && mainContentView.getChildAt(0) instanceof ProcessingLoginView) {
                ProcessingLoginView view = (ProcessingLoginView) mainContentView.getChildAt(0);
                view.setTitleText(R.string.txt_please_wait);
                view.setSubtitleLabel(R.string.txt_logging_in);
            } else {
                mainContentView.removeAllViews();

                ProcessingLoginView view = new ProcessingLoginView(requireContext());
                view.setTitleText(R.string.txt_please_wait);
                view.setSubtitleLabel(R.string.txt_logging_in);
                mainContentView.addView(view);
            }
        } else if (loginState instanceof LoginState.Error) {
            ErrorLoginView errorLoginView = createErrorLoginView((LoginState.Error) loginState);
            replaceContentViewWith(errorLoginView);
        }
    }

    /**
     * Keeps the content area at exactly one child.
     */
    private void replaceContentViewWith(View otherView) {
        mainContentView.removeAllViews();
        mainContentView.addView(otherView);
    }

    /**
     * Sets the message, picks what retry does from the error code, and makes cancel close the
     * activity.
     */
    private ErrorLoginView createErrorLoginView(LoginState.Error errorState) {
        ErrorLoginView errorLoginView = new ErrorLoginView(requireContext());

        LoginError error = errorState.getError();

        //Get Error Message
        String erorMessage = getErrorLabelMessage(error);
        errorLoginView.setMessageText(erorMessage);

        // Set the Listeners
        switch (error.getCode()) {
            // These failures are retried by scanning again, so retry goes back to the continuous
            // login screen.
            case INVALID_IMAGE:
            case FACE_NOT_DETECTED:
            case FACE_IMAGE_LOW_QUALITY:
            case FACE_SPOOFING_DETECTED:
            case FACE_MATCHING_LOW_PERCENTAGE:
            case CONTINUOUS_TIMEOUT:
            case INVALID_PIN:
            case EXPIRED_PIN:
                errorLoginView.setOnRetryButtonClickListener(v -> navigateToBiometricScan());
                break;

            // Connection failures restart the flow in the view model instead of scanning again.
            case NO_INTERNET_CONNECTION:
            case SERVER_UNAVAILABLE:
                errorLoginView.setOnRetryButtonClickListener(v -> loginViewModel.restart());
                break;

            // Any other code, for example NOT_REGISTERED_ON_DEVICE or UPDATE_NEEDED, has no retry.
            // Only the cancel button is left, relabelled OK.
            default:
                errorLoginView.hideRetryButton();
                errorLoginView.setCancelButtonTitle(R.string.btn_title_ok);
                break;
        }

        // Cancel always finishes the activity without calling onLoginResult.
        errorLoginView.setOnCancelButtonClickListener(v -> {
            requireActivity().finish();
        });

        return errorLoginView;
    }

    /**
     * The four image and face detection codes share one message, and unlisted codes fall back to
     * the generic unable-to-login text.
     */
    private String getErrorLabelMessage(LoginError error) {
        switch (error.getCode()) {
            case INVALID_IMAGE:
            case FACE_SPOOFING_DETECTED:
            case FACE_IMAGE_LOW_QUALITY:
            case FACE_NOT_DETECTED:
                return getString(R.string.err_msg_please_take_another_photo);

            case FACE_MATCHING_LOW_PERCENTAGE:
                return getString(R.string.srv_err_301);

            case CONTINUOUS_TIMEOUT:
                return getString(R.string.err_msg_continuous_login_timeout);

            case NO_INTERNET_CONNECTION:
                return getString(R.string.err_no_internet_connection);

            case SERVER_UNAVAILABLE:
                return getString(R.string.err_server_timeout);

            case NOT_REGISTERED_ON_DEVICE:
                return getString(R.string.err_not_registered_on_device);

            case LOGIN_UNAVAILABLE:
                return getString(R.string.err_msg_login_unavailable);

            case UPDATE_NEEDED:
                return getString(R.string.err_update_needed);

            case INVALID_PIN:
                return getString(R.string.err_msg_login_failed_invalid_pin);

            case EXPIRED_PIN:
                return getString(R.string.err_msg_login_failed_expired_pin);

            default:
                return getString(R.string.err_unable_to_login);
        }
    }

    /**
     * Builds a PIN view that shows the starting countdown and submits the PIN as soon as four
     * characters are typed.
     */
    private PinLoginView createViewForPinState(LoginState.Pin pinState) {
        PinLoginView pinLoginView = new PinLoginView(requireContext());

        // Shows the initial timeout so the timer has text before the LiveData first emits.
        pinLoginView.setTimerText(formatDuration(pinState.getInitialTimeoutInSeconds()));

        pinLoginView.getPinField().setOnTextCompleteListener(enteredText -> true);

        pinLoginView.getPinField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty body.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submits only when the length is exactly 4, so typing a fifth character does not
                // submit again. Deleting a character and typing it back submits once more.
                if (s.length() == 4) {
                    String pin = Objects.requireNonNull(s).toString();
                    loginViewModel.loginWithPin(pin);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty body.
            }
        });

        return pinLoginView;
    }

    /**
     * Splits seconds into minutes and remainder. For example, 125 gives 2 and 5, formatted as the
     * minute plural for 2, the txt_and word, then the second plural for 5. A value of 120 still
     * prints the seconds part with 0. Under 60, for example 45, only the second plural for 45 is
     * returned.
     */
    private String formatDuration(int durationInSeconds) {
        int minutes = durationInSeconds / 60;
        int seconds = durationInSeconds % 60;

        if (minutes > 0) {
            String minuteStr = getResources().getQuantityString(R.plurals.minute, minutes, minutes);
            String secondStr = getResources().getQuantityString(R.plurals.second, seconds, seconds);

            return minuteStr + " " + getResources().getString(R.string.txt_and) + " " + secondStr;
        }

        return getResources().getQuantityString(R.plurals.second, seconds, seconds);
    }
}
