/*
 * Holds the selfie screen's single required navigation argument, "photoType", a FacePhotoType
 * enum. fromBundle and fromSavedStateHandle read the value and reject it if it is missing or null.
 * toBundle and toSavedStateHandle write it back. The Builder creates instances in code and
 * requires the value up front. All values live in one map keyed by argument name. equals and
 * hashCode look only at photoType.
 */
package ro.renriza.ppbaui.selfie;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.io.Serializable;
import java.util.HashMap;

import ro.renriza.ppbacore.models.FacePhotoType;

public class SelfieFragmentArgs implements NavArgs {
    /**
     * A raw map keyed by argument name. Whether the key is present matters to equals and to both
     * write methods.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Private, so instances come only from the static factories or the Builder.
     */
    private SelfieFragmentArgs() {
    }

    @SuppressWarnings("unchecked")
    private SelfieFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static SelfieFragmentArgs fromBundle(@NonNull Bundle bundle) {
        SelfieFragmentArgs __result = new SelfieFragmentArgs();
        // The class loader is set so the bundle can unmarshal FacePhotoType when reading the
        // value.
        bundle.setClassLoader(SelfieFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("photoType")) {
            // Enums are Serializable, so an enum type such as FacePhotoType passes this check.
            if (!Parcelable.class.isAssignableFrom(FacePhotoType.class) && !Serializable.class.isAssignableFrom(FacePhotoType.class)) {
                throw new UnsupportedOperationException(FacePhotoType.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
            FacePhotoType photoType;
            photoType = (FacePhotoType)bundle.get("photoType");
            // A key that is present with a null value is rejected, just like a missing key.
            if (photoType == null) {
                throw new IllegalArgumentException("Argument \"photoType\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("photoType", photoType);
        } else {
            throw new IllegalArgumentException("Required argument \"photoType\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static SelfieFragmentArgs fromSavedStateHandle(
            @NonNull SavedStateHandle savedStateHandle) {
        SelfieFragmentArgs __result = new SelfieFragmentArgs();
        // Unlike fromBundle, this path sets no class loader and does no type check. The stored
        // object is cast through the generic get.
        if (savedStateHandle.contains("photoType")) {
            FacePhotoType photoType;
            photoType = savedStateHandle.get("photoType");
            if (photoType == null) {
                throw new IllegalArgumentException("Argument \"photoType\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("photoType", photoType);
        } else {
            throw new IllegalArgumentException("Required argument \"photoType\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public FacePhotoType getPhotoType() {
        return (FacePhotoType) arguments.get("photoType");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("photoType")) {
            FacePhotoType photoType = (FacePhotoType) arguments.get("photoType");
            // The Parcelable branch is tried first, and also handles a null value. A
            // non-Parcelable enum value such as LEFT_SIDE falls to putSerializable.
            if (Parcelable.class.isAssignableFrom(FacePhotoType.class) || photoType == null) {
                __result.putParcelable("photoType", Parcelable.class.cast(photoType));
            } else if (Serializable.class.isAssignableFrom(FacePhotoType.class)) {
                __result.putSerializable("photoType", Serializable.class.cast(photoType));
            } else {
                throw new UnsupportedOperationException(FacePhotoType.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        SavedStateHandle __result = new SavedStateHandle();
        if (arguments.containsKey("photoType")) {
            FacePhotoType photoType = (FacePhotoType) arguments.get("photoType");
            // The same branching as toBundle, writing into a SavedStateHandle instead of a Bundle.
            if (Parcelable.class.isAssignableFrom(FacePhotoType.class) || photoType == null) {
                __result.set("photoType", Parcelable.class.cast(photoType));
            } else if (Serializable.class.isAssignableFrom(FacePhotoType.class)) {
                __result.set("photoType", Serializable.class.cast(photoType));
            } else {
                throw new UnsupportedOperationException(FacePhotoType.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        SelfieFragmentArgs that = (SelfieFragmentArgs) object;
        // Key presence is compared as well as the value, so two instances without photoType are
        // equal.
        if (arguments.containsKey("photoType") != that.arguments.containsKey("photoType")) {
            return false;
        }
        if (getPhotoType() != null ? !getPhotoType().equals(that.getPhotoType()) : that.getPhotoType() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Matches equals. With photoType absent the hash is 31 * 1 + 0 = 31.
        result = 31 * result + (getPhotoType() != null ? getPhotoType().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SelfieFragmentArgs{"
                + "photoType=" + getPhotoType()
                + "}";
    }

    /**
     * Both constructors fill photoType up front, so build never yields args without the key.
     */
    public static final class Builder {
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        public Builder(@NonNull FacePhotoType photoType) {
            if (photoType == null) {
                throw new IllegalArgumentException("Argument \"photoType\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("photoType", photoType);
        }

        @SuppressWarnings("unchecked")
        public Builder(@NonNull SelfieFragmentArgs original) {
            // Copies the other instance's entries, so later setters do not change the original.
            this.arguments.putAll(original.arguments);
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public SelfieFragmentArgs build() {
            // The private constructor copies the map, so later setPhotoType calls on this builder
            // leave built instances unchanged.
            SelfieFragmentArgs result = new SelfieFragmentArgs(arguments);
            return result;
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public Builder setPhotoType(@NonNull FacePhotoType photoType) {
            if (photoType == null) {
                throw new IllegalArgumentException("Argument \"photoType\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("photoType", photoType);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public FacePhotoType getPhotoType() {
            return (FacePhotoType) arguments.get("photoType");
        }
    }
}
