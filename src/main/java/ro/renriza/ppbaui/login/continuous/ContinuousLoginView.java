/*
 * Lays out the continuous login camera screen from view_continuous_login: a camera preview, a
 * progress bar and a library version label. The three child views are looked up in setup, so the
 * getter and setters read null fields until setup has run.
 */
package ro.renriza.ppbaui.login.continuous;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;

import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class ContinuousLoginView extends PpbaView {
    private PreviewView previewView;
    private ProgressBar progressBar;
    private TextView libraryVersionLabel;

    public ContinuousLoginView(Context context) {
        super(context);
    }

    public ContinuousLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContinuousLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContinuousLoginView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_continuous_login;
    }

    @Override
    protected void setup() {
        super.setup();

        previewView = findViewById(R.id.previewView);
        progressBar = findViewById(R.id.progressBar);
        libraryVersionLabel = findViewById(R.id.libraryVersionLabel);
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    public void setProgressBarPercent(float percent) {
        // Takes a fraction: 0.42 becomes progress 42, applied with animation. The cast truncates,
        // so 0.999 becomes 99.
        progressBar.setProgress((int) (percent * 100), true);
    }

    public void setLibraryVersion(@NonNull SemanticVersion libraryVersion) {
        // The label shows "v" followed by the version's string form, and it is made visible only
        // once a version has been set.
        String versionText = "v" + libraryVersion;
        libraryVersionLabel.setText(versionText);
        libraryVersionLabel.setVisibility(View.VISIBLE);
    }
}
