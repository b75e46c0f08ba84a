/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;

/**
 * Entity metadata derived from the stand-in database: entity key = table name, properties = columns,
 * display name = the table comment (COMMENT ON TABLE), else the key.
 */
public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name.toLowerCase();
    }

    public static MainEntityType of(String name) {
        return new MainEntityType(name);
    }

    public String getName() {
        return name;
    }

    public boolean hasColumn(String column) {
        return DB.columns(name).contains(column.toLowerCase());
    }

    public LocaleString getDisplayName() {
        List<Map<String, Object>> rows = DB.query("select remarks from information_schema.tables where lower(table_name)=?"
                + " and table_schema='public'", List.of(name));
        Object remark = rows.isEmpty() ? null : rows.get(0).get("remarks");
        return new LocaleString(remark == null || remark.toString().isEmpty() ? name : remark.toString());
    }

    /** A new empty data entity of this type. */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
