/*
 * Turns a photo, or MRZ text, into a partly filled Document.Builder. processDocumentWithMrz runs
 * on-device text recognition on the bitmap, pulls out the MRZ text and hands it to
 * createDocumentBuilderFromMrzString. That method cleans and parses the text, then checks in order
 * the document type, the presence of a personal number, its country-specific validity and the
 * expiry date. At the first failed check it throws an MrzException carrying that reason. The
 * asynchronous path reports both results and failures only through the callback.
 */
package ro.renriza.ppbacore;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRecord;

import ro.renriza.ppbacore.misc.CustomDateValidator;
import ro.renriza.ppbacore.misc.DateValidator;
import ro.renriza.ppbacore.misc.PersonalNumberValidator;
import ro.renriza.ppbacore.misc.PersonalNumberValidators;
import ro.renriza.ppbacore.misc.RomanianPersonalNumberValidator;
import ro.renriza.ppbacore.misc.SerbianPersonalNumberValidator;
import ro.renriza.ppbacore.misc.SpanishPersonalNumberValidator;
import ro.renriza.ppbacore.mrz.MrzException;
import ro.renriza.ppbacore.util.MrzUtil;

public class DocumentProcessor {

    /**
     * Validators are keyed by the three-letter issuing country code; a country with no entry skips
     * the personal number check.
     */
    private final PersonalNumberValidators pnValidators = new PersonalNumberValidators();
    private final DateValidator dateValidator = new CustomDateValidator();
    /**
     * Created lazily on first use, then reused by later calls.
     */
    private TextRecognizer textRecognizer;

    public DocumentProcessor() {
        // The Romanian and Serbian validators share the same date validator instance that the
        // expiry check uses.
        pnValidators.addValidatorForState("ROU", new RomanianPersonalNumberValidator(dateValidator));
        pnValidators.addValidatorForState("SRB", new SerbianPersonalNumberValidator(dateValidator));
        pnValidators.addValidatorForState("ESP", new SpanishPersonalNumberValidator());
    }

    public void processDocumentWithMrz(Bitmap bitmap, FailableResultCallback<Document.Builder, MrzException> callback) {
        InputImage inputImage = InputImage.fromBitmap(bitmap, 0);
        getTextRecognizer().process(inputImage).addOnSuccessListener(visionText -> {
            String mrzString = MrzUtil.getMrzStringFromText(visionText);
            try {
                Document.Builder documentBuilder = createDocumentBuilderFromMrzString(mrzString);
                callback.onSuccess(documentBuilder);
            } catch (MrzException e) {
                callback.onFailure(e);
            } catch (Exception e) {
                callback.onFailure(new MrzException(MrzException.Reason.PARSING_FAILED));
            }
        }).addOnFailureListener(e -> {
            // Recognition failures are reported the same way, and an MrzException is passed on as
            // it is.
            if (e instanceof MrzException) {
                callback.onFailure((MrzException) e);
            } else {
                callback.onFailure(new MrzException(MrzException.Reason.PARSING_FAILED));
            }
        });
    }

    private TextRecognizer getTextRecognizer() {
        if (textRecognizer == null) {
            textRecognizer =
                    TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return textRecognizer;
    }

    public Document.Builder createDocumentBuilderFromMrzString(String mrzString) throws MrzException {
        String cleanedMrz = MrzUtil.cleanMrz(mrzString);
        MrzRecord mrzRecord = MrzUtil.parseAndCorrect(cleanedMrz);
        Document.DocumentType documentType = MrzUtil.mrzRecordToDocumentType(mrzRecord);
        // Only the two ID card types pass; passports and a null type are rejected as unsupported.
        if (documentType != Document.DocumentType.ID_CARD_SINGLE_SIDE && documentType != Document.DocumentType.ID_CARD_DUAL_SIDE) {
            throw new MrzException(MrzException.Reason.UNSUPPORTED_DOCUMENT_TYPE);
        }

        String personalNumber = MrzUtil.getPersonalNumber(mrzRecord);
        if (personalNumber == null) {
            throw new MrzException(MrzException.Reason.PERSONAL_NUMBER_MISSING);
        }
        PersonalNumberValidator personalNumberValidator = pnValidators.getValidator(mrzRecord.issuingCountry);
        // A missing validator means the number is not checked, rather than rejected.
        if (personalNumberValidator != null && !personalNumberValidator.isValidPersonalNumber(personalNumber)) {
            throw new MrzException(MrzException.Reason.PERSONAL_NUMBER_INVALID);
        }

        // The year is treated as an offset from 2000, so a stored 31 is checked as 2031.
        int expYear = 2000 + mrzRecord.expirationDate.year;
        if (dateValidator.isDateExpired(expYear, mrzRecord.expirationDate.month, mrzRecord.expirationDate.day)) {
            throw new MrzException(MrzException.Reason.DOCUMENT_EXPIRED);
        }

        String firstName = MrzUtil.getFirstName(mrzRecord);
        String lastName = MrzUtil.getLastName(mrzRecord);

        // The face image is left unset here; build() does not require it.
        return new Document.Builder()
                .setFirstName(firstName)
                .setLastName(lastName)
                .setType(documentType)
                .setPersonalNumber(personalNumber);
    }
}
