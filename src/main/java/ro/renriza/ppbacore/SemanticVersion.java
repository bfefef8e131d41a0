/*
 * Holds an immutable major.minor.patch version with optional pre-release and build-metadata
 * strings. parse builds one from text and toString renders it back. writeToParcel and the Parcel
 * constructor, reached through CREATOR, carry it between Android components. compareTo orders
 * versions by the three numbers and then the pre-release, while equals and hashCode also take
 * build metadata into account.
 */
package ro.renriza.ppbacore;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A semantic version of the format major.minor.patch
 * Pre-release and build metadata are optional.
 */
public class SemanticVersion implements Comparable<SemanticVersion>, Parcelable {

    private final int major, minor, patch;
    @Nullable
    private final String preRelease;
    @Nullable
    private final String buildMetadata;


    public SemanticVersion(int major, int minor, int patch) {
        this(major, minor, patch, null, null);
    }

    public SemanticVersion(int major, int minor, int patch,
                           @Nullable String preRelease, @Nullable String buildMetadata) {
        // Only the numbers are checked; the pre-release and build strings may be null, empty or
        // hold any text.
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("Version numbers must be non-negative");
        }

        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
        this.buildMetadata = buildMetadata;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every value after it.
     */
    protected SemanticVersion(Parcel in) {
        major = in.readInt();
        minor = in.readInt();
        patch = in.readInt();
        preRelease = in.readString();
        buildMetadata = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(patch);
        dest.writeString(preRelease);
        dest.writeString(buildMetadata);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Nullable
    public String getPreRelease() {
        return preRelease;
    }

    @Nullable
    public String getBuildMetadata() {
        return buildMetadata;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(major).append('.').append(minor).append('.').append(patch);

        // A null or empty part is left out, so 1.2.3 with an empty pre-release prints as 1.2.3,
        // without a trailing dash.
        if (preRelease != null && !preRelease.isEmpty()) {
            sb.append('-').append(preRelease);
        }

        if (buildMetadata != null && !buildMetadata.isEmpty()) {
            sb.append('+').append(buildMetadata);
        }

        return sb.toString();
    }

    /**
     * Compares this SemanticVersion object with another SemanticVersion object.
     * Returns:
     *   - Negative integer if this version is less than the specified version,
     *   - 0 if this version is equal to the specified version,
     *   - Positive integer if this version is greater than the specified version.
     */
    @Override
    public int compareTo(SemanticVersion other) {
        int compare = Integer.compare(major, other.major);
        if (compare != 0)
            return compare;

        compare = Integer.compare(minor, other.minor);
        if (compare != 0)
            return compare;

        compare = Integer.compare(patch, other.patch);
        if (compare != 0)
            return compare;

        // With equal numbers, a version without a pre-release ranks above one with it, so 1.0.0 is
        // greater than 1.0.0-beta; build metadata never affects the order.
        if (preRelease == null && other.preRelease == null)
            return 0;
        if (preRelease == null)
            return 1;
        if (other.preRelease == null)
            return -1;

        // Pre-release strings are compared as plain strings, character by character, so alpha
        // sorts before beta.
        return preRelease.compareTo(other.preRelease);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SemanticVersion that = (SemanticVersion) o;
        return major == that.major && minor == that.minor && patch == that.patch && Objects.equals(preRelease, that.preRelease) && Objects.equals(buildMetadata, that.buildMetadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch, preRelease, buildMetadata);
    }

    /**
     * Parses a SemanticVersion object from a string representation.
     * It can parse versions of the format major.minor.patch with optional
     * pre-release and build metadata.
     * Examples:
     *   - major.minor.patch
     *   - major.minor.patch-preRelease.1
     *   - major.minor.patch+build.12
     *   - major.minor.patch-alpha.1+build.34
     */
    public static SemanticVersion parse(@NonNull String versionString) {
        // Splits off build metadata first at the plus sign, so a dash inside the metadata is not
        // taken for a pre-release: for 1.2.3-alpha.1+build.34 the parts are 1.2.3-alpha.1 and
        // build.34.
        String[] buildMetadataParts = versionString.split("\\+");

        // Limit 2 splits at the first dash only, so any later dashes stay in the pre-release text.
        String[] preReleaseParts = buildMetadataParts[0].split("-", 2);

        // Malformed input is not caught: fewer than three dot-separated numbers throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] mainVersionParts = preReleaseParts[0].split("\\.");
        int major = Integer.parseInt(mainVersionParts[0]);
        int minor = Integer.parseInt(mainVersionParts[1]);
        int patch = Integer.parseInt(mainVersionParts[2]);

        String preRelease = preReleaseParts.length > 1 ? preReleaseParts[1] : null;

        String buildMetadata = buildMetadataParts.length > 1 ? buildMetadataParts[1] : null;

        return new SemanticVersion(major, minor, patch, preRelease, buildMetadata);
    }


    /**
     * Used by Android to rebuild instances from a Parcel; newArray only allocates an empty array.
     */
    public static final Creator<SemanticVersion> CREATOR = new Creator<SemanticVersion>() {
        @Override
        public SemanticVersion createFromParcel(Parcel in) {
            return new SemanticVersion(in);
        }

        @Override
        public SemanticVersion[] newArray(int size) {
            return new SemanticVersion[size];
        }
    };
}
