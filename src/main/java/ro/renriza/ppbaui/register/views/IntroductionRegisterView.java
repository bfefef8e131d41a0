/*
 * An introduction screen view that inflates its layout and exposes its single button for the
 * caller to use.
 */
package ro.renriza.ppbaui.register.views;

import android.content.Context;
import android.widget.Button;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class IntroductionRegisterView extends PpbaView {

    private Button actionButton;

    public IntroductionRegisterView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_register_introduction;
    }

    @Override
    protected void setup() {
        super.setup();

        // The action button is looked up by the continueButton id.
        actionButton = findViewById(R.id.continueButton);
    }

    public Button getActionButton() {
        return actionButton;
    }
}
