/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** Creates a Row from values in RowMeta order. */
public class RowFactory {
    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new Row(rowMeta, values);
    }
}
