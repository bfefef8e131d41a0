/*
 * Registry that maps country codes to PersonalNumberValidator instances, with case-insensitive
 * lookup.
 */
package ro.renriza.ppbacore.misc;

import java.util.HashMap;

public class PersonalNumberValidators {
    private final HashMap<String, PersonalNumberValidator> validators = new HashMap<>();

    /**
     * Returns null when no validator is registered. A null countryCode throws
     * NullPointerException.
     */
    public PersonalNumberValidator getValidator(String countryCode) {
        if (!validators.containsKey(countryCode.toUpperCase())) return null;
        return validators.get(countryCode.toUpperCase());
    }

    /**
     * Keys are upper-cased, so "ro" and "RO" share one entry; adding again replaces the earlier
     * validator.
     */
    public void addValidatorForState(String countryCode, PersonalNumberValidator validator) {
        validators.put(countryCode.toUpperCase(), validator);
    }
}
