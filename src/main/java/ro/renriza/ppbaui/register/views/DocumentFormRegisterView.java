/*
 * A registration form view that inflates its own layout and exposes a continue button and three
 * text fields, for first name, last name and personal number, so the caller can read input and
 * react to the button.
 */
package ro.renriza.ppbaui.register.views;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class DocumentFormRegisterView extends PpbaView {

    private Button continueButton;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText personalNumberEditText;

    public DocumentFormRegisterView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_register_document_form;
    }

    @Override
    protected void setup() {
        super.setup();

        // The fields are assigned only here, so each getter returns null until setup has run.
        continueButton = findViewById(R.id.continueButton);
        firstNameEditText = findViewById(R.id.firstNameEditText);
        lastNameEditText = findViewById(R.id.lastNameEditText);
        personalNumberEditText = findViewById(R.id.personalNumberEditText);
    }

    public Button getContinueButton() {
        return continueButton;
    }

    public EditText getFirstNameEditText() {
        return firstNameEditText;
    }

    public EditText getLastNameEditText() {
        return lastNameEditText;
    }

    public EditText getPersonalNumberEditText() {
        return personalNumberEditText;
    }
}
