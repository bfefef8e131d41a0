/*
 * Reads and writes a three-row, 30-column machine-readable zone for one card layout. fromMrz takes
 * the document number, birth and expiry dates, sex, nationality, two optional fields and the name
 * from fixed column ranges, and records whether each check digit matches. toMrz rebuilds the rows
 * from the fields and computes each check digit anew. The two methods must keep one layout, since
 * the composite check reads exactly the ranges that toMrz concatenates.
 */
package org.bratanex.smartscanner.mrz.parser.innovatrics.records.countries;

import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzParser;
import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRange;
import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRecord;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Haiti_ID extends MrzRecord {
    private static final long serialVersionUID = 1L;
    /**
     * Optional
     */
    public String optional;
    /**
     * Optional
     */
    public String optional2;

    public Haiti_ID() {
        super(MrzFormat.HAITI_ID);
    }

    @Override
    public void fromMrz(String mrz) {
        Logger logger = LoggerFactory.getLogger(MrzParser.class);

        super.fromMrz(mrz);
        // line 1
        MrzParser mrzParser = new MrzParser(mrz);

        documentNumber = mrzParser.parseString(new MrzRange(5, 14, 0));
        // The check digit sits at column 14, right after the nine-character number, so the
        // optional field starts at column 15.
        validDocumentNumber = mrzParser.checkDigit(14,0, new MrzRange(5,14,0),"document number");
        optional = mrzParser.parseString(new MrzRange(15, 30, 0));

        // line 2
        dateOfBirth = mrzParser.parseDate(new MrzRange(0, 6, 1));
        // A birth date passes only if its check digit matches and the date itself is valid.
        validDateOfBirth = mrzParser.checkDigit(6,1, new MrzRange(0,6,1),"date of birth")
                && dateOfBirth.isDateValid();

        sex = mrzParser.parseSex(7, 1);

        expirationDate = mrzParser.parseDate(new MrzRange(8, 14, 1));
        validExpirationDate = mrzParser.checkDigit(14, 1, new MrzRange(8,14,1),"expiration date")
                && expirationDate.isDateValid();

        nationality = mrzParser.parseString(new MrzRange(15, 18, 1));
        optional2 = mrzParser.parseString(new MrzRange(18, 29, 1));

        // The composite digit at row 1, column 29 covers row 0 from column 5, both dates with
        // their check digits, and optional2. It skips sex at column 7 and nationality at columns
        // 15 to 17.
        validComposite = mrzParser.checkDigit(29, 1, mrzParser.rawValue(
                        new MrzRange(5, 30, 0),
                        new MrzRange(0, 7, 1),
                        new MrzRange(8, 15, 1),
                        new MrzRange(18, 29, 1)),
                "mrz");

        logger.debug(mrzParser.rawValue(
                new MrzRange(5, 30, 0),
                new MrzRange(0, 7, 1),
                new MrzRange(8, 15, 1),
                new MrzRange(18, 29, 1)));

        // line 3
        setName(mrzParser.parseName(new MrzRange(0, 30, 2)));
    }

    @Override
    public String toString() {
        return "HTI{" +
                super.toString() +
                ", optional=" + optional +
                ", optional2=" + optional2 +
                '}';
    }


    @Override
    public String toMrz() {
        char code1  = super.code1;
        char code2  = super.code2;
        String countryMrz = MrzParser.toMrz(super.issuingCountry,3);
        String linestr = MrzParser.toMrz(super.documentNumber,9);
        // The number is padded to nine characters before its check digit, so this string ends up
        // as 9 + 1 + 15 = 25 characters, matching columns 5 to 30 of row 0.
        linestr += MrzParser.computeCheckDigitChar(linestr);
        linestr += MrzParser.toMrz(optional,15);
        String dateOfBirthStr = super.dateOfBirth.toMrz();
        dateOfBirthStr +=  MrzParser.computeCheckDigitChar(dateOfBirthStr);
        char sex = super.sex.mrz;
        String expirationStr = super.expirationDate.toMrz();
        expirationStr +=  MrzParser.computeCheckDigitChar(super.expirationDate.toMrz());
        String optional2Mrz = MrzParser.toMrz(optional2,11);
        // composite check digit covers line 1 data, birth date, expiration date and optional2 (not sex or nationality)
        String compositeStrcombined = linestr + dateOfBirthStr + expirationStr + optional2Mrz;
        // Row 1 is 7 + 1 + 7 + 3 + 11 + 1 = 30 characters, ending with the composite digit.
        String linestr2 = dateOfBirthStr + sex + expirationStr
                + MrzParser.toMrz(super.nationality,3)
                + optional2Mrz
                + MrzParser.computeCheckDigitChar(compositeStrcombined);
        return "" + code1 + code2 + countryMrz + linestr + "\n" +
                linestr2 + "\n" +
                MrzParser.nameToMrz(surname, givenNames, 30)
                + "\n";

    }
}
