/*
 * Gives registration screens a shared back-press rule. A back press either asks the user to
 * confirm cancelling the account creation, or pops the navigation stack and finishes the activity
 * when nothing is left to pop. A positive answer to that confirmation finishes the activity, and
 * subclasses choose between the two paths by overriding askBeforePopBack.
 */
package ro.renriza.ppbaui.register;

import android.content.Context;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import java.util.Objects;

import ro.renriza.ppbaui.BaseFragment;
import ro.renriza.ppbaui.R;

public class RegisterBaseFragment extends BaseFragment {

    private static final String CANCEL_CREATE_ACCOUNT_QUESTION = "cancelCreateAccountQuestion";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Registered with the fragment as lifecycle owner, so the callback only intercepts back
        // presses while this fragment is started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (askBeforePopBack()) {
                    askToConfirmCancellation();
                } else {
                    boolean popped = findNavController().popBackStack();
                    // Nothing could be popped, meaning this is the first destination, so the whole
                    // registration activity is closed instead.
                    if (!popped) {
                        requireActivity().finish();
                    }
                }
            }
        });
    }

    /**
     * Override this and return true if, before popping back, user should be asked to confirm.
     */
    protected boolean askBeforePopBack() {
        return true;
    }

    /**
     * Asks the user if he wants to cancel the account creation.
     */
    protected void askToConfirmCancellation() {
        showQuestion(getString(R.string.question_title_cancel_create_account),
                getString(R.string.question_text_cancel_create_account),
                CANCEL_CREATE_ACCOUNT_QUESTION);
    }

    @Override
    public void onQuestionAnswerPositive(String questionKey) {
        // Answers to questions with any other key are ignored here, which leaves them to
        // subclasses that override this method.
        if (Objects.equals(questionKey, CANCEL_CREATE_ACCOUNT_QUESTION)) {
            requireActivity().finish();
        }
    }
}
