package ro.renriza.ppbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import ro.renriza.ppbacore.mrz.MrzException;

/**
 * J10: an ID card's MRZ into a Document.Builder. Check digits, CNP, JMBG and DNI of the samples
 * were computed by hand for these tests.
 */
public class DocumentProcessorTest {
    private static final String RO = "IDROURX123456761123455<<<<<<<<\n"
            + "8503150M4912310ROU<<<<<<<<<<<9\n"
            + "POPESCU<<ION<ANDREI<<<<<<<<<<<";

    @Test
    public void readsRomanianSerbianAndSpanishIdCards() throws MrzException {
        DocumentProcessor processor = new DocumentProcessor();
        assertDocument(processor.createDocumentBuilderFromMrzString(RO),
                "ION ANDREI", "POPESCU", "1850315123455");
        assertDocument(processor.createDocumentBuilderFromMrzString("IDSRB00123456781503985710126<<\n"
                        + "8503150F4912310SRB<<<<<<<<<<<8\n"
                        + "PETROVIC<<MILICA<<<<<<<<<<<<<<"),
                "MILICA", "PETROVIC", "1503985710126");
        assertDocument(processor.createDocumentBuilderFromMrzString("IDESPBAA000589512345678Z<<<<<<\n"
                        + "8503150F4912310ESP<<<<<<<<<<<9\n"
                        + "GARCIA<LOPEZ<<MARIA<JOSE<<<<<<"),
                "MARIA JOSE", "GARCIA LOPEZ", "12345678Z");
    }

    @Test
    public void rejectsEachDocumentWithItsReason() {
        // a passport with valid checks
        assertRejected(MrzException.Reason.UNSUPPORTED_DOCUMENT_TYPE,
                "P<ROUPOPESCU<<ION<ANDREI<<<<<<<<<<<<<<<<<<<<\n"
                        + "0512345673ROU8503150M49123101850315123455<92");
        // no optional data on either line
        assertRejected(MrzException.Reason.PERSONAL_NUMBER_MISSING,
                "IDROURX12345687<<<<<<<<<<<<<<<\n"
                        + "8503150M4912310ROU<<<<<<<<<<<6\n"
                        + "POPESCU<<ION<ANDREI<<<<<<<<<<<");
        // CNP 1850315123456: its control digit should be 5
        assertRejected(MrzException.Reason.PERSONAL_NUMBER_INVALID,
                "IDROURX123456761123456<<<<<<<<\n"
                        + "8503150M4912310ROU<<<<<<<<<<<2\n"
                        + "POPESCU<<ION<ANDREI<<<<<<<<<<<");
        // expired 1 January 2020
        assertRejected(MrzException.Reason.DOCUMENT_EXPIRED,
                "IDROURX123456761123455<<<<<<<<\n"
                        + "8503150M2001012ROU<<<<<<<<<<<1\n"
                        + "POPESCU<<ION<ANDREI<<<<<<<<<<<");
        // the shape of an ID card MRZ, but the birth date can't be read in any reading
        assertRejected(MrzException.Reason.PARSING_FAILED,
                "IDROURX123456761123455<<<<<<<<\n"
                        + "85XX150M4912310ROU<<<<<<<<<<<9\n"
                        + "POPESCU<<ION<ANDREI<<<<<<<<<<<");
    }

    @Test
    public void readsDigitsWithOneOcrConfusion() throws MrzException {
        // 'O' read for the '0' of the birth date, which the CNP is built from
        Document.Builder builder = new DocumentProcessor().createDocumentBuilderFromMrzString(
                RO.replace("8503150M", "85O3150M"));
        assertDocument(builder, "ION ANDREI", "POPESCU", "1850315123455");
    }

    private static void assertDocument(Document.Builder builder, String firstName, String lastName,
                                       String personalNumber) {
        Document document = builder.build();
        assertEquals(firstName, document.getFirstName());
        assertEquals(lastName, document.getLastName());
        assertEquals(Document.DocumentType.ID_CARD_DUAL_SIDE, document.getType());
        assertEquals(personalNumber, document.getPersonalNumber());
    }

    private static void assertRejected(MrzException.Reason reason, String mrz) {
        try {
            new DocumentProcessor().createDocumentBuilderFromMrzString(mrz);
            fail("accepted " + mrz);
        } catch (MrzException e) {
            assertEquals(mrz, reason, e.getReason());
        }
    }
}
