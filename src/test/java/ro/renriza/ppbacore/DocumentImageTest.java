/*
 * Runs DocumentProcessor on an image of an MRZ band and checks the fields of the Document built
 * from the result. The callback may arrive later, so the test polls until either the success slot
 * or the failure slot is filled.
 */
package ro.renriza.ppbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.renriza.ppbacore.mrz.MrzException;
import ro.renriza.testsupport.Flows;

/** J2's document step: the MRZ band of a Romanian ID card, read from its image, gives the document's fields. */
@RunWith(RobolectricTestRunner.class)
public class DocumentImageTest {

    @Test
    public void readsTheDocumentFromAnImageOfItsMrz() {
        Bitmap band = BitmapFactory.decodeFile(Flows.image("mrz-band.png"));
        // One-element arrays let the anonymous callback store its result where the test method can
        // read it, since captured locals must be effectively final.
        Document.Builder[] read = new Document.Builder[1];
        MrzException[] failed = new MrzException[1];
        new DocumentProcessor().processDocumentWithMrz(band, new FailableResultCallback<Document.Builder, MrzException>() {
            @Override
            public void onSuccess(Document.Builder result) {
                read[0] = result;
            }

            @Override
            public void onFailure(MrzException exception) {
                failed[0] = exception;
            }
        });
        Flows.await(() -> read[0] != null || failed[0] != null, Flows.WAIT_MS);
        // This is checked before build, so a parse failure shows up as the MrzException, not as a
        // NullPointerException on read[0].
        assertNull(failed[0]);
        Document document = read[0].build();
        assertEquals("ION ANDREI", document.getFirstName());
        assertEquals("POPESCU", document.getLastName());
        assertEquals(Document.DocumentType.ID_CARD_DUAL_SIDE, document.getType());
        assertEquals("1850315123455", document.getPersonalNumber());
    }
}
