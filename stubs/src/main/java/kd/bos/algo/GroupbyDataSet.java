/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Pending GROUP BY over a SqlDataSet; aggregates are collected and finish() builds the SQL. */
public class GroupbyDataSet {
    private final SqlDataSet source;
    private final String[] keys;
    private final List<String> aggs = new ArrayList<>();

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

    /** Custom aggregate; the module's only one (DistinctConcatAggFunction) joins the distinct values with ','. */
    public GroupbyDataSet agg(Object aggFunction, String field, String alias) {
        return add("listagg(distinct cast(" + SqlDataSet.col(field) + " as varchar), ',')", alias);
    }

    public DataSet finish() {
        List<String> cols = new ArrayList<>();
        for (String k : keys) {
            cols.add(SqlDataSet.col(k));
        }
        String group = cols.isEmpty() ? "" : " group by " + String.join(", ", cols);
        cols.addAll(aggs);
        return new SqlDataSet("select " + String.join(", ", cols) + " from (" + source.sql + ") t" + group, source.params);
    }
}
