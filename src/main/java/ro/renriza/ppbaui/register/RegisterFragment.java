/*
 * Drives the registration screen from the activity-scoped RegisterViewModel. Each RegisterState
 * emitted on its LiveData becomes one child view inside mainContentView, except Finished, which
 * hands the result to the hosting PpbaRegisterActivity. Buttons on those child views either call
 * back into the view model (retry, reset, resolve error) or navigate to the document-scan or
 * selfie destinations. A navigation listener passes the stored document builder back to the view
 * model when the selfie destination is reached. canErrorBeRetried splits error codes into
 * retryable and final ones, and that split decides the back prompt, the buttons shown and what
 * cancel does.
 */
package ro.renriza.ppbaui.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;

import ro.renriza.ppbacore.Document;
import ro.renriza.ppbacore.PpbaRegisterData;
import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbacore.models.FacePhotoType;
import ro.renriza.ppbacore.register.RegisterError;
import ro.renriza.ppbacore.register.RegisterState;
import ro.renriza.ppbaui.CommonViewModel;
import ro.renriza.ppbaui.HeaderFooterLayout;
import ro.renriza.ppbaui.R;
import ro.renriza.ppbaui.register.viewmodel.RegisterViewModel;
import ro.renriza.ppbaui.register.views.ErrorRegisterView;
import ro.renriza.ppbaui.register.views.FacePhotoRegisterView;
import ro.renriza.ppbaui.register.views.IntroductionRegisterView;
import ro.renriza.ppbaui.register.views.MrzDocumentScanRegisterView;
import ro.renriza.ppbaui.register.views.PortraitDocumentScanRegisterView;
import ro.renriza.ppbaui.register.views.ProcessingRegisterView;

public class RegisterFragment extends RegisterBaseFragment {

    /**
     * Obtained from the activity's ViewModelProvider, so other fragments of the same activity get
     * the same instance; null until onViewCreated runs.
     */
    private RegisterViewModel registerViewModel;
    /**
     * Holds at most one state-specific child view at a time; set in onCreateView and read by
     * setUiForState.
     */
    private ViewGroup mainContentView;
    /**
     * Kept so onDestroyView can remove the same listener instance it added.
     */
    private NavController.OnDestinationChangedListener destinationChangedListener;

    /**
     * Decides whether leaving by back needs confirmation. An error asks only when it is retryable:
     * a SERVER_UNAVAILABLE error asks, an UPDATE_NEEDED error does not. Other states ask unless
     * the flow is at the introduction, MRZ scan or document form step. Before onViewCreated has
     * set the view model, the base class decides.
     */
    @Override
    protected boolean askBeforePopBack() {
        if (registerViewModel != null) {
            if (registerViewModel.getState() instanceof RegisterState.Error) {
                return canErrorBeRetried(((RegisterState.Error) registerViewModel.getState()).getError());
            }
            return !(registerViewModel.getState() instanceof RegisterState.MrzDocumentScan)
                && !(registerViewModel.getState() instanceof RegisterState.Introduction)
                && !(registerViewModel.getState() instanceof RegisterState.DocumentForm);
        }
        return super.askBeforePopBack();
    }

    /**
     * Only inflates the layout and caches the content container; all state-driven content is added
     * later by setUiForState.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        mainContentView = view.findViewById(R.id.mainContentView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be assigned before bindToViewModelChanges below, whose observer and click listeners
        // read this field.
        registerViewModel = new ViewModelProvider(requireActivity()).get(RegisterViewModel.class);

        CommonViewModel commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);
        SemanticVersion libraryVersion = commonViewModel.getLibraryVersion();
        HeaderFooterLayout headerFooterLayout = view.findViewById(R.id.headerFooterLayout);
        headerFooterLayout.setLibraryVersion(libraryVersion);

        bindToViewModelChanges();

        final NavController navController = findNavController();

        // Monitor changes in navigation.
        destinationChangedListener = (controller, destination, arguments) -> {
            // Runs on every destination change of the controller, not only ones started from this
            // fragment; only the selfie destination is acted on.
            if (destination.getId() == R.id.selfieRegisterFragment) {

                // On reaching the selfie screen, hand the pending document builder back to the view model.
                if (registerViewModel.getPpbaDocumentBuilder() != null) {
                    Document.Builder ppbaDocumentBuilder = registerViewModel.getPpbaDocumentBuilder();
                    registerViewModel.onPortraitDocumentScanCompleted(ppbaDocumentBuilder);
                }
            }
        };
        navController.addOnDestinationChangedListener(destinationChangedListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller outlives this view, so the listener added in onViewCreated goes with it.
        NavHostFragment.findNavController(this).removeOnDestinationChangedListener(destinationChangedListener);
    }

    /**
     * Observes with the view's lifecycle owner, so updates stop when the view is destroyed, and a
     * newly created view receives the latest state on its first observation. Calling this before
     * the view exists throws. Finished never reaches setUiForState, so the content of the previous
     * state stays on screen.
     */
    public void bindToViewModelChanges() {
        registerViewModel.getStateLiveData().observe(getViewLifecycleOwner(), state -> {
            if (state instanceof RegisterState.Finished) {
                PpbaRegisterData result = ((RegisterState.Finished) state).getRegisterResult();
                handleRegisterResult(result);
            } else {
                setUiForState(state);
            }
        });
    }

