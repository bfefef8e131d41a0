/*
 * Request body carrying only a user identifier, sent under the JSON key uid.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class UnregisterRequest {

    @SerializedName("uid")
    private final String uid;

    public UnregisterRequest(String uid) {
        this.uid = uid;
    }
}
