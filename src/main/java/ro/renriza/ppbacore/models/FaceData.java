/*
 * Immutable value pairing a face photo type with its bitmap and face vector, with equality over
 * all three fields.
 */
package ro.renriza.ppbacore.models;

import android.graphics.Bitmap;

public final class FaceData {

    private final FacePhotoType facePhotoType;
    private final Bitmap bitmap;
    private final FaceVector faceVector;

    public FaceData(FacePhotoType facePhotoType, Bitmap bitmap, FaceVector faceVector) {
        this.facePhotoType = facePhotoType;
        this.bitmap = bitmap;
        this.faceVector = faceVector;
    }

    public FacePhotoType getFacePhotoType() {
        return facePhotoType;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public FaceVector getFaceVector() {
        return faceVector;
    }

    /**
     * All three fields must be non-null, or equals and hashCode throw. FaceVector does not
     * override equals, so vectors compare by reference here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FaceData)) return false;
        FaceData other = (FaceData) o;
        return facePhotoType == other.facePhotoType
                && bitmap.equals(other.bitmap)
                && faceVector.equals(other.faceVector);
    }

    @Override
    public int hashCode() {
        int result = facePhotoType.hashCode();
        result = 31 * result + bitmap.hashCode();
        result = 31 * result + faceVector.hashCode();
        return result;
    }
}
