/*
 * Records an uncaught exception to a file before the normal crash handling runs. It chains to
 * whichever handler was the default when the object was built, so the normal crash behaviour still
 * follows.
 */
package com.fenlanex.udp;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception's stack trace to crash.log in the files directory, then hands the
 * exception to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        // Captured at construction, so the handler in place at that moment still runs after the
        // log is written.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // FileWriter overwrites the file, so crash.log holds only the latest crash.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log")))) {
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            // nothing more can be done while crashing
        }
        // With no earlier handler, nothing else runs after the log is written.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
