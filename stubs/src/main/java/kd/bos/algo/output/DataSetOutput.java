/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo.output;

import java.util.UUID;
import kd.bos.algo.RowMeta;

/** Target of DataSetX.output; after JobSession.commit its id is a cache id for Algo.getCacheDataSet. */
public class DataSetOutput {
    private final String id = UUID.randomUUID().toString();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
