/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Loads full data entities (all columns plus entry collections, see DynamicObject). The "FromCache"
 * variants read the database directly; selectProperties only narrows in the real platform, here all
 * properties are loaded.
 */
public class BusinessDataServiceHelper {

    /** Matching entities keyed by primary key, in id order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        String table = entityName.toLowerCase();
        List<Object> params = new ArrayList<>();
        String sql = "select distinct x.id from (" + QueryServiceHelper.buildSql(table, "id", filters, null, params)
                + ") x order by x.id";
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Map<String, Object> r : DB.query(sql, params)) {
            DynamicObject obj = loadById(table, r.get("id"));
            if (obj != null) result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadById(entityName.toLowerCase(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadById(entityName.toLowerCase(), pk);
    }

    /** First matching entity, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> all = loadFromCache(entityName, filters);
        return all.isEmpty() ? null : all.values().iterator().next();
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    static DynamicObject loadById(String table, Object id) {
        if (id == null) return null;
        List<Map<String, Object>> rows = DB.query("select * from " + table + " where id = ?", List.of(id));
        return rows.isEmpty() ? null : toObject(table, rows.get(0));
    }

    private static DynamicObject toObject(String table, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(MainEntityType.of(table));
        // Row columns become properties exactly as stored, so a column that references base data
        // holds its raw id. The platform instead loads such a reference as a DynamicObject and
        // keeps the id under name_id.
        obj.getValues().putAll(row);
        for (String child : childTables(table)) {
            String name = child.substring(table.length() + 1);
            for (Map<String, Object> r : DB.query("select * from " + child + " where parentid = ? order by seq, id",
                    List.of(row.get("id")))) {
                obj.getDynamicObjectCollection(name).add(toObject(child, r));
            }
            obj.getDynamicObjectCollection(name);
        }
        return obj;
    }

    /** Entry tables directly under a table: {@code <table>_x} not nested under another entry table. */
    static List<String> childTables(String table) {
        List<String> all = new ArrayList<>();
        for (Map<String, Object> r : DB.query("select lower(table_name) t from information_schema.tables"
                + " where table_schema='public' and lower(table_name) like ? order by 1", List.of(table + "\\_%"))) {
            String t = String.valueOf(r.get("t"));
            if (t.startsWith(table + "_")) all.add(t);
        }
        List<String> direct = new ArrayList<>();
        for (String t : all) {
            boolean nested = false;
            for (String o : all) {
                if (!o.equals(t) && t.startsWith(o + "_")) nested = true;
            }
            if (!nested && DB.columns(t).contains("parentid")) direct.add(t);
        }
        return direct;
    }
}
