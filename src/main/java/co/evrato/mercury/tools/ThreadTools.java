package co.evrato.mercury.tools;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One shared background executor for the library's and the app's work off the UI thread.
 */
public class ThreadTools {
    private static final ScheduledExecutorService worker = Executors.newScheduledThreadPool(4);
    private static final Random random = new Random();

    public static ScheduledExecutorService getWorker() {
        return worker;
    }

    /**
     * Runs the runnable on the worker after a random delay of 0 to maxDelaySeconds seconds, so
     * that many devices reacting to the same moment don't all call a server at once.
     */
    public static void runWithRandomDelay(Runnable runnable, int maxDelaySeconds) {
        worker.schedule(runnable, random.nextInt(maxDelaySeconds * 1000 + 1), TimeUnit.MILLISECONDS);
    }
}
