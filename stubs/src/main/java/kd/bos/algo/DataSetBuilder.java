/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects Java rows; build() puts them into a fresh H2 table and returns a DataSet over it. */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    /** Appends a row by field name (case-insensitive); fields the row lacks stay null. */
    public DataSetBuilder append(Row row) {
        Object[] v = new Object[rowMeta.getFields().length];
        for (int i = 0; i < v.length; i++) {
            int j = row.meta().getFieldIndex(rowMeta.getFields()[i].getName());
            v[i] = j < 0 ? null : row.values()[j];
        }
        rows.add(v);
        return this;
    }

    public DataSet build() {
        return SqlDataSet.fromRows(rowMeta, rows);
    }
}
