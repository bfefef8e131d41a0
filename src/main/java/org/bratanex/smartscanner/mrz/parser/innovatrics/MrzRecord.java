package org.bratanex.smartscanner.mrz.parser.innovatrics;

import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzDate;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzFormat;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzSex;

import java.io.Serializable;

/**
 * Fields common to every MRZ format. Each format's record reads and writes the rest.
 */
public abstract class MrzRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public final MrzFormat format;
    /**
     * Document type, first character: 'I', 'A' or 'C' for ID cards, 'P' for passports.
     */
    public char code1;
    /**
     * Second character of the document type, '<' when absent.
     */
    public char code2;
    public String issuingCountry;
    public String documentNumber;
    public String surname;
    public String givenNames;
    public MrzDate dateOfBirth;
    public MrzSex sex;
    public MrzDate expirationDate;
    public String nationality;

    public boolean validDocumentNumber;
    public boolean validDateOfBirth;
    public boolean validExpirationDate;
    public boolean validComposite;

    protected MrzRecord(MrzFormat format) {
        this.format = format;
    }

    /**
     * Reads the document type and the issuing country, the first five characters of every
     * format.
     */
    public void fromMrz(String mrz) {
        MrzParser parser = new MrzParser(mrz);
        String type = parser.rawValue(new MrzRange(0, 2, 0));
        code1 = type.charAt(0);
        code2 = type.charAt(1);
        issuingCountry = parser.parseString(new MrzRange(2, 5, 0));
    }

    /**
     * The record as MRZ lines, each ended by '\n'. Only the formats that are written back
     * (Haiti_ID) override it.
     */
    public String toMrz() {
        throw new UnsupportedOperationException("No MRZ writer for " + format);
    }

    public void setName(String[] name) {
        surname = name[0];
        givenNames = name[1];
    }

    @Override
    public String toString() {
        return "MrzRecord{" +
                "format=" + format +
                ", code1=" + code1 +
                ", code2=" + code2 +
                ", issuingCountry=" + issuingCountry +
                ", documentNumber=" + documentNumber +
                ", surname=" + surname +
                ", givenNames=" + givenNames +
                ", dateOfBirth=" + dateOfBirth +
                ", sex=" + sex +
                ", expirationDate=" + expirationDate +
                ", nationality=" + nationality +
                ", validDocumentNumber=" + validDocumentNumber +
                ", validDateOfBirth=" + validDateOfBirth +
                ", validExpirationDate=" + validExpirationDate +
                ", validComposite=" + validComposite +
                '}';
    }
}
