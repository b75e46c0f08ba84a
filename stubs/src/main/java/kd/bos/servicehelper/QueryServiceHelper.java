/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * ORM queries over the stand-in database. Entity key = table; header alias t0. Path "a.x" whose table
 * {@code <entity>_a} exists is an entry entity: joined as e_a (left join on parentid = t0.id, one row per
 * entry) and x mapped inside it; other paths map "p.id" -> p, "a.b" -> a_b. Selected fields come back under
 * their alias, or the path as written (lower-case).
 */
public class QueryServiceHelper {
    private static final Pattern ITEM = Pattern.compile("(?is)^(.*?\\S)(?:\\s+as)?\\s+([A-Za-z_]\\w*)$");
    private static final Pattern PATH = Pattern.compile("^[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*$");
    private static final Pattern DOTTED = Pattern.compile("(?<![\\w.'\"])([A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)+)(?![\\w(])");

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Object> params = new ArrayList<>();
        String sql = buildSql(entityName, selectFields, filters, orderBys, params);
        if (top >= 0) sql += " limit " + top;
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> row : DB.query(sql, params)) {
            DynamicObject obj = new DynamicObject();
            obj.getValues().putAll(row);
            result.add(obj);
        }
        return result;
    }

    /** First matching row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Object> params = new ArrayList<>();
        return new SqlDataSet(buildSql(entityName, selectFields, filters, orderBys, params), params);
    }

    /** SELECT statement for an ORM query (see class comment); filter values are appended to params. */
    public static String buildSql(String entity, String selectFields, QFilter[] filters, String orderBy, List<Object> params) {
        String table = entity.trim().toLowerCase();
        Map<String, String> joins = new LinkedHashMap<>();
        StringBuilder sel = new StringBuilder();
        for (String item : splitTop(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields)) {
            String expr = item.trim(), label = expr;
            Matcher m = ITEM.matcher(expr);
            if (!PATH.matcher(expr).matches() && m.matches()) {
                expr = m.group(1).trim();
                label = m.group(2);
            }
            if (sel.length() > 0) sel.append(", ");
            sel.append(mapExpr(table, expr, joins)).append(" as \"").append(label.toLowerCase()).append('"');
        }
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) continue;
                where.append(where.length() == 0 ? " where " : " and ").append(f.toSql(params, p -> column(table, p, joins)));
            }
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : splitTop(orderBy)) {
                String[] parts = o.trim().split("\\s+", 2);
                order.append(order.length() == 0 ? " order by " : ", ").append(mapExpr(table, parts[0], joins));
                if (parts.length > 1) order.append(' ').append(parts[1]);
            }
        }
        StringBuilder from = new StringBuilder(" from ").append(table).append(" t0");
        for (Map.Entry<String, String> j : joins.entrySet()) {
            from.append(" left join ").append(j.getValue()).append(" e_").append(j.getKey())
                    .append(" on e_").append(j.getKey()).append(".parentid = t0.id");
        }
        return "select " + sel + from + where + order;
    }

    /** SQL column for a property path of the entity, registering entry joins. */
    static String column(String table, String path, Map<String, String> joins) {
        String p = path.trim().toLowerCase();
        int dot = p.indexOf('.');
        if (dot > 0) {
            String a = p.substring(0, dot), entry = table + "_" + a;
            // A path is treated as an entry entity here only when a table named after the entity
            // plus the path's first segment exists. The platform resolves paths from the entity's
            // metadata instead.
            if (joins.containsKey(a) || DB.tableExists(entry)) {
                joins.put(a, entry);
                return "e_" + a + "." + QFilter.defaultColumn(p.substring(dot + 1));
            }
        }
        return "t0." + QFilter.defaultColumn(p);
    }

    private static String mapExpr(String table, String expr, Map<String, String> joins) {
        if (PATH.matcher(expr).matches()) return column(table, expr, joins);
        Matcher m = DOTTED.matcher(expr);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(column(table, m.group(1), joins)));
        m.appendTail(sb);
        return sb.toString();
    }

    /** Splits on commas outside parentheses and quotes. */
    static List<String> splitTop(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quote = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') quote = !quote;
            else if (!quote && c == '(') depth++;
            else if (!quote && c == ')') depth--;
            else if (!quote && depth == 0 && c == ',') {
                out.add(text.substring(start, i));
                start = i + 1;
            }
        }
        out.add(text.substring(start));
        out.removeIf(s -> s.trim().isEmpty());
        return out;
    }
}
