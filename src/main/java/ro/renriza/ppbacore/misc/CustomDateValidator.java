/*
 * Checks calendar dates with plain rules: whether a year, month and day form a real Gregorian
 * date, and whether that date is before the current moment.
 */
package ro.renriza.ppbacore.misc;

import java.util.Calendar;

public class CustomDateValidator implements DateValidator {

    @Override
    public boolean isDateValid(int year, int month, int day) {
        // The range check on month runs first, so daysInMonth only ever sees months 1 to 12.
        return month >= 1 && month <= 12
                && day >= 1 && day <= daysInMonth(year, month);
    }

    @Override
    public boolean isDateExpired(int year, int month, int day) {
        // The Calendar keeps the current time of day and only the date fields change. Calendar is
        // lenient by default, so day 32 of January rolls over to 1 February; isDateValid is what
        // rejects such input.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so month 1 maps to January.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        return calendar.before(Calendar.getInstance());
    }

    private static int daysInMonth(int year, int month) {
        switch (month) {
            case 2:
                return isLeapYear(year) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * Example: 2000 is a leap year, 1900 is not, 2024 is.
     */
    private static boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }
}
