/*
 * Process-wide pool of two daemon threads for fire-and-forget work, created on first use. When
 * both threads are busy, tasks wait in an unbounded queue. Idle threads end after 30 seconds. Each
 * task runs inside a wrapper that catches and prints any Throwable, so a failing task does not
 * kill its worker.
 */
package com.baidu.security.net;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务执行器（守护线程的小线程池）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class BackgroundExecutor {

    private static final int POOL_SIZE = 2;
    private static final long KEEP_ALIVE_SECONDS = 30L;

    private static volatile BackgroundExecutor instance;

    private final ThreadPoolExecutor executor;

    private BackgroundExecutor() {
        // Core and maximum sizes are equal and the queue has no limit, so the pool never grows
        // past two threads and extra tasks wait in line.
        executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new DaemonThreadFactory());
        // 空闲时释放线程
        executor.allowCoreThreadTimeOut(true);
    }

    public static BackgroundExecutor getInstance() {
        if (instance == null) {
            synchronized (BackgroundExecutor.class) {
                // Double-checked locking on the volatile field creates the single instance once,
                // even when several threads make the first call at the same time.
                if (instance == null) {
                    instance = new BackgroundExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * 在后台线程中执行任务，任务抛出的异常不会影响线程池
     */
    public void execute(final Runnable task) {
        if (task == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * 创建守护线程
     */
    @ModuleAnnotation("wxgz_safe_main_aar-release")
    private static final class DaemonThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "avp-background-" + count.getAndIncrement());
            // Daemon threads do not keep the JVM alive. Names count up (avp-background-1, -2, ...)
            // as threads are re-created after idling.
            thread.setDaemon(true);
            return thread;
        }
    }
}
