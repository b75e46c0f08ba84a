/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/** Shared finance thread service: one fixed pool per task type. */
public class ThreadService {
    private static final Map<TaskType, ThreadPool> POOLS = new ConcurrentHashMap<>();

    private static ThreadPool pool(TaskType type) {
        return POOLS.computeIfAbsent(type, t -> ThreadPools.newFixedThreadPool("fi-" + t.name().toLowerCase(),
                Integer.getInteger("fi.thread.poolsize", 4)));
    }

    public static void execute(Runnable task, TaskType type) {
        pool(type).executeIncludeRequestContext(task);
    }

    public static void execute(Runnable task, TaskType type, RequestContext ctx) {
        pool(type).execute(task, ctx);
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext ctx) {
        return pool(type).submit(task, ctx);
    }
}
