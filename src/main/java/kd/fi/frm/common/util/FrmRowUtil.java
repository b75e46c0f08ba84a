/*
 * Null-safe typed reads from DataSet rows: a missing field, a null or a non-numeric value gives
 * the caller's default.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;

import kd.bos.algo.Row;

public class FrmRowUtil {

    private static Object value(Row row, String field) {
        if (row == null || field == null) {
            return null;
        }
        // Any runtime exception from the row, such as asking for a field the row lacks, is treated
        // the same as a null value.
        try {
            return row.get(field);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static BigDecimal getBigDecimal(Row row, String field, BigDecimal defaultValue) {
        Object v = value(row, field);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // Other number types are converted through their decimal text, so a Double 0.1 becomes
        // exactly 0.1 rather than the longer binary value.
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        // Remaining values are parsed from their trimmed text: " 12.50 " gives 12.50, and "abc"
        // gives the default.
        if (v != null) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int getIntVal(Row row, String field, int defaultValue) {
        BigDecimal v = getBigDecimal(row, field, null);
        // The fraction is dropped, so 12.9 gives 12; a null from getBigDecimal means the value was
        // missing or unreadable.
        return v == null ? defaultValue : v.intValue();
    }

    public static long getLongVal(Row row, String field, long defaultValue) {
        BigDecimal v = getBigDecimal(row, field, null);
        return v == null ? defaultValue : v.longValue();
    }
}
