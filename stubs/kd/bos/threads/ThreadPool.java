// Stand-in for the host platform's API: a pool of real worker threads that the host can wait for.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {
    private static final Log log = LogFactory.getLog(ThreadPool.class);
    private final ExecutorService executor;
    private int pending;

    ThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public synchronized void execute(Runnable task) {
        pending++;
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("task failed: " + e);
            } finally {
                done();
            }
        });
    }

    private synchronized void done() {
        pending--;
        notifyAll();
    }

    /** Waits until every task handed to this pool has ended. */
    public synchronized void awaitIdle() throws InterruptedException {
        while (pending > 0) {
            wait();
        }
    }
}
