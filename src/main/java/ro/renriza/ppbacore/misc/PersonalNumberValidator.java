/*
 * Contract for checking a national personal number string.
 */
package ro.renriza.ppbacore.misc;

public interface PersonalNumberValidator {
    boolean isValidPersonalNumber(String pin);
}
