/*
 * An error screen for registration that exposes a message label and retry and cancel buttons; the
 * caller fills in the text and attaches the actions.
 */
package ro.renriza.ppbaui.register.views;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class ErrorRegisterView extends PpbaView {

    private TextView errorLabel;
    private Button retryButton;
    private Button cancelButton;

    public ErrorRegisterView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_register_error;
    }

    @Override
    protected void setup() {
        super.setup();

        // The label exposed as errorLabel is looked up by the messageLabel id in this layout.
        errorLabel = findViewById(R.id.messageLabel);
        retryButton = findViewById(R.id.retryButton);
        cancelButton = findViewById(R.id.cancelButton);
    }

    public TextView getErrorLabel() {
        return errorLabel;
    }

    public Button getRetryButton() {
        return retryButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
