/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.db.DB;

/**
 * A DataSet backed by an SQL query (with ? parameters) over the shared H2 connection. Every operation returns a
 * new SqlDataSet whose SQL wraps this one as subquery "t", so the module's expressions are evaluated by H2
 * (Java long literals like 0L are rewritten to 0). Java-side operations (map, filter(FilterFunction), builders)
 * put their rows into a fresh table algo_tmp_N. Iteration runs the query once and reads all rows.
 */
public class SqlDataSet implements DataSet {
    private static final AtomicLong TMP_TABLE_SEQ = new AtomicLong();
    private static final Pattern LONG_LIT = Pattern.compile("(?<![\\w.])(\\d+)[lL]\\b");
    private static final Pattern DQ_TEXT = Pattern.compile("\"([^\"]*)\"");
    private static final Pattern CONCAT = Pattern.compile("(?i)\\bconcat\\(");
    private static final Pattern NAME_ALIAS = Pattern.compile("\\s*([A-Za-z_]\\w*)(\\s+(?:as\\s+)?[A-Za-z_]\\w*)?\\s*");
    private static final Pattern DOTTED = Pattern.compile("\\s*([A-Za-z_]\\w*(?:\\.\\w+)+)(\\s+(?:as\\s+)?[A-Za-z_]\\w*)?\\s*");
    final String sql;
    final List<Object> params;
    private RowMeta meta;
    private Iterator<Row> rows;

