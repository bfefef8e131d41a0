/*
 * Tests MRZ parsing and its helpers. These cover a Haiti ID read field by field and written back,
 * ICAO check digits, calendar checks on dates, format detection for three-line, two-line and
 * passport layouts, and picking the MRZ lines out of recognised text. Expected failures go through
 * assertParseFails, which requires parseAndCorrect to throw an MrzException with the given reason.
 * The broken samples come from String.replace on the valid Romanian sample, and they change only
 * the characters shown in each replace.
 */
package org.bratanex.smartscanner.mrz.parser.innovatrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.mlkit.vision.text.Text;

import org.bratanex.smartscanner.mrz.parser.innovatrics.records.countries.Haiti_ID;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzDate;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzFormat;
import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzSex;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import ro.renriza.ppbacore.Document;
import ro.renriza.ppbacore.mrz.MrzException;
import ro.renriza.ppbacore.util.MrzUtil;

/**
 * J11 and the MRZ rules: check digits, dates, format detection, the MRZ out of recognised text.
 * Check digits of the samples were computed by hand for these tests.
 */
public class MrzParserTest {
    /**
     * The sample has three 30-character lines, and MrzFormat.get must classify it as HAITI_ID, not
     * as a plain TD1.
     */
    private static final String HAITI = "IDHTIHT123456740012345678<<<<<\n"
            + "9001011F3006014HTIAB12<<<<<<<4\n"
            + "JEAN<BAPTISTE<<MARIE<CLAIRE<<<";
    private static final String RO_LINE1 = "IDROURX123456761123455<<<<<<<<";
    private static final String RO_LINE2 = "8503150M4912310ROU<<<<<<<<<<<9";
    private static final String RO_LINE3 = "POPESCU<<ION<ANDREI<<<<<<<<<<<";
    private static final String RO = RO_LINE1 + "\n" + RO_LINE2 + "\n" + RO_LINE3;

    @Test
    public void haitiIdParsesAndWritesBack() {
        MrzRecord record = MrzParser.parse(HAITI);
        assertTrue(record instanceof Haiti_ID);
        Haiti_ID id = (Haiti_ID) record;
        assertEquals('I', id.code1);
        assertEquals('D', id.code2);
        assertEquals("HTI", id.issuingCountry);
        assertEquals("HT1234567", id.documentNumber);
        assertEquals("0012345678", id.optional);
        assertEquals("900101", id.dateOfBirth.toMrz());
        assertEquals(MrzSex.FEMALE, id.sex);
        // The expiration date keeps its two-digit year as written, 30 from 300601, with month 6
        // and day 1.
        assertEquals(30, id.expirationDate.year);
        assertEquals(6, id.expirationDate.month);
        assertEquals(1, id.expirationDate.day);
        assertEquals("HTI", id.nationality);
        assertEquals("AB12", id.optional2);
        // A single filler inside a name becomes a space, and the double filler splits surname from
        // given names. JEAN<BAPTISTE<<MARIE<CLAIRE therefore yields these two.
        assertEquals("JEAN BAPTISTE", id.surname);
        assertEquals("MARIE CLAIRE", id.givenNames);
        assertTrue(id.validDocumentNumber && id.validDateOfBirth && id.validExpirationDate && id.validComposite);
        // Writing the record back must reproduce the input exactly, plus a trailing newline.
        assertEquals(HAITI + "\n", id.toMrz());
    }

    @Test
    public void checkDigitsFollowIcaoAndAWrongOneFailsWithItsField() {
        // The weights 7, 3, 1 repeat over the characters; digits count as themselves, A as 10, B
        // as 11 and < as 0. For 740812: 49+12+0+56+3+2 = 122, and 122 mod 10 gives 2. For
        // AB2134<<<: 70+33+2+7+9+4 = 125, giving 5.
        assertEquals('6', MrzParser.computeCheckDigitChar("L898902C3"));
        assertEquals('2', MrzParser.computeCheckDigitChar("740812"));
        assertEquals('9', MrzParser.computeCheckDigitChar("120415"));
        assertEquals('7', MrzParser.computeCheckDigitChar("D23145890"));
        assertEquals('5', MrzParser.computeCheckDigitChar("AB2134<<<"));

        // The document number's check digit changes from 6 to 1, so only that field's check fails.
        assertParseFails(MrzException.Reason.INVALID_DOCUMENT_NUMBER,
                RO.replace("RX1234567611", "RX1234567111"));
        assertParseFails(MrzException.Reason.INVALID_DATE_OF_BIRTH,
                RO.replace("8503150M", "8503151M"));
        assertParseFails(MrzException.Reason.INVALID_DATE_OF_EXPIRATION,
                RO.replace("M4912310ROU", "M4912311ROU"));
        assertParseFails(MrzException.Reason.INVALID_COMPOSITE,
                RO.replace("<<<<<9\n", "<<<<<8\n"));
    }

