// Stand-in for CameraX's ViewPort (no served package): the visible field of a preview; frames are not cropped to it here.
package androidx.camera.core;

import android.util.Rational;

import androidx.annotation.NonNull;

public final class ViewPort {
    public ViewPort(@NonNull Rational aspectRatio) {
    }
}
