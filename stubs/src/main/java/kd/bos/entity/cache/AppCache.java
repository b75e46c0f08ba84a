/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-process cache per app: one map per app name. */
public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, a -> {
            Map<String, Object> map = new ConcurrentHashMap<>();
            return (k, v) -> {
                if (v == null) {
                    map.remove(k);
                } else {
                    map.put(k, v);
                }
            };
        });
    }
}
