/*
 * The selfie step of registration: it shows either a counter of selfies already taken or a plural
 * prompt for how many to take, and exposes an action button for the caller to use.
 */
package ro.renriza.ppbaui.register.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class FacePhotoRegisterView extends PpbaView {

    private Button actionButton;
    private TextView messageLabel;
    private View counterView;
    private TextView counterMessageLabel;

    public FacePhotoRegisterView(Context context) {
        // Passing 0 and 0 leads the constructor into the prompt branch, with a count of zero.
        this(context, 0, 0);
    }

    public FacePhotoRegisterView(Context context, int photoNumber, int capturedCount) {
        super(context);

        // The labels are assigned in setup; if any is still null here, no text is set.
        if (counterMessageLabel == null || counterView == null || messageLabel == null) {
            return;
        }

        // Example: capturedCount 2 and photoNumber 3 format the counter string with 2 and 3 and
        // remove the prompt from layout; capturedCount 0 hides the counter while keeping its space
        // and picks the plural prompt for photoNumber.
        if (capturedCount > 0) {
            String counterMessage = context.getString(R.string.txt_number_of_selfies_counter, capturedCount, photoNumber);
            counterMessageLabel.setText(counterMessage);

            messageLabel.setVisibility(GONE);
        } else {
            counterView.setVisibility(INVISIBLE);

            Resources resources = getResources();
            String messageText = resources.getQuantityString(R.plurals.plr_please_take_selfie, photoNumber, photoNumber);
            messageLabel.setText(messageText);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_register_face_photo;
    }

    @Override
    protected void setup() {
        super.setup();

        messageLabel = findViewById(R.id.message_label);
        counterView = findViewById(R.id.counter_view);
        counterMessageLabel = findViewById(R.id.counter_message_label);
        actionButton = findViewById(R.id.action_button);
    }

    public Button getActionButton() {
        return actionButton;
    }
}
