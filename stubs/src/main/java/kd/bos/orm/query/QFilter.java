/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * ORM filter condition "property operator value", combinable with and/or, each in the order given. Rendered to a SQL WHERE
 * fragment by {@link #toSql(List, Function)}: values become ? parameters, property paths go through the
 * caller's path-to-column mapper (default mapping: "p.id" -> p, "a.b" -> a_b).
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>(); // {"and"|"or", QFilter}

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public Object getValue() {
        return value;
    }

    /** Text form (java serialization, Base64) that {@link #fromSerializedString} reads back. */
    public String toSerializedString() {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(this);
            out.flush();
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** WHERE fragment with the default path mapping (no entry-entity joins). */
    public String toSql(List<Object> params) {
        return toSql(params, QFilter::defaultColumn);
    }

    /** WHERE fragment; {@code column} maps a property path to a SQL column expression. */
    public String toSql(List<Object> params, Function<String, String> column) {
        String sql = "(" + own(params, column) + ")";
        for (Object[] n : nests) {
            sql = "(" + sql + " " + n[0] + " " + ((QFilter) n[1]).toSql(params, column) + ")";
        }
        return sql;
    }

    private String own(List<Object> params, Function<String, String> column) {
        String col = column.apply(property);
        switch (cp) {
            case "is null":
                return col + " is null";
            case "is not null":
                return col + " is not null";
            case "in":
            case "not in": {
                List<Object> vals = values(value);
                if (vals.isEmpty()) return "in".equals(cp) ? "1=0" : "1=1";
                StringBuilder sb = new StringBuilder(col).append(' ').append(cp).append(" (");
                for (int i = 0; i < vals.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(vals.get(i));
                }
                return sb.append(')').toString();
            }
            default:
                if (value == null) return col + ("=".equals(cp) ? " is null" : " is not null");
                params.add(value instanceof Enum ? value.toString() : value);
                return col + " " + ("<>".equals(cp) ? "!=" : cp) + " ?";
        }
    }

    private static List<Object> values(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) out.add(Array.get(v, i));
        } else if (v != null) {
            out.add(v);
        }
        return out;
    }

    /** "p.id" -> p, "a.b" -> a_b, "p" -> p. */
    public static String defaultColumn(String path) {
        String p = path.trim();
        if (p.endsWith(".id")) p = p.substring(0, p.length() - 3);
        return p.replace('.', '_');
    }

    @Override
    public String toString() {
        List<Object> ps = new ArrayList<>();
        return toSql(ps) + " " + ps;
    }
}
