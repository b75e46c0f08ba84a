/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

/** List of data entities, e.g. query results or the rows of an entry entity (table {@code entity}). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final String entity;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /** Rows of table entity; parent is the owning row (not kept). */
    public DynamicObjectCollection(String entity, DynamicObject parent) {
        this.entity = entity;
    }

    /** Entity (table) name of the rows, null for plain query results. */
    public String getEntityName() {
        return entity;
    }

    /** Appends and returns a new empty row of this collection's entity. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entity == null ? null : MainEntityType.of(entity));
        add(row);
        return row;
    }
}
