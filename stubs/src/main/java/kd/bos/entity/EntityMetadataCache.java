/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.entity;

/** Metadata lookup by entity key (see {@link MainEntityType}). */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return MainEntityType.of(entityName);
    }
}
