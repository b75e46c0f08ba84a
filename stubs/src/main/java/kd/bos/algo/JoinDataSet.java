/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Pending join of two SqlDataSets (sides aliased a and b); on() adds equality conditions, select() the columns. */
public class JoinDataSet {
    private final SqlDataSet left;
    private final SqlDataSet right;
    private final String type;
    private final List<String> on = new ArrayList<>();
    private String selectList;

    JoinDataSet(SqlDataSet left, SqlDataSet right, String type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add("a." + SqlDataSet.q(leftField) + " = b." + SqlDataSet.q(rightField));
        return this;
    }

    /** Fields of either side ("name", "name alias" or an expression); plain names are looked up left first. */
    public JoinDataSet select(String[] fields) {
        List<String> cols = new ArrayList<>();
        for (String f : fields) {
            String n = SqlDataSet.plainName(f);
            String side = n == null ? "" : left.getRowMeta().getFieldIndex(n) >= 0 ? "a."
                    : right.getRowMeta().getFieldIndex(n) >= 0 ? "b." : "";
            cols.add(SqlDataSet.qualify(side, f));
        }
        selectList = String.join(", ", cols);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        List<String> cols = new ArrayList<>();
        for (String f : leftFields) {
            cols.add(SqlDataSet.qualify("a.", f));
        }
        for (String f : rightFields) {
            cols.add(SqlDataSet.qualify("b.", f));
        }
        selectList = String.join(", ", cols);
        return this;
    }

    /** SQL of the join; H2 has no FULL JOIN, so it is a left join plus the unmatched right rows (marker algo_m_). */
    public DataSet finish() {
        List<Object> p = new ArrayList<>(left.params);
        p.addAll(right.params);
        String cond = on.isEmpty() ? "1 = 1" : String.join(" and ", on);
        String cols = selectList;
        if (cols == null) {
            List<String> all = new ArrayList<>();
            for (String n : left.getRowMeta().getFieldNames()) all.add("a." + SqlDataSet.q(n));
            for (String n : right.getRowMeta().getFieldNames()) all.add("b." + SqlDataSet.q(n));
            cols = String.join(", ", all);
        }
        if (!"full join".equals(type)) {
            return new SqlDataSet("select " + cols + " from (" + left.sql + ") a " + type + " (" + right.sql + ") b on " + cond, p);
        }
        String l = "(select t.*, 1 as algo_m_ from (" + left.sql + ") t) a ";
        String r = " (" + right.sql + ") b on " + cond;
        p.addAll(new ArrayList<>(p));
        return new SqlDataSet("select " + cols + " from " + l + "left join" + r + " union all select " + cols + " from " + l
                + "right join" + r + " where a.algo_m_ is null", p);
    }
}
