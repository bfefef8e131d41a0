package org.bratanex.smartscanner.mrz.parser.innovatrics.records;

import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzParser;
import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRange;
import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRecord;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzFormat;

/**
 * TD2: two lines of 36 characters, ID cards; TD3 passports share its layout on 44 characters.
 */
public class MrtdTd2 extends MrzRecord {
    private static final long serialVersionUID = 1L;
    /**
     * Optional data of line 2, before the composite check digit.
     */
    public String optional;

    public MrtdTd2() {
        this(MrzFormat.MRTD_TD2);
    }

    protected MrtdTd2(MrzFormat format) {
        super(format);
    }

    @Override
    public void fromMrz(String mrz) {
        super.fromMrz(mrz);
        MrzParser p = new MrzParser(mrz);
        // Last column index: 35 for TD2's 36 columns and 43 for a passport's 44. The optional data
        // runs from column 28 up to it.
        int composite = format.columns - 1;
        // line 1
        setName(p.parseName(new MrzRange(5, format.columns, 0)));
        // line 2
        documentNumber = p.parseString(new MrzRange(0, 9, 1));
        validDocumentNumber = p.checkDigit(9, 1, new MrzRange(0, 9, 1), "document number");
        nationality = p.parseString(new MrzRange(10, 13, 1));
        dateOfBirth = p.parseDate(new MrzRange(13, 19, 1));
        validDateOfBirth = p.checkDigit(19, 1, new MrzRange(13, 19, 1), "date of birth") && dateOfBirth.isDateValid();
        sex = p.parseSex(20, 1);
        expirationDate = p.parseDate(new MrzRange(21, 27, 1));
        validExpirationDate = p.checkDigit(27, 1, new MrzRange(21, 27, 1), "expiration date") && expirationDate.isDateValid();
        optional = p.parseString(new MrzRange(28, composite, 1));
        // For TD2 this checks 31 characters: columns 0 to 9, 13 to 19 and 21 to 34. Nationality at
        // 10 to 12 and sex at 20 are skipped.
        validComposite = p.checkDigit(composite, 1, p.rawValue(
                new MrzRange(0, 10, 1),
                new MrzRange(13, 20, 1),
                new MrzRange(21, composite, 1)), "mrz");
    }
}
