/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

/** Options for DataSet.cache; the stand-in keeps cached sets for the life of the process, so they are only stored. */
public class CacheHint {
    private int pageSize;
    private long timeoutMillis;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }
}
