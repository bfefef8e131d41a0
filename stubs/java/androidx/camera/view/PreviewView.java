// Stand-in for CameraX's PreviewView (no served package): a plain FrameLayout that gives a ViewPort of its size once laid out; it shows no picture.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Rational;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

public class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(@NonNull Context context) {
        super(context);
    }

    public PreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null until the view has been laid out with a size. */
    @Nullable
    public ViewPort getViewPort() {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        return new ViewPort(new Rational(getWidth(), getHeight()));
    }

    @NonNull
    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
