package ro.renriza.ppbacore.util;

import com.google.mlkit.vision.text.Text;

import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzParser;
import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRecord;
import org.bratanex.smartscanner.mrz.parser.innovatrics.records.MrtdTd1;
import org.bratanex.smartscanner.mrz.parser.innovatrics.records.MrtdTd2;
import org.bratanex.smartscanner.mrz.parser.innovatrics.records.countries.Haiti_ID;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ro.renriza.ppbacore.Document;
import ro.renriza.ppbacore.mrz.MrzException;

public class MrzUtil {
    /**
     * Letters OCR reads where a digit stands, and those digits at the same index.
     */
    private static final String CONFUSED_LETTERS = "OIBSZ";
    private static final String CONFUSED_DIGITS = "01852";

    /**
     * The MRZ lines of recognised text, in order, joined with '\n' and cleaned: lines of an MRZ
     * line length made of MRZ characters, with at least one filler or digit. When more lines
     * qualify, the last lines of the last one's length are kept, as many as that format has.
     * Empty when none qualifies.
     */
    public static String getMrzStringFromText(Text text) {
        List<String> lines = new ArrayList<>();
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String cleaned = cleanMrz(line.getText());
                if (rowsOf(cleaned.length()) > 0
                        && cleaned.matches("[A-Z0-9<]*[0-9<][A-Z0-9<]*")) {
                    lines.add(cleaned);
                }
            }
        }
        if (lines.isEmpty()) return "";
        int length = lines.get(lines.size() - 1).length();
        List<String> mrzLines = new ArrayList<>();
        for (String line : lines) {
            if (line.length() == length) mrzLines.add(line);
        }
        int rows = rowsOf(length);
        return String.join("\n", mrzLines.subList(Math.max(0, mrzLines.size() - rows), mrzLines.size()));
    }

    /** The number of lines of the MRZ format whose lines have this length, or 0 for none. */
    private static int rowsOf(int lineLength) {
        for (MrzFormat format : MrzFormat.values()) {
            if (format.columns == lineLength) return format.rows;
        }
        return 0;
    }

    /**
     * Drops whitespace inside lines and empty lines, upper-cases, and undoes the usual OCR slips
     * of the filler: '«' for "<<", and a 'K' standing alone between fillers.
     */
    public static String cleanMrz(String mrz) {
        if (mrz == null) return "";
        List<String> lines = new ArrayList<>();
        for (String line : mrz.split("\n")) {
            String cleaned = line.replaceAll("\\s+", "").toUpperCase(Locale.ROOT)
                    .replace("«", "<<")
                    .replaceAll("(?<=<)K(?=<)", "<");
            if (!cleaned.isEmpty()) lines.add(cleaned);
        }
        return String.join("\n", lines);
    }

    /**
     * Parses the MRZ. When a check fails, each letter that OCR confuses with a digit (O/0, I/1,
     * B/8, S/5, Z/2) is turned into its digit, one at a time, and the first reading whose checks
     * all pass is kept. Throws INVALID_MRZ_CODE when no format fits the lines, the reason of the
     * first failing check when no reading passes, PARSING_FAILED when the fields can't be read.
     */
    public static MrzRecord parseAndCorrect(String mrz) throws MrzException {
        if (mrz == null || MrzFormat.get(mrz) == null) {
            throw new MrzException(MrzException.Reason.INVALID_MRZ_CODE);
        }
        MrzRecord record = null;
        RuntimeException failure = null;
        try {
            record = MrzParser.parse(mrz);
            if (isValid(record)) return record;
        } catch (RuntimeException e) {
            failure = e;
        }

        char[] chars = mrz.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int confused = CONFUSED_LETTERS.indexOf(chars[i]);
            if (confused < 0) continue;
            chars[i] = CONFUSED_DIGITS.charAt(confused);
            try {
                MrzRecord corrected = MrzParser.parse(new String(chars));
                if (isValid(corrected)) return corrected;
            } catch (RuntimeException ignored) {
                // this reading does not parse either
            }
            chars[i] = mrz.charAt(i);
        }

        if (record == null) throw new MrzException(failure);
        if (!record.validDocumentNumber) throw new MrzException(MrzException.Reason.INVALID_DOCUMENT_NUMBER);
        if (!record.validDateOfBirth) throw new MrzException(MrzException.Reason.INVALID_DATE_OF_BIRTH);
        if (!record.validExpirationDate) throw new MrzException(MrzException.Reason.INVALID_DATE_OF_EXPIRATION);
        throw new MrzException(MrzException.Reason.INVALID_COMPOSITE);
    }

    private static boolean isValid(MrzRecord record) {
        return record.validDocumentNumber && record.validDateOfBirth
                && record.validExpirationDate && record.validComposite;
    }

    /**
     * Passports (TD3, or type 'P'); ID cards (type 'I', 'A' or 'C'): a TD2 card carries its MRZ
     * beside the portrait, so one side holds all; a TD1 card carries it on the back, the portrait
     * on the front. Null for any other document.
     */
    public static Document.DocumentType mrzRecordToDocumentType(MrzRecord record) {
        if (record.format == MrzFormat.PASSPORT || record.code1 == 'P') {
            return Document.DocumentType.PASSPORT;
        }
        if (record.code1 != 'I' && record.code1 != 'A' && record.code1 != 'C') {
            return null;
        }
        return record.format == MrzFormat.MRTD_TD2
                ? Document.DocumentType.ID_CARD_SINGLE_SIDE
                : Document.DocumentType.ID_CARD_DUAL_SIDE;
    }

    /**
     * The national number carried in an ID card's optional data (TD1: line 1's, else line 2's;
     * TD2: line 2's), or null when there is none. As the country validators expect it:
     * - ESP: the DNI, 8 digits and its letter, stands whole in line 1's optional data.
     * - SRB: the JMBG, 13 digits, stands whole in line 1's optional data.
     * - ROU: the optional data holds 7 digits, the CNP's first digit (sex and century) and its
     *   last six; the birth date YYMMDD fills the middle: CNP = S + YYMMDD + NNNNNN.
     */
    public static String getPersonalNumber(MrzRecord record) {
        String optional;
        if (record instanceof MrtdTd1) {
            optional = orElse(((MrtdTd1) record).optional, ((MrtdTd1) record).optional2);
        } else if (record instanceof Haiti_ID) {
            optional = orElse(((Haiti_ID) record).optional, ((Haiti_ID) record).optional2);
        } else if (record instanceof MrtdTd2) {
            optional = ((MrtdTd2) record).optional;
        } else {
            return null;
        }
        if (optional == null || optional.isEmpty()) return null;
        if ("ROU".equals(record.issuingCountry) && optional.matches("\\d{7}")) {
            return optional.charAt(0) + record.dateOfBirth.toMrz() + optional.substring(1);
        }
        return optional;
    }

    private static String orElse(String value, String other) {
        return value == null || value.isEmpty() ? other : value;
    }

    public static String getFirstName(MrzRecord record) {
        return record.givenNames;
    }

    public static String getLastName(MrzRecord record) {
        return record.surname;
    }
}
