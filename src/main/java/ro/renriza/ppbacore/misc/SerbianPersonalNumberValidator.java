/*
 * Checks a Serbian personal number: 13 digits, a real date from the first seven digits, then a
 * mod-11 control digit. The DateValidator is injected; the control digit is computed locally.
 */
package ro.renriza.ppbacore.misc;

/**
 * Serbian personal number: 13 digits, starting with the birth date as DDMMYYY
 * and ending with a mod-11 control digit.
 */
public class SerbianPersonalNumberValidator implements PersonalNumberValidator {
    private final DateValidator dateValidator;

    public SerbianPersonalNumberValidator(DateValidator dateValidator) {
        this.dateValidator = dateValidator;
    }

    @Override
    public boolean isValidPersonalNumber(String personalNumber) {
        if (personalNumber == null) return false;
        if (personalNumber.length() != 13) return false;
        if (!personalNumber.matches("\\d+")) return false;

        // Validate the date
        int day = Integer.parseInt(personalNumber.substring(0, 2));
        int month = Integer.parseInt(personalNumber.substring(2, 4));
        int year = getYear(personalNumber);
        if (!dateValidator.isDateValid(year, month, day)) return false;

        // Validate the control digit
        if (!isValidControlDigit(personalNumber)) return false;

        return true;
    }

    /**
     * Digits 4 to 6 are a three-digit year: below 500 means 2000s, otherwise 1000s. Example: "005"
     * becomes 2005, "990" becomes 1990.
     */
    private static int getYear(String personalNumber) {
        int year = Integer.parseInt(personalNumber.substring(4, 7));
        return (year + (year < 500 ? 2000 : 1000));
    }

    /**
     * Weighted sum of the first 12 digits, mod 11, then 11 minus the remainder. Remainder 0 stays
     * 0, and remainder 1 gives 10, which maps to 0. Example: "0101990710008" sums to 102, 102 % 11
     * = 3, and 11 - 3 = 8 matches the last digit.
     */
    private static boolean isValidControlDigit(String personalNumber) {
        int expectedControl = Integer.parseInt(personalNumber.substring(12));
        int[] control = new int[]{7, 6, 5, 4, 3, 2, 7, 6, 5, 4, 3, 2};

        int sum = 0;
        for (int i = 0; i < 12; ++i) {
            sum += Integer.parseInt(personalNumber.substring(i, i + 1)) * control[i];
        }

        int mod = sum % 11;
        if (mod != 0) mod = 11 - mod;
        if (mod >= 10) mod = 0;

        return expectedControl == mod;
    }
}
