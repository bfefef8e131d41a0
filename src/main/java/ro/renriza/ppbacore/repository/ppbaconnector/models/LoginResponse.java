package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

/**
 * Server reply of a PPBA or PIN login holding the token. getToken returns null when the token key
 * is absent.
 */
public class LoginResponse {

    @SerializedName("token")
    private final String token;

    public LoginResponse(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
