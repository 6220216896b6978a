// Stand-in for the Kingdee Cosmic platform: a small fixed thread pool (the request context is process-wide here).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;
    final AtomicInteger pending = new AtomicInteger();

    ThreadPool(String name, int size) {
        AtomicInteger n = new AtomicInteger();
        executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public void execute(Runnable task, RequestContext ctx) {
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                synchronized (ThreadPools.class) {
                    pending.decrementAndGet();
                    ThreadPools.class.notifyAll();
                }
            }
        });
    }
}
