/*
 * Validates a Spanish DNI by checking eight leading digits and then comparing the ninth character
 * with the letter picked from the table by the number mod 23.
 */
package ro.renriza.ppbacore.misc;

/**
 * Spanish national identity document ('Documento Nacional de Identidad')
 * Format: 8 digits + capitalized control letter
 */
public class SpanishPersonalNumberValidator implements PersonalNumberValidator {
    private static final char[] VALID_LETTERS = new char[]{
            'T', 'R', 'W', 'A', 'G', 'M', 'Y', 'F', 'P', 'D', 'X', 'B',
            'N', 'J', 'Z', 'S', 'Q', 'V', 'H', 'L', 'C', 'K', 'E'};

    @Override
    public boolean isValidPersonalNumber(String number) {
        if (number == null) return false;
        if (number.length() != 9) return false;
        // Eight digits fit in an int (at most 99999999), so the parse below cannot overflow.
        if (!number.substring(0, 8).matches("\\d+")) return false;

        // Validate the control letter
        char controlLetter = number.charAt(8);
        return isValidControlLetter(Integer.parseInt(number.substring(0, 8)), controlLetter);
    }

    private boolean isValidControlLetter(int number, char controlLetter) {
        // Example: 12345678 % 23 = 14, which selects 'Z', so "12345678Z" passes. The comparison is
        // case-sensitive, so a lowercase letter fails.
        int i = number % 23;
        return Character.toUpperCase(VALID_LETTERS[i]) == controlLetter;
    }
}
