/*
 * Camera screen for document scanning, built from the view_document_scan_preview layout. It holds
 * a preview surface, a rectangular frame overlay, an error label, a processing indicator and a
 * take-photo button. The preview and frame are exposed so the caller can bind the camera and read
 * the frame's on-screen position. The processing state and the button are coupled so the button
 * cannot be pressed while work is shown as in progress. Child references are assigned in setup,
 * which the other methods depend on.
 */
package ro.renriza.ppbaui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;

import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class DocumentScanPreviewView extends PpbaView {

    private Button takePhotoButton;
    private TextView errorLabel;
    private PreviewView previewView;
    private View rectangularFrameView;
    private View processingView;

    public DocumentScanPreviewView(@NonNull Context context) {
        super(context);
    }

    public DocumentScanPreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentScanPreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DocumentScanPreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_document_scan_preview;
    }

    @Override
    protected void setup() {
        super.setup();
        takePhotoButton = findViewById(R.id.takePhotoButton);
        errorLabel = findViewById(R.id.errorLabel);
        previewView = findViewById(R.id.previewView);
        rectangularFrameView = findViewById(R.id.rectangularFrameView);
        processingView = findViewById(R.id.processingView);
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    /**
     * Returned as a plain View so callers can read its bounds or position against the preview.
     */
    public View getRectangularFrameView() {
        return rectangularFrameView;
    }

    public void showError(CharSequence errorMessage) {
        errorLabel.setText(errorMessage);
        // Sets the text and makes the label visible in one call.
        errorLabel.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        // Only hides the label; the old text stays until the next showError.
        errorLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * The indicator and button always switch together. true shows the indicator and disables the
     * button, false hides it and re-enables the button.
     */
    public void setProcessing(boolean processing) {
        if (processing) {
            processingView.setVisibility(View.VISIBLE);
            takePhotoButton.setEnabled(false);
        } else {
            processingView.setVisibility(View.INVISIBLE);
            takePhotoButton.setEnabled(true);
        }
    }

    /**
     * Passing null clears the handler. The button's enabled state is still controlled by
     * setProcessing.
     */
    public void setTakePhotoButtonOnCLickListener(@Nullable View.OnClickListener onClickListener) {
        takePhotoButton.setOnClickListener(onClickListener);
    }
}
