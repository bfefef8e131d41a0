/*
 * Immutable person record of first name, last name and personal number. Equality and hash code use
 * all three strings.
 */
package ro.renriza.ppbacore.models;

public class PersonalInfo {
    private final String mFirstName;
    private final String mLastName;
    private final String mPersonalNumber;

    public PersonalInfo(String firstName, String lastName, String personalNumber) {
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mPersonalNumber = personalNumber;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPersonalNumber() {
        return mPersonalNumber;
    }

    /**
     * All three fields must be non-null, since equals and hashCode call methods on them directly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PersonalInfo)) return false;

        PersonalInfo personalInfo = (PersonalInfo) o;

        if (!mFirstName.equals(personalInfo.mFirstName)) return false;
        if (!mLastName.equals(personalInfo.mLastName)) return false;
        return mPersonalNumber.equals(personalInfo.mPersonalNumber);
    }

    /**
     * Combines the field hashes with factor 31 in the same field order as equals, so equal objects
     * hash equally.
     */
    @Override
    public int hashCode() {
        int result = mFirstName.hashCode();
        result = 31 * result + mLastName.hashCode();
        result = 31 * result + mPersonalNumber.hashCode();
        return result;
    }
}
