/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/** Factory of named daemon-thread pools. */
public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger n = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        return new ThreadPool(Executors.newFixedThreadPool(Math.max(1, size), factory));
    }

    /** Runs the task once on a new named thread carrying the caller's request context. */
    public static void executeOnce(String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        Thread t = new Thread(() -> {
            try {
                ThreadPool.withContext(ctx, () -> {
                    task.run();
                    return null;
                });
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, name);
        t.start();
    }
}
