package org.bratanex.smartscanner.mrz.parser.innovatrics.types;

import java.io.Serializable;
import java.util.Locale;

/**
 * A YYMMDD date as the MRZ holds it: the year has two digits and no century.
 */
public class MrzDate implements Serializable {
    private static final long serialVersionUID = 1L;
    public int year;
    public int month;
    public int day;

    public MrzDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Month 1..12 and a day that the month has; 29 February in any year divisible by 4, since
     * the century is unknown.
     */
    public boolean isDateValid() {
        if (year < 0 || year > 99 || month < 1 || month > 12 || day < 1) return false;
        int days;
        switch (month) {
            case 2:
                days = year % 4 == 0 ? 29 : 28;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                days = 30;
                break;
            default:
                days = 31;
        }
        return day <= days;
    }

    public String toMrz() {
        return String.format(Locale.ROOT, "%02d%02d%02d", year, month, day);
    }

    @Override
    public String toString() {
        return toMrz();
    }
}
