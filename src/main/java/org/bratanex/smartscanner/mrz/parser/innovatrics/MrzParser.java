package org.bratanex.smartscanner.mrz.parser.innovatrics;

import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzDate;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzFormat;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzSex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads fields out of an MRZ (ICAO 9303): lines separated by '\n', '<' as the filler.
 */
public class MrzParser {
    private static final Logger logger = LoggerFactory.getLogger(MrzParser.class);
    private static final char FILLER = '<';
    private static final int[] WEIGHTS = {7, 3, 1};

    private final String[] rows;

    public MrzParser(String mrz) {
        this.rows = mrz.trim().split("\n");
    }

    /**
     * Detects the format from the lines, builds that format's record and fills it from the MRZ.
     * Throws IllegalArgumentException when no format fits.
     */
    public static MrzRecord parse(String mrz) {
        MrzFormat format = MrzFormat.get(mrz);
        if (format == null) {
            throw new IllegalArgumentException("Unsupported MRZ format");
        }
        MrzRecord record = format.newRecord();
        record.fromMrz(mrz);
        return record;
    }

    /**
     * The range's text with the filler turned back into spaces, trimmed.
     */
    public String parseString(MrzRange range) {
        return rawValue(range).replace(FILLER, ' ').trim();
    }

    /**
     * The characters of the ranges as they stand in the MRZ, joined.
     */
    public String rawValue(MrzRange... ranges) {
        StringBuilder sb = new StringBuilder();
        for (MrzRange range : ranges) {
            sb.append(rows[range.row], range.column, range.columnTo);
        }
        return sb.toString();
    }

    /**
     * True when the digit at col,row is the check digit of the range.
     */
    public boolean checkDigit(int col, int row, MrzRange range, String fieldName) {
        return checkDigit(col, row, rawValue(range), fieldName);
    }

    /**
     * True when the digit at col,row is the check digit of str.
     */
    public boolean checkDigit(int col, int row, String str, String fieldName) {
        char digit = rows[row].charAt(col);
        char expected = computeCheckDigitChar(str);
        if (digit != expected) {
            logger.debug("Check digit of {} is {}, expected {}", fieldName, digit, expected);
            return false;
        }
        return true;
    }

    /**
     * A YYMMDD date. Throws IllegalArgumentException when the range is not six digits.
     */
    public MrzDate parseDate(MrzRange range) {
        String str = rawValue(range);
        if (!str.matches("\\d{6}")) {
            throw new IllegalArgumentException("Invalid date " + str + " at " + range);
        }
        return new MrzDate(Integer.parseInt(str.substring(0, 2)),
                Integer.parseInt(str.substring(2, 4)),
                Integer.parseInt(str.substring(4, 6)));
    }

    public MrzSex parseSex(int col, int row) {
        return MrzSex.fromMrz(rows[row].charAt(col));
    }

    /**
     * SURNAME<<GIVEN<NAMES into {surname, given names}, fillers turned into spaces.
     */
    public String[] parseName(MrzRange range) {
        String str = rawValue(range);
        int separator = str.indexOf("<<");
        String surname = separator < 0 ? str : str.substring(0, separator);
        String givenNames = separator < 0 ? "" : str.substring(separator + 2);
        return new String[]{
                surname.replace(FILLER, ' ').trim(),
                givenNames.replace(FILLER, ' ').trim()
        };
    }

    /**
     * The text as an MRZ field of the given length: spaces as fillers, padded with fillers, cut
     * to length.
     */
    public static String toMrz(String string, int length) {
        StringBuilder sb = new StringBuilder(fillSpaces(string));
        while (sb.length() < length) {
            sb.append(FILLER);
        }
        return sb.substring(0, length);
    }

    /**
     * SURNAME<<GIVEN<NAMES padded or cut to length.
     */
    public static String nameToMrz(String surname, String givenNames, int length) {
        return toMrz(fillSpaces(surname) + FILLER + FILLER + fillSpaces(givenNames), length);
    }

    private static String fillSpaces(String string) {
        return string == null ? "" : string.trim().toUpperCase().replace(' ', FILLER);
    }

    /**
     * The ICAO 9303 check digit: digits count as themselves, A..Z as 10..35, the filler as 0,
     * weighted 7, 3, 1 in turn, summed modulo 10.
     */
    public static char computeCheckDigitChar(String str) {
        int sum = 0;
        for (int i = 0; i < str.length(); i++) {
            sum += charValue(str.charAt(i)) * WEIGHTS[i % 3];
        }
        return (char) ('0' + sum % 10);
    }

    private static int charValue(char c) {
        if (c == FILLER) return 0;
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'Z') return c - 'A' + 10;
        throw new IllegalArgumentException("Invalid MRZ character: " + c);
    }
}
