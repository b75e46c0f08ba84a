/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.util;

/** Configuration values read from System properties, with the caller's default. */
public class ConfigurationUtil {
    public static boolean getBoolean(String key, boolean defaultValue) {
        String v = System.getProperty(key);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static int getInteger(String key, int defaultValue) {
        String v = System.getProperty(key);
        try {
            return v == null ? defaultValue : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
