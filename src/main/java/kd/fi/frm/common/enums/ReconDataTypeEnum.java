/*
 * Which summary rows an API caller wants kept ("dataType" request value): only DIFF ("1")
 * restricts the cached rows to plan details that do not reconcile; any other value keeps all.
 */
package kd.fi.frm.common.enums;

public enum ReconDataTypeEnum {
    DIFF("1");

    private final String value;

    ReconDataTypeEnum(String value) {
        this.value = value;
    }

    /** Finds the constant by code or by name (case-insensitive); null when none matches. */
    public static ReconDataTypeEnum getEnum(String value) {
        for (ReconDataTypeEnum e : values()) {
            if (e.value.equals(value) || e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }
}
