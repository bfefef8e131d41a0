/*
 * Processing screen showing a title and a subtitle, both set from string resource ids. The two
 * labels are found by id in setup, so the setters depend on setup having run first.
 */
package ro.renriza.ppbaui.login.views;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

/**
 * A custom processing view for the continuous login.
 */
public class ProcessingLoginView extends PpbaView {
    private TextView titleLabel;
    private TextView subtitleLabel;

    public ProcessingLoginView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_login_processing;
    }

    @Override
    protected void setup() {
        super.setup();

        titleLabel = findViewById(R.id.titleLabel);
        subtitleLabel = findViewById(R.id.subtitleLabel);
    }

    public void setTitleText(int resId) {
        titleLabel.setText(resId);
    }

    public void setSubtitleLabel(int strResId) {
        subtitleLabel.setText(strResId);
    }
}
