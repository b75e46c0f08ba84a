/* Result kind a report plug-in declares: a list of Object[] rows, cached data set ids, or a DataSet. */
package kd.fi.frm.mservice.rpt.invoke;

public enum ResultTypeEnum {
    ARRAY, CACHED_DATASET, DATASET;

    public static ResultTypeEnum fromVal(String v) {
        for (ResultTypeEnum t : values()) {
            if (t.name().equalsIgnoreCase(v)) {
                return t;
            }
        }
        return DATASET;
    }
}
