/*
 * Holds one set of token-response values: access and refresh tokens with their lifetimes, the
 * token type, an ID token, session state and scope. It is an immutable carrier that can cross
 * Android component boundaries either as a Parcel or through plain Java serialization. The Parcel
 * constructor must read fields in the same order writeToParcel writes them: string, int, string,
 * int, then four strings.
 */
package ro.renriza.ppbacore;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AuthPayload implements Parcelable, Serializable {
    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<AuthPayload> CREATOR = new Parcelable.Creator<AuthPayload>() {
        @Override
        public AuthPayload createFromParcel(Parcel in) {
            return new AuthPayload(in);
        }

        @Override
        public AuthPayload[] newArray(int size) {
            return new AuthPayload[size];
        }
    };
    private final String accessToken;
    private final int expiresIn;
    private final String refreshToken;
    private final int refreshExpiresIn;
    private final String tokenType;
    private final String idToken;
    private final String sessionState;
    private final String scope;

    public AuthPayload(String accessToken, int expiresIn, String refreshToken,
                       int refreshExpiresIn, String tokenType, String idToken,
                       String sessionState, String scope) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.refreshExpiresIn = refreshExpiresIn;
        this.tokenType = tokenType;
        this.idToken = idToken;
        this.sessionState = sessionState;
        this.scope = scope;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A Parcel holds no field names, so moving
     * one read or write would shift every later value.
     */
    protected AuthPayload(Parcel in) {
        accessToken = in.readString();
        expiresIn = in.readInt();
        refreshToken = in.readString();
        refreshExpiresIn = in.readInt();
        tokenType = in.readString();
        idToken = in.readString();
        sessionState = in.readString();
        scope = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeInt(expiresIn);
        dest.writeString(refreshToken);
        dest.writeInt(refreshExpiresIn);
        dest.writeString(tokenType);
        dest.writeString(idToken);
        dest.writeString(sessionState);
        dest.writeString(scope);
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings and ints are written, with no file descriptors.
        return 0;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getRefreshExpiresIn() {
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