    public SqlDataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params == null ? new ArrayList<>() : new ArrayList<>(params);
    }

    // ---------- helpers ----------

    /**
     * Rewrites the platform's Java-flavoured expression syntax to H2 SQL (0L -> 0, == -> =, "a" -> 'a',
     * concat of one argument), outside quotes.
     */
    static String fix(String expr) {
        String[] parts = expr.split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = DQ_TEXT.matcher(parts[i]).replaceAll("'$1'");
        }
        parts = String.join("'", parts).split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = LONG_LIT.matcher(parts[i].replace("==", "=")).replaceAll("$1");
            parts[i] = CONCAT.matcher(parts[i]).replaceAll("concat('', ");
        }
        return String.join("'", parts);
    }

    /** A field reference "a.b" (a storage label with a dot, optionally followed by an alias) quoted; else fix(f). */
    static String col(String f) {
        Matcher m = DOTTED.matcher(f);
        return m.matches() ? q(m.group(1)) + (m.group(2) == null ? "" : m.group(2)) : fix(f);
    }

    static String q(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    static SqlDataSet of(DataSet ds) {
        return (SqlDataSet) ds;
    }

    private SqlDataSet wrap(String selectList, String tail) {
        return new SqlDataSet("select " + selectList + " from (" + sql + ") t" + tail, params);
    }

    /** "name" or "name alias" qualified with the subquery alias (a./b.); other expressions unchanged. */
    static String qualify(String prefix, String f) {
        Matcher m = NAME_ALIAS.matcher(f);
        if (m.matches()) {
            return prefix + m.group(1) + (m.group(2) == null ? "" : m.group(2));
        }
        String c = col(f);
        return c.startsWith("\"") ? prefix + c : c;
    }

    /** The name of a plain field reference, or null for an expression. */
    static String plainName(String f) {
        Matcher m = NAME_ALIAS.matcher(f);
        return m.matches() ? m.group(1) : null;
    }

    /** Creates a fresh table with the RowMeta's columns, inserts the rows and returns a DataSet over it. */
    static SqlDataSet fromRows(RowMeta meta, List<Object[]> rows) {
        return new SqlDataSet("select * from " + createTable(meta, rows), null);
    }

    static String createTable(RowMeta meta, Iterable<Object[]> rows) {
        String table = "algo_tmp_" + TMP_TABLE_SEQ.incrementAndGet();
        StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (");
        StringBuilder ins = new StringBuilder("insert into ").append(table).append(" values (");
        Field[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            ddl.append(i == 0 ? "" : ", ").append(q(fields[i].getName())).append(' ').append(fields[i].getDataType().sqlType);
            ins.append(i == 0 ? "?" : ", ?");
        }
        Connection c = DB.getConnection();
        try {
            try (java.sql.Statement st = c.createStatement()) {
                st.execute(ddl.append(')').toString());
            }
            try (PreparedStatement ps = c.prepareStatement(ins.append(')').toString())) {
                for (Object[] r : rows) {
                    for (int i = 0; i < fields.length; i++) {
                        ps.setObject(i + 1, i < r.length ? r[i] : null);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + ddl + "]", e);
        }
        return table;
    }

    private List<Row> load() {
        List<Row> list = new ArrayList<>();
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                RowMeta m = getRowMeta();
                int n = m.getFields().length;
                while (rs.next()) {
                    Object[] v = new Object[n];
                    for (int i = 0; i < n; i++) {
                        v[i] = rs.getObject(i + 1);
                        if (v[i] instanceof java.sql.Clob) v[i] = rs.getString(i + 1);
                        if (v[i] instanceof java.math.BigDecimal && ((java.math.BigDecimal) v[i]).scale() < 0) {
                            v[i] = ((java.math.BigDecimal) v[i]).setScale(0);
                        }
                        if (v[i] instanceof java.sql.Timestamp) v[i] = new java.util.Date(((java.sql.Timestamp) v[i]).getTime());
                    }
                    list.add(new Row(m, v));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        return list;
    }

    private List<Object[]> values() {
        List<Object[]> list = new ArrayList<>();
        for (Row r : copy()) {
            list.add(r.values());
        }
        return list;
    }

    // ---------- DataSet ----------

    @Override
    public RowMeta getRowMeta() {
        if (meta == null) {
            try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
                ResultSetMetaData md = ps.getMetaData();
                Field[] f = new Field[md.getColumnCount()];
                for (int i = 0; i < f.length; i++) {
                    f[i] = new Field(md.getColumnLabel(i + 1), DataType.ofJdbc(md.getColumnType(i + 1)));
                }
                meta = new RowMeta(f);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        if (rows == null) {
            rows = load().iterator();
        }
        return rows.hasNext();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.next();
    }

    @Override
    public void close() {
        rows = null;
    }

    @Override
    public DataSet copy() {
        return new SqlDataSet(sql, params);
    }

    @Override
    public DataSet select(String... fields) {
        List<String> list = new ArrayList<>();
        for (String f : fields) {
            list.add(col(f));
        }
        return wrap(String.join(", ", list), "");
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        StringBuilder s = new StringBuilder("t.*");
        for (int i = 0; i < exprs.length; i++) {
            s.append(", (").append(fix(exprs[i])).append(") as ").append(q(aliases[i]));
        }
        return wrap(s.toString(), "");
    }

    /** Adds string columns holding null. */
    @Override
    public DataSet addNullField(String... fields) {
        StringBuilder s = new StringBuilder("t.*");
        for (String f : fields) {
            s.append(", cast(null as varchar) as ").append(q(f));
        }
        return wrap(s.toString(), "");
    }

    @Override
    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    /**
     * Replaces the values of existing columns by expressions over the current row, keeping column order.
     * The rows are materialised first: H2 inlines nested subqueries, so chained updates would otherwise
     * repeat each inner expression and grow without bound.
     */
    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        SqlDataSet src = fromRows(getRowMeta(), values());
        List<String> list = new ArrayList<>();
        for (Field f : getRowMeta().getFields()) {
            String col = "t." + q(f.getName());
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].equalsIgnoreCase(f.getName())) {
                    col = "(" + fix(exprs[i]) + ") as " + q(f.getName());
                }
            }
            list.add(col);
        }
        return src.wrap(String.join(", ", list), "");
    }

    @Override
    public DataSet filter(String condition) {
        return wrap("t.*", " where " + fix(condition));
    }

    @Override
    public DataSet filter(FilterFunction func) {
        List<Object[]> kept = new ArrayList<>();
        for (Row r : copy()) {
            if (func.test(r)) {
                kept.add(r.values());
            }
        }
        return fromRows(getRowMeta(), kept);
    }

    @Override
    public DataSet map(MapFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (Row r : copy()) {
            out.add(func.map(r));
        }
        return fromRows(func.getResultRowMeta(), out);
    }

    /** One set per condition (rows matching it) and, if includeOther, a last set with the rows matching none. */
    @Override
    public DataSet[] splitByFilter(String[] conditions, boolean includeOther) {
        DataSet[] result = new DataSet[conditions.length + (includeOther ? 1 : 0)];
        List<String> any = new ArrayList<>();
        for (int i = 0; i < conditions.length; i++) {
            result[i] = filter(conditions[i]);
            any.add("coalesce((" + fix(conditions[i]) + "), false)");
        }
        if (includeOther) {
            result[conditions.length] = wrap("t.*", " where not (" + String.join(" or ", any) + ")");
        }
        return result;
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<String> list = new ArrayList<>();
        for (String f : fields) {
            list.add(fix(f));
        }
        return wrap("t.*", " order by " + String.join(", ", list));
    }

    /** UNION ALL by column position; names come from this set. */
    @Override
    public DataSet union(DataSet other) {
        List<Object> p = new ArrayList<>(params);
        p.addAll(of(other).params);
        return new SqlDataSet("select * from (" + sql + ") u1 union all select * from (" + of(other).sql + ") u2", p);
    }

    /**
     * Runs the platform's FROM-less query form over this set, e.g. "select status where status = 0 limit 1":
     * "from (this) t" is inserted before the first where/group by/order by/limit (or appended).
     */
    @Override
    public DataSet executeSql(String query) {
        Matcher m = Pattern.compile("(?i)\\s(where|group\\s+by|order\\s+by|limit|having)\\s").matcher(query);
        int at = m.find() ? m.start() : query.length();
        String from = " from (" + sql + ") t";
        return new SqlDataSet(fix(query.substring(0, at)) + from + fix(query.substring(at)), params);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, of(right), "inner join");
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, of(right), "left join");
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, of(right), "full join");
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return cacheAs(UUID.randomUUID().toString());
    }

    /** Materialises the rows into a table registered in Algo under the id. */
    public CachedDataSet cacheAs(String cacheId) {
        return new CachedDataSet(cacheId, createTable(getRowMeta(), values()), getRowMeta());
    }
}
