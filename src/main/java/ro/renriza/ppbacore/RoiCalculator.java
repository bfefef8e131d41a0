package ro.renriza.ppbacore;

import android.graphics.Rect;

public final class RoiCalculator {
    private final Rect previewRect;
    private final Rect roiRect;

    public RoiCalculator(Rect previewRect, Rect roiRect) {
        this.previewRect = previewRect;
        this.roiRect = roiRect;
    }

    /**
     * Scales roiRect by boundingBox's size relative to previewRect, then shifts it so previewRect's
     * scaled corner lands on boundingBox's corner. E.g. widths 100 to 200 (ratio 2),
     * previewRect.left 10, box.left 50: originX 30, so a left of 20 becomes 70.
     */
    public Rect calculate(Rect boundingBox) {
        // Works on a copy so the stored roiRect is never changed.
        Rect roi = new Rect(roiRect);

        float widthRatio = (float) boundingBox.width() / previewRect.width();
        float heightRatio = (float) boundingBox.height() / previewRect.height();

        int originX = boundingBox.left - (int) (previewRect.left * widthRatio);
        int originY = boundingBox.top - (int) (previewRect.top * heightRatio);

        roi.left = (int) (roi.left * widthRatio) + originX;
        roi.top = (int) (roi.top * heightRatio) + originY;
        roi.right = (int) (roi.right * widthRatio) + originX;
        roi.bottom = (int) (roi.bottom * heightRatio) + originY;

        return roi;
    }
}
