package com.peltavel.facemarkpro;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Runs the main looper while the app's background threads and AsyncTasks work, until a condition holds. */
public final class Wait {
    private Wait() {
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s plus the checks.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One more idle so callbacks posted by the last work run before the final check.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Whether a live thread runs code of type's inner classes, such as the worker threads that it starts,
     * or is one of this thread's group that has started and has not reached its own code yet
     */
    public static boolean running(Class<?> type) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // A thread with an empty stack or only Thread frames has not reached its own code yet.
            boolean starting = thread.getKey().getThreadGroup() == Thread.currentThread().getThreadGroup();
            for (StackTraceElement frame : thread.getValue()) {
                // Only nested classes match, not type itself.
                if (frame.getClassName().startsWith(type.getName() + "$")) return true;
                starting &= frame.getClassName().equals(Thread.class.getName());
            }
            if (starting) return true;
        }
        return false;
    }

    /** Sends the app's http:// requests to 127.0.0.1:port, and its https:// requests there through a StubServer tunnel */
    public static void proxyTo(int port) throws IOException {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        // The tunnel takes any free port, and these proxy settings last for the rest of the JVM.
        System.setProperty("https.proxyPort", Integer.toString(StubServer.tunnel(0, port).getLocalPort()));
    }
}
