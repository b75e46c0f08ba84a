/* Stand-in for the host platform: only the members this module calls. */
package kd.fi.bd.util;

public class FlexUtils {
}