    /**
     * Requires the fragment to be hosted by PpbaRegisterActivity; any other host makes the cast
     * throw ClassCastException.
     */
    private void handleRegisterResult(PpbaRegisterData registerResult) {
        PpbaRegisterActivity ppbaRegisterActivity = (PpbaRegisterActivity) requireActivity();
        ppbaRegisterActivity.onRegisterResult(registerResult);
    }

    /**
     * Rebuilds the content for each state, except the three waiting states (Initializing,
     * Registering, ProcessingFacePhoto). Those reuse a ProcessingRegisterView that is already the
     * first child and only change its subtitle. For example, Initializing followed by Registering
     * keeps the same view and swaps the subtitle to the creating-account text instead of removing
     * and re-adding it.
     */
    private void setUiForState(RegisterState state) {
        if (state instanceof RegisterState.Initializing) {
            if (mainContentView.getChildCount() > 0 && mainContentView.getChildAt(0) instanceof ProcessingRegisterView) {
                ProcessingRegisterView processingRegisterView = (ProcessingRegisterView) mainContentView.getChildAt(0);
                processingRegisterView.setTitleText(R.string.txt_please_wait);
                processingRegisterView.setSubtitleLabel(R.string.txt_initializing);
            } else {
                mainContentView.removeAllViews();

                ProcessingRegisterView processingRegisterView = new ProcessingRegisterView(requireContext());
                processingRegisterView.setTitleText(R.string.txt_please_wait);
                processingRegisterView.setSubtitleLabel(R.string.txt_initializing);
                mainContentView.addView(processingRegisterView);
            }
        } else if (state instanceof RegisterState.Introduction) {
            mainContentView.removeAllViews();

            IntroductionRegisterView introductionRegisterView = new IntroductionRegisterView(requireContext());
            // Starting the flow goes through the view model; the resulting state change, not this
            // click, replaces the view.
            introductionRegisterView.getActionButton().setOnClickListener(v -> registerViewModel.resetToInitialDocumentScan());
            mainContentView.addView(introductionRegisterView);
        } else if (state instanceof RegisterState.MrzDocumentScan) {
            mainContentView.removeAllViews();

            MrzDocumentScanRegisterView mrzDocumentScanRegisterView = new MrzDocumentScanRegisterView(requireContext());
            mrzDocumentScanRegisterView.getContinueButton().setOnClickListener(v -> {
                NavDirections action = RegisterFragmentDirections.actionFragmentRegisterToFragmentDocumentScan();
                findNavController().navigate(action);
            });
            mainContentView.addView(mrzDocumentScanRegisterView);
        } else if (state instanceof RegisterState.PortraitDocumentScan) {
            mainContentView.removeAllViews();

            PortraitDocumentScanRegisterView portraitDocumentScanRegisterView = new PortraitDocumentScanRegisterView(requireContext());
            portraitDocumentScanRegisterView.getContinueButton().setOnClickListener(v -> {
                // Same action as the MRZ step; no argument tells the scan destination which kind
                // of scan is wanted.
                NavDirections action = RegisterFragmentDirections.actionFragmentRegisterToFragmentDocumentScan();
                findNavController().navigate(action);
            });
            mainContentView.addView(portraitDocumentScanRegisterView);
        } else if (state instanceof RegisterState.Error) {
            mainContentView.removeAllViews();

            ErrorRegisterView errorRegisterView = createErrorRegisterView((RegisterState.Error) state);
            mainContentView.addView(errorRegisterView);
        } else if (state instanceof RegisterState.AwaitingFacePhotos) {
            mainContentView.removeAllViews();

            RegisterState.AwaitingFacePhotos awaitingFacePhotos = (RegisterState.AwaitingFacePhotos) state;
            FacePhotoRegisterView facePhotoRegisterView =
                new FacePhotoRegisterView(requireContext(), awaitingFacePhotos.getRequestedNumberOfPhotos(), awaitingFacePhotos.getNumberOfFacePicturesObtained());
            FacePhotoType nextMissingFacePhotoType = awaitingFacePhotos.getNextMissingFacePhotoType();
            // When no photo type is missing, the action button is left without a click listener.
            if (nextMissingFacePhotoType != null) {
                facePhotoRegisterView.getActionButton().setOnClickListener(v -> navigateToSelfieFragment(nextMissingFacePhotoType));
            }
            mainContentView.addView(facePhotoRegisterView);
        } else if (state instanceof RegisterState.Registering) {
            if (mainContentView.getChildCount() > 0 && mainContentView.getChildAt(0) instanceof ProcessingRegisterView) {
                ProcessingRegisterView processingRegisterView = (ProcessingRegisterView) mainContentView.getChildAt(0);
                processingRegisterView.setTitleText(R.string.txt_please_wait);
                processingRegisterView.setSubtitleLabel(R.string.txt_creating_account);
            } else {
                mainContentView.removeAllViews();

                ProcessingRegisterView processingRegisterView = new ProcessingRegisterView(requireContext());
                processingRegisterView.setTitleText(R.string.txt_please_wait);
                processingRegisterView.setSubtitleLabel(R.string.txt_creating_account);
                mainContentView.addView(processingRegisterView);
            }
        } else if (state instanceof RegisterState.ProcessingFacePhoto) {
            if (mainContentView.getChildCount() > 0 && mainContentView.getChildAt(0) instanceof ProcessingRegisterView) {
                ProcessingRegisterView processingRegisterView = (ProcessingRegisterView) mainContentView.getChildAt(0);
                processingRegisterView.setTitleText(R.string.txt_please_wait);
                processingRegisterView.setSubtitleLabel(R.string.txt_processing);
            } else {
                mainContentView.removeAllViews();

                ProcessingRegisterView processingRegisterView = new ProcessingRegisterView(requireContext());
                processingRegisterView.setTitleText(R.string.txt_please_wait);
                processingRegisterView.setSubtitleLabel(R.string.txt_processing);
                mainContentView.addView(processingRegisterView);
            }
        } else {
            // States not handled above, such as DocumentForm, leave the container empty.
            mainContentView.removeAllViews();
        }
    }

