/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** A DataSet materialised into its own H2 table and registered in Algo under a cache id. */
public class CachedDataSet {
    private final String cacheId;
    private final String table;
    private final RowMeta rowMeta;

    CachedDataSet(String cacheId, String table, RowMeta rowMeta) {
        this.cacheId = cacheId;
        this.table = table;
        this.rowMeta = rowMeta;
        Algo.CACHE.put(cacheId, this);
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        Object n = kd.bos.db.DB.query("select count(*) c from " + table, new ArrayList<>()).get(0).values().iterator().next();
        return ((Number) n).intValue();
    }

    /** Rows start..start+limit-1 in stored order. */
    public List<Row> getList(int start, int limit) {
        List<Object> p = new ArrayList<>();
        p.add(limit);
        p.add(start);
        List<Row> rows = new ArrayList<>();
        for (Row r : new SqlDataSet("select * from " + table + " limit ? offset ?", p)) {
            rows.add(r);
        }
        return rows;
    }

    public DataSet toDataSet(Algo algo, boolean closeOnFinish) {
        return new SqlDataSet("select * from " + table, null);
    }
}
