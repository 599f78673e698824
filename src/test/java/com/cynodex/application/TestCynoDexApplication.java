package com.cynodex.application;

import android.os.AsyncTask;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app under test: Robolectric uses this in place of CynoDexApplication (its "Test" name). The
 * AsyncTask pool outlives a test, so a screen's task still running when a test ends would finish in
 * the next test, on this test's torn-down screens. Robolectric ends every test with onTerminate: it
 * waits here (at most 10 s) until no pool thread runs an AsyncTask, then drops the results they
 * posted, as the test is over.
 */
public class TestCynoDexApplication extends CynoDexApplication {

    @Override
    public void onTerminate() {
        for (int i = 0; i < 500 && tasksRunning(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // the wait goes on
            }
        }
        try {
            Field results = AsyncTask.class.getDeclaredField("sHandler");
            results.setAccessible(true);
            if (results.get(null) != null) ((Handler) results.get(null)).removeCallbacksAndMessages(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onTerminate();
    }

    /** A pool thread in an AsyncTask's code (libraries' own jobs on that pool are not AsyncTasks). */
    private static boolean tasksRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!thread.getKey().getName().startsWith("AsyncTask #")) continue;
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith("android.os.AsyncTask$")) return true;
        }
        return false;
    }
}
