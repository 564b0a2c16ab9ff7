/*
 * Checks that an exception escaping a plain worker thread reaches the app's crash handler, which
 * appends the stack trace to systemzm/log.txt on external storage, kills the process and calls
 * System.exit(10). A security manager holds that exit so the test JVM survives, and the @After
 * hook removes the manager again.
 */
package com.evletix.zmebook.util;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evletix.zmebook.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.Permission;

public class CrashHandlerTest extends AppTestSupport {
    /**
     * Set inside checkExit on the exiting thread and polled from the test thread, so volatile
     * makes the write visible there; -1 means no exit was seen yet.
     */
    private static volatile int exitStatus = -1;

    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionIsLoggedAndEndsTheProcess() throws Exception {
        // the error log is kept only when its file exists before the app logs
        File log = new File(Environment.getExternalStorageDirectory(), "systemzm/log.txt");
        log.getParentFile().mkdirs();
        log.createNewFile();
        // System.exit is held here: the crash thread records its status and waits
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission allows every other action, including the later
            // setSecurityManager(null) in allowExit.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                synchronized (CrashHandlerTest.class) {
                    // Returning would let the exit go ahead and end the JVM, so the exiting thread
                    // parks here until it is interrupted.
                    while (true) {
                        try {
                            CrashHandlerTest.class.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        failing.start();
        failing.join();
        waitFor(() -> exitStatus == 10);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        String logged = new String(Files.readAllBytes(log.toPath()), Charset.forName(System.getProperty("file.encoding")));
        assertTrue(logged, logged.contains("java.lang.IllegalStateException: boom in a worker"));
    }
}
