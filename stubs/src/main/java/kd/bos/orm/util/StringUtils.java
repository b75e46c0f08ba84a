/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.orm.util;

/** Null-safe string checks. */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
