/*
 * Shows a one-button alert dialog whose title and message travel in the fragment arguments, so a
 * re-created fragment gets them back. newInstance packs them into a Bundle, onCreate copies them
 * into fields, and onCreateDialog builds the AlertDialog from those fields. onAttach picks the
 * listener, preferring a parent fragment over the host context, and onDetach drops it. A tap on OK
 * while the fragment is detached, or when neither candidate implements the listener, reaches
 * nobody and only closes the dialog.
 */
package ro.renriza.ppbaui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * One-button dialog that reports the confirmation, together with this fragment's tag, to the
 * parent fragment, or else to the host activity.
 */
public class InfoDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String TEXT = "text";

    /**
     * Set only in onAttach and cleared in onDetach. It stays null when neither the parent fragment
     * nor the context implements InfoDialogListener.
     */
    private InfoDialogListener mListener;

    private String mTitle;
    private String mText;

    /**
     * A null title is not stored, so the dialog shows no title. The text is always stored, even
     * when null.
     */
    static InfoDialogFragment newInstance(String title, String text) {
        Bundle args = new Bundle();

        if (title != null) {
            args.putString(TITLE, title);
        }

        args.putString(TEXT, text);

        InfoDialogFragment fragment = new InfoDialogFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // The containsKey checks keep a field null when its key is absent, and setTitle(null)
            // then shows no title.
            if (args.containsKey(TITLE)) {
                mTitle = args.getString(TITLE);
            }
            if (args.containsKey(TEXT)) {
                mText = args.getString(TEXT);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle(mTitle);
        builder.setMessage(mText);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (mListener != null) {
                // getTag is the tag the dialog was shown with, so one listener can tell several of
                // these dialogs apart.
                mListener.onDialogConfirm(getTag());
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (getParentFragment() instanceof InfoDialogFragment.InfoDialogListener) {
            mListener = (InfoDialogFragment.InfoDialogListener) getParentFragment();
        } else if (context instanceof InfoDialogFragment.InfoDialogListener) {
            mListener = (InfoDialogFragment.InfoDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface InfoDialogListener {
        void onDialogConfirm(String tag);
    }
}
