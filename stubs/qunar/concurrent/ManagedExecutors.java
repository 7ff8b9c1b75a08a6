// Stand-in for the maker's concurrency library (qunar.concurrent.ManagedExecutors): daemon pools.
package qunar.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ManagedExecutors {
    private ManagedExecutors() {
    }

    public static ExecutorService newSingleThreadExecutor() {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory("managed-single", true));
    }

    public static ExecutorService newCachedThreadPool(String name) {
        return Executors.newCachedThreadPool(new NamedThreadFactory(name, true));
    }
}
