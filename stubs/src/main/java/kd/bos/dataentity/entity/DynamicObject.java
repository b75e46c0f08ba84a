/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * Data entity as a map of property name (lower-case) to value.
 *
 * Storage note (stand-in storage, see also QueryServiceHelper): a row of table {@code <entity>} loads with
 * all its columns as properties; an entry entity {@code a} (table {@code <entity>_a}, linked by parentid)
 * loads as a DynamicObjectCollection under {@code a}. A reference property {@code p} holds the referenced id;
 * {@link #getDynamicObject} wraps it on demand into an object with {@code id} plus the denormalised copies
 * found in this row (column {@code p_x} becomes property {@code x}); referenced tables are not read.
 * Paths: get("p.id") gives the id, get("a.b") reads property "a.b", else "a_b", else navigates into a.
 * set("p_id", v) is stored as the reference property p when p is a column of the entity.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient MainEntityType type;

    public DynamicObject() {
    }

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** Raw property map (keys lower-case), for the storage stand-ins. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        String key = name.trim().toLowerCase();
        if (values.containsKey(key)) return values.get(key);
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot), rest = key.substring(dot + 1);
            Object v = values.get(head);
            if (v instanceof DynamicObject) return ((DynamicObject) v).get(rest);
            if ("id".equals(rest) && values.containsKey(head)) return v;
            String flat = key.replace('.', '_');
            if (values.containsKey(flat)) return values.get(flat);
            return v == null ? null : getDynamicObject(head).get(rest);
        }
        if (key.endsWith("_id") && values.containsKey(key.substring(0, key.length() - 3))) {
            Object v = values.get(key.substring(0, key.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = name.trim().toLowerCase();
        if (key.endsWith("_id") && type != null && !type.hasColumn(key) && type.hasColumn(key.substring(0, key.length() - 3))) {
            key = key.substring(0, key.length() - 3);
        }
        values.put(key, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The referenced object; a stored id is wrapped as described in the class comment. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) return (DynamicObject) v;
        String key = name.trim().toLowerCase().replace('.', '_');
        DynamicObject ref = new DynamicObject();
        ref.values.put("id", v);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().startsWith(key + "_")) ref.values.put(e.getKey().substring(key.length() + 1), e.getValue());
        }
        return ref;
    }

    /**
     * The entry rows; an absent entry starts as an empty collection of table {@code <entity>_<name>}. A stored
     * multi-select (comma-separated ids) reads as rows whose {@code fbasedataid} is each id; the stored text stays.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.trim().toLowerCase();
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) return (DynamicObjectCollection) v;
        DynamicObjectCollection c = new DynamicObjectCollection(type == null ? key : type.getName() + "_" + key, this);
        if (v instanceof String) {
            for (String id : ((String) v).split(",")) {
                if (!id.trim().isEmpty()) c.addNew().set("fbasedataid", Long.valueOf(id.trim()));
            }
            return c;
        }
        values.put(key, c);
        return c;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
