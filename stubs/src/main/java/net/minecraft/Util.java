// Stand-in for Minecraft 1.21.1's net.minecraft.Util: the background executor.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    /**
     * Unbounded, unlike Minecraft's pool sized by processor count.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {}

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }
}
