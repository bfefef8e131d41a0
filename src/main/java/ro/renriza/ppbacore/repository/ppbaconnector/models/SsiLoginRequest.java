/*
 * Login request body pairing an SSI token with a ppba token, written under the snake_case keys
 * ssi_token and ppba_token.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class SsiLoginRequest {

    @SerializedName("ssi_token")
    private final String ssiToken;
    @SerializedName("ppba_token")
    private final String ppbaToken;

    public SsiLoginRequest(String ssiToken, String ppbaToken) {
        this.ssiToken = ssiToken;
        this.ppbaToken = ppbaToken;
    }
}