    @Test
    public void datesMustExist() {
        assertTrue(new MrzDate(85, 3, 15).isDateValid());
        // Year 0 accepts 29 February and year 1 does not, so two-digit years divisible by 4 count
        // as leap years, 00 included.
        assertTrue(new MrzDate(0, 2, 29).isDateValid());
        assertFalse(new MrzDate(1, 2, 29).isDateValid());
        assertFalse(new MrzDate(85, 4, 31).isDateValid());
        assertFalse(new MrzDate(85, 13, 1).isDateValid());
        assertFalse(new MrzDate(85, 1, 0).isDateValid());
        // 13th month with a matching check digit: the check alone does not make the date valid
        assertParseFails(MrzException.Reason.INVALID_DATE_OF_BIRTH,
                RO.replace("8503150M", "8513151M"));
    }

    @Test
    public void detectsTheFormatFromTheLines() throws MrzException {
        assertEquals(MrzFormat.HAITI_ID, MrzFormat.get(HAITI));
        assertEquals(MrzFormat.MRTD_TD1, MrzFormat.get(RO));

        // Two 36-character lines must be detected as TD2, map to a single-sided ID card, and give
        // the personal number 1850315123455.
        MrzRecord td2 = MrzUtil.parseAndCorrect("IDROUPOPESCU<<ION<ANDREI<<<<<<<<<<<<\n"
                + "RX123456<9ROU8503150M491231011234557");
        assertEquals(MrzFormat.MRTD_TD2, td2.format);
        assertEquals(Document.DocumentType.ID_CARD_SINGLE_SIDE, MrzUtil.mrzRecordToDocumentType(td2));
        assertEquals("1850315123455", MrzUtil.getPersonalNumber(td2));

        // Two 44-character lines starting with P< must be detected as a passport.
        MrzRecord passport = MrzUtil.parseAndCorrect("P<ROUPOPESCU<<ION<ANDREI<<<<<<<<<<<<<<<<<<<<\n"
                + "0512345673ROU8503150M49123101850315123455<92");
        assertEquals(MrzFormat.PASSPORT, passport.format);
        assertEquals(Document.DocumentType.PASSPORT, MrzUtil.mrzRecordToDocumentType(passport));

        String garbage = "NOT AN MRZ\nJUST SOME TEXT";
        // Text that fits no layout gives null from MrzFormat.get, and INVALID_MRZ_CODE from
        // parseAndCorrect.
        assertNull(MrzFormat.get(garbage));
        assertParseFails(MrzException.Reason.INVALID_MRZ_CODE, garbage);
    }

    @Test
    public void picksTheMrzLinesOutOfRecognisedText() {
        // 30 characters with digits above the MRZ: only the last three such lines are kept
        Text.TextBlock header = block("ROMANIA", "SERIA RX 1234567 CNP 1850315123455");
        // OCR slips: lower case and a space, '«' for two fillers, a 'K' between fillers
        Text.TextBlock mrz = block("idrou rx123456761123455<<<<<<<<",
                "8503150M4912310ROU«<<<<<<<<<9",
                "POPESCU<<ION<ANDREI<<<<K<<<<<<");
        // 30 letters without a digit or filler: not an MRZ line
        Text.TextBlock footer = block("CARTE DE IDENTITATE IDENTITY CARDS");
        // The OCR slips in the middle block must be repaired, and the header and footer dropped,
        // leaving exactly the clean RO sample.
        assertEquals(RO, MrzUtil.getMrzStringFromText(
                new Text(Arrays.asList(header, mrz, footer))));
        // When no line looks like an MRZ line, the result is an empty string, not null.
        assertEquals("", MrzUtil.getMrzStringFromText(
                new Text(Collections.singletonList(footer))));
        // Blank lines and the trailing space are removed, leaving the three lines joined by single
        // newlines with none at the end.
        assertEquals(RO, MrzUtil.cleanMrz("\n" + RO_LINE1 + " \n\n" + RO_LINE2 + "\n" + RO_LINE3 + "\n"));
    }

    private static Text.TextBlock block(String... lines) {
        Text.Line[] textLines = new Text.Line[lines.length];
        for (int i = 0; i < lines.length; i++) textLines[i] = new Text.Line(lines[i]);
        return new Text.TextBlock(Arrays.asList(textLines));
    }

    private static void assertParseFails(MrzException.Reason reason, String mrz) {
        try {
            MrzUtil.parseAndCorrect(mrz);
            fail("parsed " + mrz);
        } catch (MrzException e) {
            // The sample is used as the assertion message, so a failure shows which input gave the
            // wrong reason.
            assertEquals(mrz, reason, e.getReason());
        }
    }
}
