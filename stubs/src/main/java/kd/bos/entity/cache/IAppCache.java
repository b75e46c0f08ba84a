/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.entity.cache;

/** App cache. */
public interface IAppCache {
    void put(String key, Object value);
}
