package org.bratanex.smartscanner.mrz.parser.innovatrics;

/**
 * Columns start (inclusive) to end (exclusive) of one MRZ line, the line counted from 0.
 */
public class MrzRange {
    public final int column;
    public final int columnTo;
    public final int row;

    public MrzRange(int column, int columnTo, int row) {
        this.column = column;
        this.columnTo = columnTo;
        this.row = row;
    }

    @Override
    public String toString() {
        return "" + column + "-" + columnTo + "," + row;
    }
}
