/*
 * The states of the registration flow, one subclass per step, posted by the registration manager.
 * Most subclasses are plain markers. PortraitDocumentScan holds the document builder,
 * AwaitingFacePhotos gathers photos by mutating itself, Registering holds what is sent for
 * registration, Finished holds the result, and Error wraps a failure with the state to return to.
 * Only PortraitDocumentScan and Finished define equality by content; the rest compare by identity.
 */
package ro.renriza.ppbacore.register;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ro.renriza.ppbacore.Document;
import ro.renriza.ppbacore.PpbaRegisterData;
import ro.renriza.ppbacore.models.FaceData;
import ro.renriza.ppbacore.models.FacePhotoType;
import ro.renriza.ppbacore.models.FaceVector;

public abstract class RegisterState {
    /**
     * Marker states use identity equality, so two separate instances never compare equal.
     */
    public static class Uninitialized extends RegisterState {}

    public static class Initializing extends RegisterState {}

    public static class Introduction extends RegisterState {}

    public static class DocumentForm extends RegisterState {}

    public static class MrzDocumentScan extends RegisterState {}

    public static class PortraitDocumentScan extends RegisterState {
        private final Document.Builder documentBuilder;

        public PortraitDocumentScan(Document.Builder documentBuilder) {
            this.documentBuilder = documentBuilder;
        }

        public Document.Builder getDocumentBuilder() {
            return documentBuilder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PortraitDocumentScan)) return false;
            PortraitDocumentScan that = (PortraitDocumentScan) o;
            // Requires a non-null builder, because equals and hashCode call it directly.
            return documentBuilder.equals(that.documentBuilder);
        }

        @Override
        public int hashCode() {
            return documentBuilder.hashCode();
        }
    }

    /**
     * The requested types are fixed while face data is appended. The same instance passes through
     * Error and back, so progress survives a rejected photo.
     */
    public static class AwaitingFacePhotos extends RegisterState {
        private final @Nullable Bitmap documentFacePhoto;
        private final String uid;
        /**
         * getFaceDataList returns this list itself, not a copy.
         */
        private final List<FaceData> faceDataList = new ArrayList<>();
        private final FacePhotoType[] requestedFacePhotoTypes;

        public AwaitingFacePhotos(@Nullable Bitmap documentFacePhoto,
                                  @NonNull String uid,
                                  @NonNull FacePhotoType[] requestedFacePhotoTypes) {
            this.documentFacePhoto = documentFacePhoto;
            this.uid = uid;
            this.requestedFacePhotoTypes = requestedFacePhotoTypes;
        }

        public @NonNull List<FaceData> getFaceDataList() {
            return faceDataList;
        }

        public @Nullable Bitmap getDocumentFacePhoto() {
            return documentFacePhoto;
        }

        public @NonNull String getUid() {
            return uid;
        }

        /**
         * Returns the first requested type that has not been received, in array order. For
         * example, with A, B and C requested and A and C received, it returns B. It returns null
         * once every requested type is present.
         */
        public @Nullable FacePhotoType getNextMissingFacePhotoType() {
            List<FacePhotoType> receivedFacePhotoTypes = new ArrayList<>();
            for (FaceData faceData : faceDataList) {
                receivedFacePhotoTypes.add(faceData.getFacePhotoType());
            }

            for (FacePhotoType requestedType : requestedFacePhotoTypes) {
                if (!receivedFacePhotoTypes.contains(requestedType))
                    return requestedType;
            }
            return null;
        }

        public void addFaceData(@NonNull FaceData faceData) {
            faceDataList.add(faceData);
        }

        /**
         * Compares counts, not types. For example, three requested and three stored returns true.
         */
        public boolean isAllFaceDataObtained() {
            return faceDataList.size() >= requestedFacePhotoTypes.length;
        }

        public int getRequestedNumberOfPhotos() {
            return requestedFacePhotoTypes.length;
        }

        public int getNumberOfFacePicturesObtained() {
            return faceDataList.size();
        }
    }

    public static class ProcessingFacePhoto extends RegisterState {}

    /**
     * Holds the session id, uid and vectors, so a retry can reuse the same request.
     */
    public static class Registering extends RegisterState {
        private final String rsid;
        private final String uid;
        private final List<FaceVector> faceVectors;

        public Registering(@NonNull String rsid, @NonNull String uid,
                           @NonNull List<FaceVector> faceVectors) {
            this.rsid = rsid;
            this.uid = uid;
            this.faceVectors = faceVectors;
        }

        public String getRsid() {
            return rsid;
        }

        public String getUid() {
            return uid;
        }

        public List<FaceVector> getFaceVectors() {
            return faceVectors;
        }
    }

    /**
     * Equality and hash delegate to the result, which must be non-null.
     */
    public static class Finished extends RegisterState {
        private final PpbaRegisterData ppbaRegisterResult;

        public Finished(@NonNull PpbaRegisterData ppbaRegisterResult) {
            this.ppbaRegisterResult = ppbaRegisterResult;
        }

        public @NonNull PpbaRegisterData getRegisterResult() {
            return ppbaRegisterResult;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Finished)) return false;
            Finished finished = (Finished) o;
            return ppbaRegisterResult.equals(finished.ppbaRegisterResult);
        }

        @Override
        public int hashCode() {
            return ppbaRegisterResult.hashCode();
        }
    }

    /**
     * previousState is the state that resolving the error restores.
     */
    public static class Error extends RegisterState {
        private final @NonNull RegisterError error;
        private final @Nullable RegisterState previousState;

        public Error(@NonNull RegisterError error, @Nullable RegisterState previousState) {
            this.error = error;
            this.previousState = previousState;
        }

        public @NonNull RegisterError getError() {
            return error;
        }

        public @Nullable RegisterState getPreviousState() {
            return previousState;
        }
    }
}
