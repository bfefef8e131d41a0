package org.bratanex.smartscanner.mrz.parser.innovatrics.records;

import org.bratanex.smartscanner.mrz.parser.innovatrics.types.MrzFormat;

/**
 * TD3, machine readable passport: two lines of 44 characters; the optional data holds the
 * personal number and its check digit.
 */
public class MRP extends MrtdTd2 {
    private static final long serialVersionUID = 1L;

    public MRP() {
        super(MrzFormat.PASSPORT);
    }
}
