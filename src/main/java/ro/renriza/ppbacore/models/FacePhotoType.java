/*
 * Face photo angles; Gson maps each constant to its JSON name, such as LEFT_SIDE to "left_side".
 */
package ro.renriza.ppbacore.models;

import com.google.gson.annotations.SerializedName;

public enum FacePhotoType {
    @SerializedName("portrait")
    PORTRAIT,
    @SerializedName("left_side")
    LEFT_SIDE,
    @SerializedName("right_side")
    RIGHT_SIDE,
    @SerializedName("from_above")
    FROM_ABOVE,
    @SerializedName("from_below")
    FROM_BELOW,
}
