/*
 * Request body reporting a registration status string together with a ppba token, sent as the
 * status and ppba_token JSON fields.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class SsiRegisterRequest {

    @SerializedName("status")
    private final String status;
    @SerializedName("ppba_token")
    private final String ppbaToken;

    public SsiRegisterRequest(String status, String ppbaToken) {
        this.status = status;
        this.ppbaToken = ppbaToken;
    }
}
