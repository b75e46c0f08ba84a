/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entry point of the DataSet engine: builders, cached sets (id -> H2 table) and contexts. */
public class Algo {
    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The cached set stored under the id by DataSet.cache / a committed DataSetOutput; null if unknown. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return cacheId == null ? null : CACHE.get(cacheId);
    }
}
