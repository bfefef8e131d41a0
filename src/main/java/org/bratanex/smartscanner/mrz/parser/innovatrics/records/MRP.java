package org.bratanex.smartscanner.mrz.parser.innovatrics.records;

import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzParser;
import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRange;
import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRecord;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzFormat;

/**
 * TD3, machine readable passport: two lines of 44 characters.
 */
public class MRP extends MrzRecord {
    private static final long serialVersionUID = 1L;
    /**
     * Personal number (optional data) of line 2.
     */
    public String personalNumber;

    public MRP() {
        super(MrzFormat.PASSPORT);
    }

    @Override
    public void fromMrz(String mrz) {
        super.fromMrz(mrz);
        MrzParser p = new MrzParser(mrz);
        // line 1
        setName(p.parseName(new MrzRange(5, 44, 0)));
        // line 2
        documentNumber = p.parseString(new MrzRange(0, 9, 1));
        validDocumentNumber = p.checkDigit(9, 1, new MrzRange(0, 9, 1), "document number");
        nationality = p.parseString(new MrzRange(10, 13, 1));
        dateOfBirth = p.parseDate(new MrzRange(13, 19, 1));
        validDateOfBirth = p.checkDigit(19, 1, new MrzRange(13, 19, 1), "date of birth") && dateOfBirth.isDateValid();
        sex = p.parseSex(20, 1);
        expirationDate = p.parseDate(new MrzRange(21, 27, 1));
        validExpirationDate = p.checkDigit(27, 1, new MrzRange(21, 27, 1), "expiration date") && expirationDate.isDateValid();
        personalNumber = p.parseString(new MrzRange(28, 42, 1));
        validComposite = p.checkDigit(43, 1, p.rawValue(
                new MrzRange(0, 10, 1),
                new MrzRange(13, 20, 1),
                new MrzRange(21, 43, 1)), "mrz");
    }

    @Override
    public String toString() {
        return "MRP{" + super.toString() + ", personalNumber=" + personalNumber + '}';
    }
}
