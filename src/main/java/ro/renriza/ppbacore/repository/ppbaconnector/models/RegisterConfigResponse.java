/*
 * Holds registration settings parsed from JSON, including which face photo types to collect and a
 * face similarity threshold. Each field is final and set once, either by the constructor or by the
 * deserialiser through its annotated key. Callers only read the values through getters.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

import ro.renriza.ppbacore.models.FacePhotoType;

public class RegisterConfigResponse {

    @SerializedName("ft")
    private final float ft;
    @SerializedName("lt")
    private final int lt;
    @SerializedName("dfmpt")
    private final float dfmpt;
    @SerializedName("ide")
    private final boolean ide;
    /**
     * Read from the face_photos JSON array, with each element mapped to a FacePhotoType value.
     */
    @SerializedName("face_photos")
    private final FacePhotoType[] facePhotos;
    @SerializedName("face_similarity_threshold")
    private final float faceSimilarityThreshold;

    public RegisterConfigResponse(float ft, int lt, float dfmpt,
                                  boolean ide, FacePhotoType[] facePhotos, float faceSimilarityThreshold) {
        this.ft = ft;
        this.lt = lt;
        this.dfmpt = dfmpt;
        this.ide = ide;
        this.facePhotos = facePhotos;
        this.faceSimilarityThreshold = faceSimilarityThreshold;
    }

    public float getFt() {
        return ft;
    }

    public int getLt() {
        return lt;
    }

    public float getDfmpt() {
        return dfmpt;
    }

    public boolean getIde() { return ide; }

    public FacePhotoType[] getFacePhotos() {
        // Returns the stored array itself, so a caller that edits its elements also changes the
        // contents of this response.
        return facePhotos;
    }

    public float getFaceSimilarityThreshold() {
        return faceSimilarityThreshold;
    }
}
