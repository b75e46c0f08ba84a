/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Named pool backed by an ExecutorService; tasks run with the given request context; execute logs a task's exception. */
public class ThreadPool {
    private static final Log LOG = LogFactory.getLog(ThreadPool.class);
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task, RequestContext ctx) {
        executor.execute(() -> {
            try {
                withContext(ctx, () -> {
                    task.run();
                    return null;
                });
            } catch (Exception e) {
                LOG.error(e);
            }
        });
    }

    /** Runs the task with the caller's request context. */
    public void executeIncludeRequestContext(Runnable task) {
        execute(task, RequestContext.get());
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        return executor.submit(() -> withContext(ctx, task));
    }

    static <T> T withContext(RequestContext ctx, Callable<T> task) throws Exception {
        RequestContext.set(ctx);
        try {
            return task.call();
        } finally {
            RequestContext.set(null);
        }
    }
}
