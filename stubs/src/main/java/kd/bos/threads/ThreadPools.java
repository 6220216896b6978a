// Stand-in for the Kingdee Cosmic platform: creates thread pools; awaitIdle lets a host or test wait for their tasks.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThreadPools {
    private static final List<ThreadPool> POOLS = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ThreadPool p = new ThreadPool(name, size);
        POOLS.add(p);
        return p;
    }

    /** Waits until no pool has a queued or running task, at most timeoutMillis; true when idle. */
    public static synchronized boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (POOLS.stream().anyMatch(p -> p.pending.get() > 0)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            ThreadPools.class.wait(left);
        }
        return true;
    }
}