    /**
     * Passes the missing photo type as the selfie destination's photoType argument; the directions
     * throw on a null type, so callers check for null first.
     */
    private void navigateToSelfieFragment(FacePhotoType nextMissingFacePhotoType) {
        NavDirections action = RegisterFragmentDirections
            .actionFragmentRegisterToSelfieFragment(nextMissingFacePhotoType);
        findNavController().navigate(action);
    }

    /**
     * Builds the error view and wires both buttons. Non-retryable errors hide the retry button and
     * relabel cancel as OK, which then finishes the activity. Retryable ones keep retry and make
     * cancel call askToConfirmCancellation.
     */
    private ErrorRegisterView createErrorRegisterView(RegisterState.Error state) {
        ErrorRegisterView errorRegisterView = new ErrorRegisterView(requireContext());
        RegisterError error = state.getError();
        String errorLabelMessage = getErrorLabelMessage(error);
        errorRegisterView.getErrorLabel().setText(errorLabelMessage);

        if (!canErrorBeRetried(error)) {
            errorRegisterView.getRetryButton().setVisibility(View.GONE);
            errorRegisterView.getCancelButton().setText(R.string.btn_title_ok);
        }

        // Handles exactly the codes canErrorBeRetried accepts. Any other code takes no action
        // here, and its retry button is hidden by the check above, so a code added to
        // canErrorBeRetried needs a case here too.
        errorRegisterView.getRetryButton().setOnClickListener(v -> {
            switch (error.getCode()) {
                case NO_INTERNET_CONNECTION:
                    // A lost connection during account creation replays that same Registering
                    // state; in any other state the flow is reset.
                    if (state.getPreviousState() instanceof RegisterState.Registering) {
                        registerViewModel.handleRegisteringState((RegisterState.Registering) state.getPreviousState());
                    } else {
                        registerViewModel.reset();
                    }
                    break;
                case FACE_IMAGE_LOW_QUALITY:
                case INVALID_IMAGE:
                case FACE_NOT_DETECTED:
                case FACE_SPOOFING_DETECTED:
                case NON_SIMILAR_FACE_PHOTOS:
                case FACE_PHOTO_AND_DOCUMENT_PORTRAIT_MISMATCH:
                    // Called for every face-related code before any navigation, whether or not a
                    // selfie retry follows.
                    registerViewModel.onErrorResolved(state);

                    // If the previous state before the error was an AwaitingFacePhotos state, retry that
                    // photo by navigating to the SelfieFragment
                    if (state.getPreviousState() instanceof RegisterState.AwaitingFacePhotos) {
                        FacePhotoType missingFacePhotoType = ((RegisterState.AwaitingFacePhotos) state.getPreviousState()).getNextMissingFacePhotoType();
                        if (missingFacePhotoType != null) {
                            navigateToSelfieFragment(missingFacePhotoType);
                        }
                    }
                    break;
                // For these codes retry restarts through reset rather than replaying the previous
                // state.
                case INVALID_REGISTRATION_SESSION:
                case SERVER_UNAVAILABLE:
                    registerViewModel.reset();
                    break;
            }
        });
        errorRegisterView.getCancelButton().setOnClickListener(v -> {
            if (canErrorBeRetried(error)) {
                askToConfirmCancellation();
            } else {
                requireActivity().finish();
            }
        });
        return errorRegisterView;
    }

