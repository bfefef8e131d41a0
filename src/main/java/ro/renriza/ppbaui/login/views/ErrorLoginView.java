/*
 * Error screen with a message label, a retry button and a cancel button, whose text and click
 * handling are set by the caller. The child views are looked up by id only in setup, so every
 * setter here depends on setup having run; until then the fields are null.
 */
package ro.renriza.ppbaui.login.views;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

/**
 * A custom error view for the continuous login.
 */
public class ErrorLoginView extends PpbaView {
    private TextView messageLabel;
    private Button retryButton;
    private Button cancelButton;

    public ErrorLoginView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_login_error;
    }

    @Override
    protected void setup() {
        super.setup();

        messageLabel = findViewById(R.id.messageLabel);
        retryButton = findViewById(R.id.retryButton);
        cancelButton = findViewById(R.id.cancelButton);
    }

    public void hideRetryButton() {
        // GONE removes the button from layout entirely, so it takes no space, unlike INVISIBLE.
        retryButton.setVisibility(GONE);
    }

    public void setMessageText(CharSequence message) {
        messageLabel.setText(message);
    }

    public void setOnRetryButtonClickListener(OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setCancelButtonTitle(int resId) {
        cancelButton.setText(resId);
    }

    public void setOnCancelButtonClickListener(OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
