/*
 * Holds registration settings: several float and int thresholds, an initial-data flag and the list
 * of face photo types to capture. The fields are primitives, so unlike LoginConfig the getters
 * cannot throw on unboxing.
 */
package ro.renriza.ppbacore.models;

public class RegisterConfig {
    private final float fasThreshold;
    private final int laplacianThreshold;
    private final float documentFaceMatchPercentThreshold;
    private final boolean initialDataEnabled;
    /**
     * One array is shared by the constructor argument, any copy, and getFacePhotos; writes to it
     * are seen through all of them.
     */
    private final FacePhotoType[] facePhotos;
    private final float facePhotoSimilarityThreshold;

    public RegisterConfig(float fasThreshold, int laplacianThreshold,
                          float documentFaceMatchPercentThreshold, boolean initialDataEnabled,
                          FacePhotoType[] facePhotos, float facePhotoSimilarityThreshold) {
        this.fasThreshold = fasThreshold;
        this.laplacianThreshold = laplacianThreshold;
        this.documentFaceMatchPercentThreshold = documentFaceMatchPercentThreshold;
        this.initialDataEnabled = initialDataEnabled;
        this.facePhotos = facePhotos;
        this.facePhotoSimilarityThreshold = facePhotoSimilarityThreshold;
    }

    /**
     * Copies the values, but facePhotos refers to the same array as in the source.
     */
    public RegisterConfig(RegisterConfig other) {
        this.fasThreshold = other.fasThreshold;
        this.laplacianThreshold = other.laplacianThreshold;
        this.documentFaceMatchPercentThreshold = other.documentFaceMatchPercentThreshold;
        this.initialDataEnabled = other.initialDataEnabled;
        this.facePhotos = other.facePhotos;
        this.facePhotoSimilarityThreshold = other.facePhotoSimilarityThreshold;
    }

    public float getFasThreshold() {
        return fasThreshold;
    }

    public int getLaplacianThreshold() {
        return laplacianThreshold;
    }

    public float getDocumentFaceMatchPercentThreshold() {
        return documentFaceMatchPercentThreshold;
    }

    public boolean isInitialDataEnabled() {
        return initialDataEnabled;
    }

    public FacePhotoType[] getFacePhotos() {
        return facePhotos;
    }

    public float getFacePhotoSimilarityThreshold() { return facePhotoSimilarityThreshold; }
}
