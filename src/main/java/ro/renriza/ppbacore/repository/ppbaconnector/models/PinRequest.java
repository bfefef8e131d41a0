/*
 * Request body pairing a PIN with a token, written under the key pin and the snake_case key
 * ppba_token.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

public class PinRequest {

    private final String pin;

    @SerializedName("ppba_token")
    private final String ppbaToken;

    public PinRequest(String pin, String ppbaToken) {
        this.pin = pin;
        this.ppbaToken = ppbaToken;
    }
}
