/*
 * Checks a Romanian personal number in order: 13 digits, a real birth date, a county code from 1
 * to 52, then a weighted control digit. The first digit sets the century. Checking the date is
 * left to the injected DateValidator.
 */
package ro.renriza.ppbacore.misc;

public class RomanianPersonalNumberValidator implements PersonalNumberValidator {
    private final DateValidator dateValidator;

    public RomanianPersonalNumberValidator(DateValidator dateValidator) {
        this.dateValidator = dateValidator;
    }

    @Override
    public boolean isValidPersonalNumber(String personalNumber) {
        if (personalNumber == null) return false;
        if (personalNumber.length() != 13) return false;
        // After this check every substring parse below is known to succeed.
        if (!personalNumber.matches("\\d+")) return false;

        // Validate the date
        int birthYear = Integer.parseInt(personalNumber.substring(1, 3));
        int birthMonth = Integer.parseInt(personalNumber.substring(3, 5));
        int birthDay = Integer.parseInt(personalNumber.substring(5, 7));
        // Example: "1800101221144" gives first digit '1' and century 19, so "80" becomes 1980. Any
        // first digit other than 1 to 6 gives -100 added to the two digits.
        birthYear += getBirthCentury(personalNumber.charAt(0)) * 100;
        if (!dateValidator.isDateValid(birthYear, birthMonth, birthDay)) return false;

        // Validate the county code
        int countyCode = Integer.parseInt(personalNumber.substring(7, 9));
        if (!isValidCountyCode(countyCode)) return false;

        // Check the control digit
        if (!isValidControlDigit(personalNumber)) return false;

        return true;
    }

    /**
     * Each of the first 12 digits is multiplied by its weight and summed, mod 11, with 10 mapped
     * to 1. Example: "1800101221144" sums to 136, 136 % 11 = 4, which matches the last digit 4.
     */
    private static boolean isValidControlDigit(String personalNumber) {
        int expectedControl = Integer.parseInt(personalNumber.substring(12));
        int[] control = new int[]{2, 7, 9, 1, 4, 6, 3, 5, 8, 2, 7, 9};

        int sum = 0;
        for (int i = 0; i < 12; ++i) {
            sum += Integer.parseInt(personalNumber.substring(i, i + 1)) * control[i];
        }

        int mod = sum % 11;
        if (mod == 10) mod = 1;

        return expectedControl == mod;
    }

    private static int getBirthCentury(char genderDigit) {
        switch (genderDigit) {
            case '1':
            case '2':
                return 19;
            case '3':
            case '4':
                return 18;
            case '5':
            case '6':
                return 20;
            default:
                return -1;
        }
    }

    private static boolean isValidCountyCode(int countyCode) {
        // There can be county codes in the range 1..52
        return countyCode >= 1 && countyCode <= 52;
    }
}
