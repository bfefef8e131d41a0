package ro.renriza.ppbacore;

import android.graphics.Rect;

public final class RoiCalculator {
    private final Rect baseRect1;
    private final Rect baseRect2;

    public RoiCalculator(Rect rect1, Rect rect2) {
        this.baseRect1 = rect1;
        this.baseRect2 = rect2;
    }

    /**
     * Scales baseRect2 by boundingBox's size relative to baseRect1, then shifts it so baseRect1's
     * scaled corner lands on boundingBox's corner. E.g. widths 100 to 200 (ratio 2),
     * baseRect1.left 10, box.left 50: originX 30, so a left of 20 becomes 70.
     */
    public Rect calculate(Rect boundingBox) {
        // Works on a copy so the stored baseRect2 is never changed.
        Rect roi = new Rect(baseRect2);

        float widthRatio = (float) boundingBox.width() / baseRect1.width();
        float heightRatio = (float) boundingBox.height() / baseRect1.height();

        int originX = boundingBox.left - (int) (baseRect1.left * widthRatio);
        int originY = boundingBox.top - (int) (baseRect1.top * heightRatio);

        roi.left = (int) (roi.left * widthRatio) + originX;
        roi.top = (int) (roi.top * heightRatio) + originY;
        roi.right = (int) (roi.right * widthRatio) + originX;
        roi.bottom = (int) (roi.bottom * heightRatio) + originY;

        return roi;
    }
}
