package ro.renriza.ppbacore.util;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public class RectUtils {

    /**
     * The left percentage of rect at full height: 50 of a rect 1000 px wide gives the left 500 px.
     */
    @NonNull
    public static Rect cropLeftPercentage(@NonNull Rect rect, float percentage) {
        int width = Math.round(rect.width() * percentage / 100f);

        return new Rect(rect.left, rect.top, rect.left + width, rect.bottom);
    }
}
