/*
 * Custom view for the selfie screen, built from the view_selfie_preview layout. It shows a camera
 * preview, a face outline, a guide text label, four direction arrows, a flash overlay, a capture
 * button and a version label. setup looks up every child, and the setters work on the fields it
 * assigns, so they rely on setup having run first. The face-detected state ties two things
 * together: the outline colour and whether the capture button is enabled.
 */
package ro.renriza.ppbaui.selfie.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class SelfiePreviewView extends PpbaView {

    /**
     * Surface for the camera preview, exposed so a CameraX Preview can be bound to it.
     */
    private PreviewView previewView;
    private View flashView;
    private Button takePhotoButton;
    private TextView libraryVersionLabel;
    private ImageView faceGuideView;
    private TextView guideLabel;
    private ImageView arrowLeftImg;
    private ImageView arrowRightImg;
    private ImageView arrowUpImg;
    private ImageView arrowDownImg;

    /**
     * Selects which single arrow showArrow displays.
     */
    public enum Arrow {
        LEFT,
        RIGHT,
        UP,
        DOWN,
    }

    public SelfiePreviewView(@NonNull Context context) {
        super(context);
    }

    public SelfiePreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfiePreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SelfiePreviewView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_selfie_preview;
    }

    @Override
    protected void setup() {
        super.setup();
        previewView = findViewById(R.id.previewView);
        flashView = findViewById(R.id.flashView);
        takePhotoButton = findViewById(R.id.captureImageButton);
        libraryVersionLabel = findViewById(R.id.libraryVersionLabel);
        faceGuideView = findViewById(R.id.faceGuideView);
        guideLabel = findViewById(R.id.guideLabel);
        arrowLeftImg = findViewById(R.id.arrowLeftImage);
        arrowRightImg = findViewById(R.id.arrowRightImage);
        arrowUpImg = findViewById(R.id.arrowUpImage);
        arrowDownImg = findViewById(R.id.arrowDownImage);

        // Runs after the lookups so the guide view and button exist. It starts the screen in the
        // no-face state: white outline and capture button disabled.
        setFaceDetected(false);
    }

    public void setFlashVisibility(boolean visible) {
        // INVISIBLE rather than GONE keeps the overlay's layout space, so hiding it does not shift
        // other children.
        if (visible) {
            flashView.setVisibility(View.VISIBLE);
        } else {
            flashView.setVisibility(View.INVISIBLE);
        }
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    public void setTakePhotoOnClickListener(@Nullable View.OnClickListener onClickListener) {
        takePhotoButton.setOnClickListener(onClickListener);
    }

    public void setLibraryVersion(SemanticVersion version) {
        // Prefixes "v" to whatever the version's string form is. The label becomes visible only
        // once a version has been set.
        String versionString = "v" + version;
        libraryVersionLabel.setText(versionString);
        libraryVersionLabel.setVisibility(View.VISIBLE);
    }

    public ImageView getFaceGuide() {
        return faceGuideView;
    }

    /**
     * SRC_IN recolours the outline drawable with the chosen colour while keeping its shape: neon
     * green when a face is detected, pearl white otherwise. The capture button is enabled only in
     * the detected state.
     */
    public void setFaceDetected(boolean value) {
        if (value) {
            faceGuideView.setColorFilter(ContextCompat.getColor(getContext(), R.color.neon_green), PorterDuff.Mode.SRC_IN);
        } else {
            faceGuideView.setColorFilter(ContextCompat.getColor(getContext(), R.color.pearl_white), PorterDuff.Mode.SRC_IN);
        }
        takePhotoButton.setEnabled(value);
    }

    /**
     * Changes the text only; visibility stays as it was, unlike showGuideText.
     */
    public void setGuideText(String text) {
        guideLabel.setText(text);
    }

    public void setGuideLabelVisibility(boolean visibility) {
        guideLabel.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each arrow is visible only if it matches the argument, so at most one shows at a time.
     * Passing null hides all four.
     */
    public void showArrow(Arrow arrow) {
        arrowLeftImg.setVisibility(arrow == Arrow.LEFT ? View.VISIBLE : View.INVISIBLE);
        arrowRightImg.setVisibility(arrow == Arrow.RIGHT ? View.VISIBLE : View.INVISIBLE);
        arrowUpImg.setVisibility(arrow == Arrow.UP ? View.VISIBLE : View.INVISIBLE);
        arrowDownImg.setVisibility(arrow == Arrow.DOWN ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Same result as showArrow(null).
     */
    public void hideAllArrows() {
        arrowLeftImg.setVisibility(INVISIBLE);
        arrowRightImg.setVisibility(INVISIBLE);
        arrowUpImg.setVisibility(INVISIBLE);
        arrowDownImg.setVisibility(INVISIBLE);
    }

    public void showGuideText(String text) {
        guideLabel.setText(text);
        guideLabel.setVisibility(View.VISIBLE);
    }

    public void hideGuideText() {
        guideLabel.setVisibility(View.INVISIBLE);
    }
}
