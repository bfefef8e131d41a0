/*
 * Base activity that sets the translucent status bar flag on its window each time it starts.
 */
package ro.renriza.ppbaui;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class PpbaBaseActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // Passing the same value as flag and mask sets only this flag and leaves the other window
        // flags unchanged.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        );
    }
}
