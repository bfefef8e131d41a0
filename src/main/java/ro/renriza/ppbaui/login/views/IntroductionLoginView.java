/*
 * Introduction screen holding a single login button that the caller wires up through
 * getLoginButton. The button is found by id in setup, so it is null before setup runs.
 */
package ro.renriza.ppbaui.login.views;

import android.content.Context;
import android.widget.Button;

import androidx.annotation.NonNull;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

/**
 * A custom introduction view for the continuous login.
 */
public class IntroductionLoginView extends PpbaView {
    private Button loginButton;

    public IntroductionLoginView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_login_introduction;
    }

    @Override
    protected void setup() {
        super.setup();

        loginButton = findViewById(R.id.loginButton);
    }

    /**
     * The caller attaches its own click listener to this button.
     */
    public Button getLoginButton() {
        return loginButton;
    }
}
