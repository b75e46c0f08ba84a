/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

/** A job-side DataSet; output() registers it to be stored when the session commits. */
public class DataSetX {
    private final JobSession session;
    final DataSet dataSet;

    DataSetX(JobSession session, DataSet dataSet) {
        this.session = session;
        this.dataSet = dataSet;
    }

    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    public void output(DataSetOutput output) {
        session.outputs.put(output.getId(), this);
    }
}
