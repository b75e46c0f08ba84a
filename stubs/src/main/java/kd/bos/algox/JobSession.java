/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algox;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.SqlDataSet;

/** A job: inputs become DataSetX, outputs are cached under their DataSetOutput id on commit. */
public class JobSession {
    final Map<String, DataSetX> outputs = new LinkedHashMap<>();

    /** The union of all inputs' rows. */
    public DataSetX fromInput(Input... inputs) {
        DataSet ds = null;
        for (Input in : inputs) {
            ds = ds == null ? in.toDataSet() : ds.union(in.toDataSet());
        }
        return new DataSetX(this, ds);
    }

    /** Runs the job: every registered output is materialised and cached under its output id. */
    public void commit(int timeout, TimeUnit unit) {
        for (Map.Entry<String, DataSetX> e : outputs.entrySet()) {
            ((SqlDataSet) e.getValue().dataSet).cacheAs(e.getKey());
        }
        outputs.clear();
    }

    public DataSet readDataSet(String outputId) {
        CachedDataSet cached = Algo.getCacheDataSet(outputId);
        return cached == null ? null : cached.toDataSet(Algo.create("JobSession"), false);
    }
}
