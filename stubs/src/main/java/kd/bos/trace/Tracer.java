/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/** Per-thread trace span: records tags; its cost is the milliseconds since the span started. */
public class Tracer {
    private static final ThreadLocal<Span> CURRENT = ThreadLocal.withInitial(Span::new);

    /** Starts a new span on the current thread; the host calls it as a request (a service call, a message) comes in. */
    public static void startSpan() {
        CURRENT.set(new Span());
    }

    public static Span getCurrentSpan() {
        return CURRENT.get();
    }

    public static void addTag(String key, String value, boolean inherit) {
        CURRENT.get().tags.put(key, value);
    }

    /** Trace span of the current thread. */
    public static class Span {
        private final long start = System.currentTimeMillis();
        final Map<String, String> tags = new LinkedHashMap<>();

        public long getCost() {
            return System.currentTimeMillis() - start;
        }
    }
}
