/*
 * Builds the NavDirections objects used to leave the register screen: an argument-free action to
 * document scanning and a selfie action that carries a FacePhotoType. The selfie action keeps its
 * argument in a map under the key "photoType" and rejects null both on construction and in
 * setPhotoType. It converts the map to a Bundle only when navigation calls getArguments.
 */
package ro.renriza.ppbaui.register;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import java.io.Serializable;
import java.util.HashMap;

import ro.renriza.ppbacore.models.FacePhotoType;
import ro.renriza.ppbaui.R;

public class RegisterFragmentDirections {
  /**
   * Not instantiable; all access is through the static factories.
   */
  private RegisterFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionFragmentRegisterToFragmentDocumentScan() {
    return new ActionOnlyNavDirections(R.id.action_fragment_register_to_fragment_document_scan);
  }

  @NonNull
  public static ActionFragmentRegisterToSelfieFragment actionFragmentRegisterToSelfieFragment(
      @NonNull FacePhotoType photoType) {
    return new ActionFragmentRegisterToSelfieFragment(photoType);
  }

  public static class ActionFragmentRegisterToSelfieFragment implements NavDirections {
    /**
     * Holds the single photoType entry; the map uses raw types, so reads need casts.
     */
    private final HashMap arguments = new HashMap();

    private ActionFragmentRegisterToSelfieFragment(@NonNull FacePhotoType photoType) {
      if (photoType == null) {
        throw new IllegalArgumentException("Argument \"photoType\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoType", photoType);
    }

    @NonNull
    public ActionFragmentRegisterToSelfieFragment setPhotoType(@NonNull FacePhotoType photoType) {
      if (photoType == null) {
        throw new IllegalArgumentException("Argument \"photoType\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("photoType", photoType);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("photoType")) {
        FacePhotoType photoType = (FacePhotoType) arguments.get("photoType");
        // Picks the Bundle form from the declared type: Parcelable types go through putParcelable,
        // otherwise Serializable types go through putSerializable. Any Java enum takes the
        // Serializable branch because enums implement Serializable. The null test cannot be true
        // here, since both entry points reject null.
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

    @Override
    public int getActionId() {
      return R.id.action_fragment_register_to_selfie_fragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public FacePhotoType getPhotoType() {
      return (FacePhotoType) arguments.get("photoType");
    }

    /**
     * Equal when the key's presence, the photo type and the action id all match, so two selfie
     * actions for the same type compare equal.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionFragmentRegisterToSelfieFragment that = (ActionFragmentRegisterToSelfieFragment) object;
      if (arguments.containsKey("photoType") != that.arguments.containsKey("photoType")) {
        return false;
      }
      if (getPhotoType() != null ? !getPhotoType().equals(that.getPhotoType()) : that.getPhotoType() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getPhotoType() != null ? getPhotoType().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionFragmentRegisterToSelfieFragment(actionId=" + getActionId() + "){"
          + "photoType=" + getPhotoType()
          + "}";
    }
  }
}
