package ro.renriza.ppbaui.login;

import android.content.Context;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import java.util.Objects;

import ro.renriza.ppbaui.BaseFragment;
import ro.renriza.ppbaui.R;

/**
 * Base class for all fragments in the login flow,
 * It manages the handle back press part.
 */
public class LoginBaseFragment extends BaseFragment {

    private static final String CANCEL_LOGIN_QUESTION = "cancelLoginQuestion";

    /**
     * The callback is bound to this fragment's lifecycle. It handles back only while the fragment
     * is started and is removed when the fragment is destroyed.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        requireActivity()
            .getOnBackPressedDispatcher()
            .addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // When confirmation is required, back only shows the cancel question.
                    // Otherwise it pops the navigation stack and finishes the activity if there
                    // was nothing to pop.
                    if (askBeforePopBack()) {
                        askToConfirmCancellation();
                    } else if (!findNavController().popBackStack()) {
                        requireActivity().finish();
                    }
                }
            });
    }

    private void askToConfirmCancellation() {
        /* Ask when the user is entering the pin */
        showQuestion(
            getString(R.string.question_title_cancel_logging_in),
            getString(R.string.question_text_cancel_logging_in),
            CANCEL_LOGIN_QUESTION
        );
    }

    /**
     * Answers to other tags are ignored, and a negative answer changes nothing, so the user stays
     * in the login flow.
     */
    @Override
    public void onQuestionAnswerPositive(String tag) {
        /* Called when the user confirms the action in the Cancel Login Dialog */
        if (Objects.equals(tag, CANCEL_LOGIN_QUESTION)) {
            requireActivity().finish();
        }
    }

    /**
     * whether the user should be asked before discarding the login process.
     */
    protected boolean askBeforePopBack() {
        // By default back never asks and leaves the login screen at once.
        return false;
    }
}
