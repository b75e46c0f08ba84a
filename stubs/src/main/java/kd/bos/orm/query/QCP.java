/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.orm.query;

/** Comparison operators accepted by {@link QFilter}; the values are the operator texts QFilter understands. */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String less_than = "<";
}
