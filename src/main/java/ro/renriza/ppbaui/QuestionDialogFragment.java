/*
 * Yes/no alert dialog whose title and question travel in the fragment arguments, so they come back
 * when the fragment is recreated. On attach it takes a listener from its parent fragment, or else
 * from the host context. When a button is pressed, it reports the choice to that listener together
 * with its own tag.
 */
package ro.renriza.ppbaui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class QuestionDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String QUESTIONS = "questions";

    private QuestionDialogListener mListener;

    private String mTitle;
    private String mQuestion;

    /**
     * A null title is left out of the arguments, so mTitle stays null and the dialog shows no
     * title. The question is stored as given.
     */
    static QuestionDialogFragment newInstance(String title, String questions) {
        Bundle args = new Bundle();

        if (title != null) {
            args.putString(TITLE, title);
        }

        args.putString(QUESTIONS, questions);

        QuestionDialogFragment fragment = new QuestionDialogFragment();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads both texts from the arguments, which is what lets a recreated dialog show the same
     * content.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(TITLE)) {
                mTitle = args.getString(TITLE);
            }
            if (args.containsKey(QUESTIONS)) {
                mQuestion = args.getString(QUESTIONS);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle(mTitle);
        builder.setMessage(mQuestion);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (mListener != null) {
                mListener.onQuestionAnswerPositive(getTag());
            }
        });
        // The negative button uses the platform No string while the positive one uses OK.
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            if (mListener != null) {
                mListener.onQuestionAnswerNegative(getTag());
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The parent fragment wins over the context. If neither implements the listener, mListener
        // stays null and the buttons only dismiss the dialog.
        if (getParentFragment() instanceof QuestionDialogFragment.QuestionDialogListener) {
            mListener = (QuestionDialogFragment.QuestionDialogListener) getParentFragment();
        } else if (context instanceof QuestionDialogFragment.QuestionDialogListener) {
            mListener = (QuestionDialogFragment.QuestionDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no listener is called on a detached dialog.
        mListener = null;
    }

    /**
     * The tag lets one listener tell several questions apart.
     */
    public interface QuestionDialogListener {
        void onQuestionAnswerPositive(String tag);
        void onQuestionAnswerNegative(String tag);
    }
}
