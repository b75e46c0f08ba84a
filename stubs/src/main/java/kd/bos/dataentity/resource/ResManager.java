/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.dataentity.resource;

/** Resource texts: returns the given default text, formatted with the args when there are any. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }
}
