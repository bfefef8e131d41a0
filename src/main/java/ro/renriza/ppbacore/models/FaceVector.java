/*
 * Holds a float array of face embeddings and can widen it to doubles.
 */
package ro.renriza.ppbacore.models;

public final class FaceVector {

    private final float[] mEmbeddings;

    public FaceVector(float[] embeddings) {
        // Stores the caller's array itself, so changes on either side are visible to the other.
        this.mEmbeddings = embeddings;
    }

    public float[] getEmbeddings() {
        return mEmbeddings;
    }

    /**
     * Returns a new double array on each call.
     */
    public double[] getEmbeddingsAsDouble() {
        double[] clonedEmbeddings = new double[mEmbeddings.length];
        for (int i = 0; i < mEmbeddings.length; ++i) {
            clonedEmbeddings[i] = mEmbeddings[i];
        }

        return clonedEmbeddings;
    }
}
