/*
 * Screen shown when camera permission is denied, built from the view_camera_permission_denied
 * layout. It holds a message label, a retry button and a header/footer section. The caller sets
 * the message and button texts from string resources and attaches its own click handler. The
 * version display is delegated to the header/footer layout. The setters use the children that
 * setup finds, so setup must have run before any of them is called.
 */
package ro.renriza.ppbaui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import ro.renriza.ppbacore.SemanticVersion;
import ro.renriza.ppbaui.HeaderFooterLayout;
import ro.renriza.ppbaui.PpbaView;
import ro.renriza.ppbaui.R;

public class CameraPermissionDeniedView extends PpbaView {

    private TextView messageLabel;
    private Button retryButton;
    private HeaderFooterLayout headerFooterLayout;

    public CameraPermissionDeniedView(@NonNull Context context) {
        super(context);
    }

    public CameraPermissionDeniedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPermissionDeniedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CameraPermissionDeniedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_camera_permission_denied;
    }

    @Override
    protected void setup() {
        // Calls super first; the child lookups here rely on that base setup having run.
        super.setup();
        messageLabel = findViewById(R.id.permissionsDeniedLabel);
        retryButton = findViewById(R.id.permissionsDeniedRetryButton);
        headerFooterLayout = findViewById(R.id.headerFooterLayout);
    }

    /**
     * Takes a resource id rather than a String, so texts come from localisable resources.
     */
    public void setMessageText(@StringRes int stringRes) {
        messageLabel.setText(stringRes);
    }

    public void setButtonText(@StringRes int stringRes) {
        retryButton.setText(stringRes);
    }

    /**
     * Passing null clears the handler. The button is still shown in that case.
     */
    public void setButtonOnClickListener(@Nullable View.OnClickListener onClickListener) {
        retryButton.setOnClickListener(onClickListener);
    }

    /**
     * Forwards to the header/footer layout instead of holding a label of its own.
     */
    public void setLibraryVersion(SemanticVersion version) {
        headerFooterLayout.setLibraryVersion(version);
    }
}
