/*
 * A view for the portrait document-scan screen that inflates its layout and exposes one button for
 * the caller.
 */
package ro.renriza.ppbaui.register.views;

import android.content.Context;
import android.widget.Button;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class PortraitDocumentScanRegisterView extends PpbaView {

    private Button continueButton;

    public PortraitDocumentScanRegisterView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_register_portrait_document_scan;
    }

    @Override
    protected void setup() {
        super.setup();

        // The button exposed as continueButton is looked up by the retryButton id in this layout.
        continueButton = findViewById(R.id.retryButton);
    }

    public Button getContinueButton() {
        return continueButton;
    }
}
