/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

/** Java-side row predicate for DataSet.filter. */
public abstract class FilterFunction implements java.io.Serializable {
    public abstract boolean test(Row row);
}
