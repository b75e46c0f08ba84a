/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.context;

/** Request context of the current thread; the thread pools carry it over to worker threads. */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private long currUserId = Long.getLong("frm.userid", 1L);

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Installs ctx on the current thread (used by the pool stand-ins). */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
