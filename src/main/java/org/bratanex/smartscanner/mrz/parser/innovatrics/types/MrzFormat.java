package org.bratanex.smartscanner.mrz.parser.innovatrics.types;

import org.bratanex.smartscanner.mrz.parser.innovatrics.MrzRecord;
import org.bratanex.smartscanner.mrz.parser.innovatrics.records.MRP;
import org.bratanex.smartscanner.mrz.parser.innovatrics.records.MrtdTd1;
import org.bratanex.smartscanner.mrz.parser.innovatrics.records.MrtdTd2;
import org.bratanex.smartscanner.mrz.parser.innovatrics.records.countries.Haiti_ID;

/**
 * MRZ formats by their lines and line length. Detection tries them in this order, so a country's
 * own format comes before the general one of the same size.
 */
public enum MrzFormat {
    /**
     * 3 x 30 ID card issued by Haiti.
     */
    HAITI_ID(3, 30, Haiti_ID.class) {
        @Override
        boolean isFormatOf(String[] rows) {
            return super.isFormatOf(rows) && rows[0].startsWith("HTI", 2);
        }
    },
    /**
     * TD1: 3 x 30 ID card.
     */
    MRTD_TD1(3, 30, MrtdTd1.class),
    /**
     * TD2: 2 x 36 ID card.
     */
    MRTD_TD2(2, 36, MrtdTd2.class),
    /**
     * TD3: 2 x 44 passport.
     */
    PASSPORT(2, 44, MRP.class);

    public final int rows;
    public final int columns;
    public final Class<? extends MrzRecord> recordClass;

    MrzFormat(int rows, int columns, Class<? extends MrzRecord> recordClass) {
        this.rows = rows;
        this.columns = columns;
        this.recordClass = recordClass;
    }

    boolean isFormatOf(String[] rows) {
        if (rows.length != this.rows) return false;
        for (String row : rows) {
            if (row.length() != columns) return false;
        }
        return true;
    }

    /**
     * The format of an MRZ given as lines separated by '\n', or null when none fits.
     */
    public static MrzFormat get(String mrz) {
        String[] rows = mrz.trim().split("\n");
        for (MrzFormat format : values()) {
            if (format.isFormatOf(rows)) return format;
        }
        return null;
    }

    public MrzRecord newRecord() {
        try {
            return recordClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
