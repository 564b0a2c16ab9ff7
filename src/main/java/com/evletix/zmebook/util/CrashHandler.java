/*
 * Process-wide handler for uncaught exceptions: it writes the stack trace through
 * FileManager.logError and then ends the process. init must be called once to register the
 * singleton, as MyApp.onCreate does, and it records the previous default handler before replacing
 * it.
 */
package com.evletix.zmebook.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = new CrashHandler();
    private Context context;

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The crashing thread returns at once, while a new thread writes the log and then kills
        // the process.
        new Thread() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                throwable.printStackTrace(ps);
                String error = baos.toString();
                // The stored text is the throwable's toString, a CRLF, then the full stack trace.
                FileManager.logError(throwable.toString()+"\r\n"+error);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }.start();
    }
}
