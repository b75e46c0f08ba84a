/*
 * Typed access to the module's switches and sizes (frm_* parameters) through SystemParamHelper.
 * An org id of 0 or null reads the global value. Booleans accept true/1; unset gives the default.
 */
package kd.fi.frm.common.util;

public class FaBillParamUtils {

    public static boolean getBooleanValue(Long orgId, String key) {
        return getBooleanValue(orgId, key, false);
    }

    public static boolean getBooleanValue(Long orgId, String key, boolean defaultValue) {
        String v = SystemParamHelper.getStringSysParam(key, orgId, null);
        if (v == null || v.trim().isEmpty()) {
            return defaultValue;
        }
        v = v.trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    /** The integer value, or null when unset or not a number (callers apply their own default). */
    public static Integer getIntegerValue(Long orgId, String key) {
        String v = SystemParamHelper.getStringSysParam(key, orgId, null);
        if (v == null || v.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
