/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/** Extension-point proxy: the plugins are the implementations of the interface registered with
 * java.util.ServiceLoader (META-INF/services); with none registered the calls do nothing. */
public class PluginProxy<T> {
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** defaultPlugin (may be null) is used only when no implementation is registered; filter is ignored. */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> found = new ArrayList<>();
        for (T p : ServiceLoader.load(type, Thread.currentThread().getContextClassLoader())) {
            found.add(p);
        }
        if (found.isEmpty() && defaultPlugin != null) {
            found.add(defaultPlugin);
        }
        return new PluginProxy<>(Collections.unmodifiableList(found));
    }

    /** Calls fn for each plugin and returns the results in order (empty when there is none). */
    public <R> List<R> callReplace(Function<T, R> fn) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(fn.apply(p));
        }
        return results;
    }
}
