/*
 * PIN entry screen holding a square PIN field and a timer label. Both are found by id in setup;
 * callers reach the field through getPinField and drive the timer label through setTimerText.
 */
package ro.renriza.ppbaui.login.views;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.poovam.pinedittextfield.SquarePinField;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

/**
 * A custom pin view for the continuous login.
 */
public class PinLoginView extends PpbaView {
    private SquarePinField pinField;
    private TextView lblTimer;
    public PinLoginView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_login_pin;
    }

    @Override
    protected void setup() {
        super.setup();

        pinField = findViewById(R.id.pinField);
        lblTimer = findViewById(R.id.lblTimer);
    }

    public SquarePinField getPinField() {
        return pinField;
    }
    /**
     * Shows the given string verbatim; any formatting of the time is the caller's job.
     */
    public void setTimerText(String time){
        lblTimer.setText(time);
    }
}
