/*
 * Contract for checking that a date is real and whether it has passed.
 */
package ro.renriza.ppbacore.misc;

public interface DateValidator {
    boolean isDateValid(int year, int month, int day);
    boolean isDateExpired(int year, int month, int day);
}
