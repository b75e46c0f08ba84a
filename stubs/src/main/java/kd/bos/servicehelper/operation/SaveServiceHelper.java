/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

/**
 * Saves data entities to their tables (entity key = table): insert when the id is absent from the table,
 * else update; ids that are null/0 come from DB.genLongId. Properties that are not columns are skipped
 * ("p_id" goes to column p; a referenced DynamicObject stores its id). Entry collections replace the
 * entry table's rows of the header (parentid, seq set).
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            if (obj.getDataEntityType() == null) throw new IllegalArgumentException("entity type unknown: " + obj);
            saveOne(obj, obj.getDataEntityType().getName(), null, 0);
        }
        return dataEntities;
    }

    private static void saveOne(DynamicObject obj, String table, Object parentId, int seq) {
        // The columns come from the live table rather than from entity metadata, unlike the
        // platform, whose ORM maps properties to fields by metadata.
        List<String> cols = DB.columns(table);
        Map<String, Object> values = obj.getValues();
        Object id = values.get("id");
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            id = DB.genLongId(table);
            values.put("id", id);
        }
        if (parentId != null) {
            values.put("parentid", parentId);
            if (!(values.get("seq") instanceof Number) || ((Number) values.get("seq")).intValue() == 0) values.put("seq", seq);
        }
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection || "id".equals(e.getKey())) continue;
            String col = e.getKey();
            if (!cols.contains(col)) {
                col = col.endsWith("_id") && cols.contains(col.substring(0, col.length() - 3)) ? col.substring(0, col.length() - 3) : null;
            }
            if (col == null || names.contains(col)) continue;
            Object v = e.getValue();
            names.add(col);
            params.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        boolean exists = !DB.query("select id from " + table + " where id = ?", List.of(id)).isEmpty();
        StringBuilder sql = new StringBuilder();
        if (exists) {
            if (!names.isEmpty()) {
                sql.append("update ").append(table).append(" set ");
                for (int i = 0; i < names.size(); i++) sql.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ?");
                sql.append(" where id = ?");
                params.add(id);
                DB.execute(sql.toString(), params);
            }
        } else {
            names.add(0, "id");
            params.add(0, id);
            sql.append("insert into ").append(table).append(" (").append(String.join(", ", names)).append(") values (");
            for (int i = 0; i < names.size(); i++) sql.append(i == 0 ? "?" : ", ?");
            DB.execute(sql.append(')').toString(), params);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) continue;
            DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
            String child = rows.getEntityName() != null ? rows.getEntityName() : table + "_" + e.getKey();
            if (!DB.tableExists(child)) continue;
            DB.execute("delete from " + child + " where parentid = ?", List.of(id));
            int s = 1;
            for (DynamicObject row : rows) saveOne(row, child, id, s++);
        }
    }
}
