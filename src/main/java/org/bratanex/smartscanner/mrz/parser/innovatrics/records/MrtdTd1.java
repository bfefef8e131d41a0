/*
 * Fills a record from a TD1 MRZ of three 30-column lines. fromMrz lets MrzRecord read the type and
 * issuing country, then parses the same text again line by line: number and optional data, then
 * dates, sex, nationality, second optional data and composite, then the name. Failed check digits
 * only clear the valid flags, but a non-digit date or unknown sex character throws.
 */
package org.bratanex.smartscanner.mrz.parser.innovatrics.records;

import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzParser;
import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRange;
import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRecord;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzFormat;

/**
 * TD1: three lines of 30 characters, ID cards.
 */
public class MrtdTd1 extends MrzRecord {
    private static final long serialVersionUID = 1L;
    /**
     * Optional data of line 1, after the document number's check digit.
     */
    public String optional;
    /**
     * Optional data of line 2, before the composite check digit.
     */
    public String optional2;

    public MrtdTd1() {
        super(MrzFormat.MRTD_TD1);
    }

    @Override
    public void fromMrz(String mrz) {
        super.fromMrz(mrz);
        MrzParser p = new MrzParser(mrz);
        // line 1
        documentNumber = p.parseString(new MrzRange(5, 14, 0));
        validDocumentNumber = p.checkDigit(14, 0, new MrzRange(5, 14, 0), "document number");
        optional = p.parseString(new MrzRange(15, 30, 0));
        // line 2
        dateOfBirth = p.parseDate(new MrzRange(0, 6, 1));
        validDateOfBirth = p.checkDigit(6, 1, new MrzRange(0, 6, 1), "date of birth") && dateOfBirth.isDateValid();
        sex = p.parseSex(7, 1);
        expirationDate = p.parseDate(new MrzRange(8, 14, 1));
        validExpirationDate = p.checkDigit(14, 1, new MrzRange(8, 14, 1), "expiration date") && expirationDate.isDateValid();
        nationality = p.parseString(new MrzRange(15, 18, 1));
        optional2 = p.parseString(new MrzRange(18, 29, 1));
        validComposite = p.checkDigit(29, 1, p.rawValue(
                new MrzRange(5, 30, 0),
                new MrzRange(0, 7, 1),
                new MrzRange(8, 15, 1),
                new MrzRange(18, 29, 1)), "mrz");
        // line 3
        setName(p.parseName(new MrzRange(0, 30, 2)));
    }
}
