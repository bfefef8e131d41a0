/*
 * Carries the library's settings, an API key, a server URL and the library version, and can pass
 * between Android components as a Parcel. Instances come from the Builder or from a Parcel.
 * build() fills in the default server URL when none is set and refuses to build without a version,
 * while the API key may stay null.
 */
package ro.renriza.ppbacore;

import android.os.Parcel;
import android.os.Parcelable;

public class PpbaConfig implements Parcelable {
    public static final float DEFAULT_FAS_THRESHOLD = 0.2f;
    public static final String DEFAULT_SERVER_URL = "https://id.portal.example/";
    public static final Creator<PpbaConfig> CREATOR = new Creator<PpbaConfig>() {
        @Override
        public PpbaConfig createFromParcel(Parcel in) {
            return new PpbaConfig(in);
        }

        @Override
        public PpbaConfig[] newArray(int size) {
            return new PpbaConfig[size];
        }
    };
    private final String apiKey;
    private final String serverUrl;
    private final SemanticVersion libraryVersion;

    private PpbaConfig(String apiKey, String serverUrl, SemanticVersion libraryVersion) {
        this.apiKey = apiKey;
        this.serverUrl = serverUrl;
        this.libraryVersion = libraryVersion;
    }

    protected PpbaConfig(Parcel in) {
        apiKey = in.readString();
        serverUrl = in.readString();
        // The version is read third, using its own class loader, to match the write order in
        // writeToParcel.
        libraryVersion = in.readParcelable(SemanticVersion.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiKey);
        dest.writeString(serverUrl);
        // The order must stay apiKey, serverUrl, version to match the Parcel constructor.
        dest.writeParcelable(libraryVersion, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public SemanticVersion getLibraryVersion() {
        return libraryVersion;
    }

    public static class Builder {
        private String apiKey;
        private String serverUrl;
        private SemanticVersion libraryVersion;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setLibraryVersion(SemanticVersion libraryVersion) {
            this.libraryVersion = libraryVersion;
            return this;
        }

        public PpbaConfig build() {
            // Only null triggers the default; an empty string is kept as given.
            String serverUrl = this.serverUrl != null ? this.serverUrl : DEFAULT_SERVER_URL;
            if (libraryVersion == null) {
                // The version is the only field that build() requires.
                throw new IllegalStateException("Library version not specified");
            }
            return new PpbaConfig(apiKey, serverUrl, libraryVersion);
        }
    }
}
