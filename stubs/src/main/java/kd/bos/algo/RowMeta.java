/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Ordered field list of a DataSet; name lookups are case-insensitive. */
public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        Field[] f = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            f[i] = new Field(names[i], types[i]);
        }
        return f;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** Index of a field (case-insensitive), -1 when absent. */
    public int getFieldIndex(String name) {
        Integer i = index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }
}
