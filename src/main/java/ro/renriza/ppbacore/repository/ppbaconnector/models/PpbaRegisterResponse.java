/*
 * Wraps the token returned by registration, read from the JSON token field and exposed read-only
 * through getToken.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class PpbaRegisterResponse {

    @SerializedName("token")
    private final String token;

    public PpbaRegisterResponse(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
