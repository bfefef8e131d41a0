/*
 * Gives fragments shortcuts for finding their navigation controller and for showing info and
 * yes/no dialogs as child fragments. Because the dialogs are children, a QuestionDialogFragment
 * finds this fragment as its listener through its parent fragment. The listener callbacks do
 * nothing here; subclasses override them and tell the dialogs apart by the tag passed when showing
 * them.
 */
package ro.renriza.ppbaui;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

public class BaseFragment extends Fragment implements InfoDialogFragment.InfoDialogListener, QuestionDialogFragment.QuestionDialogListener {

    private static final String INFO_DIALOG_TAG = "infoDialogTag";
    private static final String QUESTION_DIALOG_TAG = "questionDialogTag";

    /**
     * requireView throws if called before the view is created or after it is destroyed, so this
     * works only while the fragment has a view.
     */
    protected NavController findNavController() {
        return Navigation.findNavController(requireView());
    }

    protected void showInfo(String title, String text, String tag) {
        InfoDialogFragment dialogFragment = InfoDialogFragment.newInstance(title, text);
        dialogFragment.show(getChildFragmentManager(), tag);
    }

    protected void showInfo(String text, String tag) {
        showInfo(null, text, tag);
    }

    /**
     * Uses one fixed tag, so two info dialogs shown through this overload cannot be told apart in
     * onDialogConfirm.
     */
    protected void showInfo(String text) {
        showInfo(text, INFO_DIALOG_TAG);
    }

    protected void showQuestion(String title, String text, String tag) {
        QuestionDialogFragment dialogFragment = QuestionDialogFragment.newInstance(title, text);
        dialogFragment.show(getChildFragmentManager(), tag);
    }

    protected void showQuestion(String title, String text) {
        showQuestion(title, text, QUESTION_DIALOG_TAG);
    }

    /**
     * Empty defaults let subclasses override only the answers they care about.
     */
    @Override
    public void onDialogConfirm(String tag) {

    }

    @Override
    public void onQuestionAnswerPositive(String tag) {

    }

    @Override
    public void onQuestionAnswerNegative(String tag) {

    }
}
