/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

/** Row-by-row transformation for DataSet.map: returns the new row values in getResultRowMeta() order. */
public abstract class MapFunction implements java.io.Serializable {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
