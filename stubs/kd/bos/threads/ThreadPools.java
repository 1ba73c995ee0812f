// Stand-in for the host platform's API: creates thread pools and lets the host wait for all of them.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadPools {
    private static final List<ThreadPool> POOLS = new CopyOnWriteArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ThreadPool pool = new ThreadPool(name, size);
        POOLS.add(pool);
        return pool;
    }

    public static void awaitAll() throws InterruptedException {
        for (ThreadPool pool : POOLS) {
            pool.awaitIdle();
        }
    }
}