    /**
     * Several face codes share the take-another-photo text, while the document-portrait mismatch
     * has its own message; codes not listed get the generic unable-to-register text.
     */
    private String getErrorLabelMessage(RegisterError error) {
        switch (error.getCode()) {
            case NO_INTERNET_CONNECTION:
                return getString(R.string.err_no_internet_connection);
            case FACE_IMAGE_LOW_QUALITY:
            case INVALID_IMAGE:
            case FACE_NOT_DETECTED:
            case FACE_SPOOFING_DETECTED:
            case NON_SIMILAR_FACE_PHOTOS:
                return getString(R.string.err_msg_please_take_another_photo);
            case FACE_PHOTO_AND_DOCUMENT_PORTRAIT_MISMATCH:
                return getString(R.string.err_msg_document_and_face_photo_mismatch);
            case INVALID_REGISTRATION_SESSION:
                return getString(R.string.srv_err_202);
            case SERVER_UNAVAILABLE:
                return getString(R.string.err_server_timeout);
            case REGISTRATION_SESSION_EXPIRED:
                return getString(R.string.err_registration_session_expired);
            case REGISTRATION_SESSION_ALREADY_COMPLETED:
                return getString(R.string.err_registration_session_already_completed);
            case UPDATE_NEEDED:
                return getString(R.string.err_update_needed);
            default:
                return getString(R.string.err_unable_to_register);
        }
    }

    /**
     * Defines the retryable set that askBeforePopBack, the error buttons and the cancel behaviour
     * all follow. REGISTRATION_SESSION_EXPIRED, REGISTRATION_SESSION_ALREADY_COMPLETED,
     * UPDATE_NEEDED and any unlisted code are final.
     */
    private boolean canErrorBeRetried(RegisterError error) {
        switch (error.getCode()) {
            case NO_INTERNET_CONNECTION:
            case FACE_IMAGE_LOW_QUALITY:
            case INVALID_IMAGE:
            case FACE_NOT_DETECTED:
            case FACE_SPOOFING_DETECTED:
            case NON_SIMILAR_FACE_PHOTOS:
            case FACE_PHOTO_AND_DOCUMENT_PORTRAIT_MISMATCH:
            case INVALID_REGISTRATION_SESSION:
            case SERVER_UNAVAILABLE:
                return true;
            default:
                return false;
        }
    }
}
