/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

/** Options for DataSet.cache; the stand-in keeps cached sets for the life of the process, so they are ignored. */
public class CacheHint {
    public void setPageSize(int pageSize) {
    }

    public void setTimeout(long timeout, TimeUnit unit) {
    }
}
