package ro.renriza.ppbaui.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;

public class ViewUtils {

    /**
     * The view's bounds in window coordinates, so rects of a preview and of a view laid over it
     * can be compared with each other.
     */
    @NonNull
    public static Rect getRect(@NonNull View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Runs action at once if the view has been laid out, otherwise once after its next layout.
     */
    public static void waitForLayout(@NonNull View view, @NonNull Runnable action) {
        if (view.isLaidOut()) {
            action.run();
            return;
        }

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                action.run();
            }
        });
    }
}
