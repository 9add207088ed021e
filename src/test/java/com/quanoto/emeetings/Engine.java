package com.quanoto.emeetings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Calls the app's helpers as the native engine does, from a thread of its own, while the test
 * idles the main looper; reads what reached the engine's stand-in from its log lines.
 */
final class Engine {
    static <T> Future<T> call(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "engine").start();
        return task;
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits for the call, then runs what it posted to the UI thread. */
    static <T> T await(Future<T> result) throws Exception {
        idleUntil(result::isDone);
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    static <T> T run(Callable<T> call) throws Exception {
        return await(call(call));
    }

    static List<String> calls() {
        return ShadowLog.getLogsForTag("vwGeneric").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    static boolean logged(int level, String msg) {
        return ShadowLog.getLogsForTag("SimpleAppender").stream().anyMatch(l -> l.type == level && l.msg.equals(msg));
    }
}
