/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pending GROUP BY over a SqlDataSet; aggregates are collected and finish() builds the SQL. A custom aggregate
 * (agg) is a null column in that SQL, filled afterwards by folding each group's source rows through its function.
 */
public class GroupbyDataSet {
    private final SqlDataSet source;
    private final String[] keys;
    private final List<String> aggs = new ArrayList<>();
    private final List<CustomAggFunction<Object>> functions = new ArrayList<>();
    private final List<String> functionFields = new ArrayList<>();
    private final List<Integer> functionColumns = new ArrayList<>();

    GroupbyDataSet(SqlDataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private GroupbyDataSet add(String aggExpr, String alias) {
        aggs.add(aggExpr + " as " + SqlDataSet.q(alias));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum(" + SqlDataSet.col(field) + ")", field);
    }

    public GroupbyDataSet groupConcat(String field) {
        return groupConcat(field, field, ",");
    }

    public GroupbyDataSet groupConcat(String field, String alias) {
        return groupConcat(field, alias, ",");
    }

    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        return add("listagg(cast(" + SqlDataSet.col(field) + " as varchar), '" + separator.replace("'", "''") + "')", alias);
    }

    @SuppressWarnings("unchecked")
    public GroupbyDataSet agg(CustomAggFunction<?> aggFunction, String field, String alias) {
        functions.add((CustomAggFunction<Object>) aggFunction);
        functionFields.add(SqlDataSet.col(field));
        functionColumns.add(keys.length + aggs.size());
        return add("cast(null as " + aggFunction.getResultType().sqlType + ")", alias);
    }

    public DataSet finish() {
        List<String> cols = new ArrayList<>();
        for (String k : keys) {
            cols.add(SqlDataSet.col(k));
        }
        String group = cols.isEmpty() ? "" : " group by " + String.join(", ", cols);
        List<String> folded = new ArrayList<>(cols);
        folded.addAll(functionFields);
        cols.addAll(aggs);
        SqlDataSet grouped = new SqlDataSet("select " + String.join(", ", cols) + " from (" + source.sql + ") t" + group, source.params);
        if (functions.isEmpty()) {
            return grouped;
        }
        Map<List<Object>, Object[]> accs = new HashMap<>();
        for (Row r : new SqlDataSet("select " + String.join(", ", folded) + " from (" + source.sql + ") t", source.params)) {
            Object[] acc = accumulators(accs, r.values());
            for (int i = 0; i < functions.size(); i++) {
                acc[i] = functions.get(i).add(acc[i], r.values()[keys.length + i]);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row r : grouped) {
            Object[] acc = accumulators(accs, r.values());
            for (int i = 0; i < functions.size(); i++) {
                r.values()[functionColumns.get(i)] = functions.get(i).result(acc[i]);
            }
            rows.add(r.values());
        }
        return SqlDataSet.fromRows(grouped.getRowMeta(), rows);
    }

    /** The accumulators of the group whose key values lead the row, fresh ones for a new group. */
    private Object[] accumulators(Map<List<Object>, Object[]> accs, Object[] row) {
        return accs.computeIfAbsent(Arrays.asList(Arrays.copyOf(row, keys.length)), k -> {
            Object[] acc = new Object[functions.size()];
            for (int i = 0; i < acc.length; i++) {
                acc[i] = functions.get(i).newAggregator();
            }
            return acc;
        });
    }
}
