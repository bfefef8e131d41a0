/*
 * Describes an identity document read from a scan: a name, a personal number, a document type and
 * an optional face image. It is filled in steps through a mutable Builder and then held immutably.
 * The builder's getters allow its values to be read back before build(). build() rejects a missing
 * first name, last name, type or personal number, but it lets the face image stay null.
 */
package ro.renriza.ppbacore;

import android.graphics.Bitmap;

public class Document {
    private final Bitmap faceImage;
    private final String firstName;
    private final String lastName;
    private final DocumentType type;
    private final String personalNumber;

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * this instance.
     */
    private Document(Builder builder) {
        this.faceImage = builder.faceImage;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.type = builder.type;
        this.personalNumber = builder.personalNumber;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public DocumentType getType() {
        return type;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public static class Builder {
        private Bitmap faceImage;
        private String firstName;
        private String lastName;
        private DocumentType type;
        private String personalNumber;

        public Bitmap getFaceImage() {
            return faceImage;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public DocumentType getType() {
            return type;
        }

        public String getPersonalNumber() {
            return personalNumber;
        }

        public Builder setFaceImage(Bitmap faceImage) {
            this.faceImage = faceImage;
            return this;
        }

        public Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder setType(DocumentType type) {
            this.type = type;
            return this;
        }

        public Builder setPersonalNumber(String personalNumber) {
            this.personalNumber = personalNumber;
            return this;
        }

        /**
         * Throws if any of the four required fields is null; empty strings still pass.
         */
        public Document build() {
            if (firstName == null || lastName == null || type == null || personalNumber == null) {
                throw new IllegalArgumentException("All fields must be set before building");
            }
            return new Document(this);
        }

    }

    /**
     * DocumentProcessor accepts only the two ID card kinds and rejects PASSPORT as unsupported.
     */
    public enum DocumentType {
        PASSPORT,
        ID_CARD_SINGLE_SIDE,
        ID_CARD_DUAL_SIDE
    }
}
