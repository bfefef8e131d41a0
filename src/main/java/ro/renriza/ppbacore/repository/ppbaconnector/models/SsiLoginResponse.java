/*
 * Holds an SSI login reply as Gson reads it. Each field's SerializedName gives the snake_case JSON
 * key it is filled from. The constructor only stores its arguments, and every getter returns its
 * field unchanged. The string fields carry the tokens, their type, session state and scope, and
 * the two Integer fields carry the lifetimes.
 */
package ro.renriza.ppbacore.repository.ppbaconnector.models;

import com.google.gson.annotations.SerializedName;

/**
 * Auth payload of an SSI login. The lifetimes are boxed, so an absent key reads back as null.
 */
public class SsiLoginResponse {

    @SerializedName("access_token")
    private final String accessToken;
    /**
     * Unboxing getExpiresIn() or getRefreshExpiresIn() into an int throws NullPointerException
     * when the key was absent from the reply.
     */
    @SerializedName("expires_in")
    private final Integer expiresIn;
    @SerializedName("refresh_token")
    private final String refreshToken;
    @SerializedName("refresh_expires_in")
    private final Integer refreshExpiresIn;
    @SerializedName("token_type")
    private final String tokenType;
    @SerializedName("id_token")
    private final String idToken;
    @SerializedName("session_state")
    private final String sessionState;
    @SerializedName("scope")
    private final String scope;

    /**
     * The arguments follow the order in which the fields are declared. Swapping expiresIn with
     * refreshExpiresIn, or any two String arguments, still compiles, so callers must keep that
     * order.
     */
    public SsiLoginResponse(String accessToken, Integer expiresIn, String refreshToken, Integer refreshExpiresIn,
                            String tokenType, String idToken, String sessionState, String scope) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.refreshExpiresIn = refreshExpiresIn;
        this.tokenType = tokenType;
        this.idToken = idToken;
        this.sessionState = sessionState;
        this.scope = scope;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Integer getRefreshExpiresIn() {
        return refreshExpiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getSessionState() {
        return sessionState;
    }

    public String getScope() {
        return scope;
    }
}
