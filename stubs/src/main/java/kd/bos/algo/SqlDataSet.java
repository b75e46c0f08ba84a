/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** A DataSet backed by an SQL query (with ? parameters) over the shared H2 connection. */
public class SqlDataSet implements DataSet {
    final String sql;
    final List<Object> params;

    public SqlDataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params == null ? new ArrayList<>() : new ArrayList<>(params);
    }
}
