/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.Iterator;

/**
 * A lazily evaluated set of rows (implemented by SqlDataSet: SQL over the shared H2 connection). Iterating it
 * (for-each, hasNext/next) consumes it once; copy() gives a fresh one. Expressions are evaluated by H2.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet select(String... fields);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String... fields);

    DataSet updateField(String field, String expr);

    DataSet updateFields(String[] fields, String[] exprs);

    DataSet filter(String condition);

    DataSet filter(FilterFunction func);

    DataSet map(MapFunction func);

    DataSet[] splitByFilter(String[] conditions, boolean includeOther);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet executeSql(String sql);

    DataSet copy();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet fullJoin(DataSet right);

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
