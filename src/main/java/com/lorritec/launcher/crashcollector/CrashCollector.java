package com.lorritec.launcher.crashcollector;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to files/crash/ before the default handler ends
 * the process.
 */
public class CrashCollector implements Thread.UncaughtExceptionHandler {
    private static CrashCollector instance;
    private final File dir;
    private Thread.UncaughtExceptionHandler previous;

    private CrashCollector(Context context) {
        dir = new File(context.getFilesDir(), "crash");
    }

    public static synchronized CrashCollector getInstance(Context context) {
        if (instance == null) {
            instance = new CrashCollector(context);
        }
        return instance;
    }

    public void start() {
        if (previous == null && Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        dir.mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".txt")))) {
            out.println(thread.getName());
            e.printStackTrace(out);
        } catch (Exception ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
