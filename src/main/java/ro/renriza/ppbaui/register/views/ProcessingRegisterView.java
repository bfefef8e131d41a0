/*
 * A processing screen for registration whose title and subtitle the caller sets from string
 * resources while work is in progress.
 */
package ro.renriza.ppbaui.register.views;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class ProcessingRegisterView extends PpbaView {

    private TextView titleLabel;
    private TextView subtitleLabel;

    public ProcessingRegisterView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_register_processing;
    }

    @Override
    protected void setup() {
        super.setup();

        titleLabel = findViewById(R.id.titleLabel);
        subtitleLabel = findViewById(R.id.subtitleLabel);
    }

    /**
     * Takes a string resource id rather than text, and needs setup to have run first, since
     * titleLabel is assigned there.
     */
    public void setTitleText(@StringRes int textResId) {
        titleLabel.setText(textResId);
    }

    /**
     * Same contract as setTitleText, but it sets the subtitle label.
     */
    public void setSubtitleLabel(@StringRes int textResId) {
        subtitleLabel.setText(textResId);
    }
}
