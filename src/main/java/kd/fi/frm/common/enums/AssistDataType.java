/*
 * Kind of a dimension source in a field mapping ("datatype" column): base data, whose key part
 * names the entity (e.g. bd_customer), or assistant data, whose key part is the assistant data
 * group id. Assist keys are written as "<datatype>.<entity or group id>".
 */
package kd.fi.frm.common.enums;

public enum AssistDataType {
    BASE_DATA("1"),
    ASSIST_DATA("2");

    private final String value;

    AssistDataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the stored data type (or the first part of an assist key) denotes base data. */
    public static boolean isBaseDataType(String dataType) {
        return BASE_DATA.value.equals(dataType);
    }

    /** Builds the assist key "<dataType>.<entityId>", split again by readers on the dot. */
    public static String makeAssistKey(String dataType, String entityId) {
        return dataType + "." + entityId;
    }
}
