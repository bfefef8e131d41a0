/*
 * Maps an MRZ sex character to a constant. fromMrz scans values() for a matching mrz and throws
 * IllegalArgumentException for any other character, such as a lowercase 'm'.
 */
package org.bratanex.smartscanner.mrz.parser.innovatrics.types;

public enum MrzSex {
    MALE('M'),
    FEMALE('F'),
    UNSPECIFIED('X'),
    UNKNOWN('<');

    /**
     * The character standing for it in the MRZ.
     */
    public final char mrz;

    MrzSex(char mrz) {
        this.mrz = mrz;
    }

    public static MrzSex fromMrz(char c) {
        for (MrzSex sex : values()) {
            if (sex.mrz == c) return sex;
        }
        throw new IllegalArgumentException("Invalid sex " + c);
    }
}
