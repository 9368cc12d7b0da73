/*
 * Checks that constructing CrashHandler installs it as the default uncaught-exception handler.
 * Handling a crash must write exactly one log under files/crash and then pass the same throwable
 * on to the handler that was default before. The test replaces that default with a recorder and
 * restores the saved one in finally, so other tests keep their own handler.
 */
package com.ixnorix.dalvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void writesCrashLogThenHandsOn() throws Exception {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        try {
            Context context = RuntimeEnvironment.getApplication();
            CrashHandler handler = new CrashHandler(context);
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            IllegalStateException crash = new IllegalStateException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn.get());

            // listFiles returns null when the crash folder was never created, so a missing log
            // fails here with a NullPointerException.
            File[] logs = new File(context.getFilesDir(), "crash").listFiles();
            assertEquals(1, logs.length);
            assertTrue(logs[0].getName().matches("\\d+_crash\\.log"));
            List<String> lines = Files.readAllLines(logs[0].toPath(), StandardCharsets.UTF_8);
            // Expected layout: time as yyyy.MM.dd HH:mm:ss, versionCode, manufacturer, model
            // (Robolectric reports "robolectric"), os, then the exception's toString.
            assertTrue(lines.get(0).matches("time:\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals("versionCode:1", lines.get(1));
            assertTrue(lines.get(2).startsWith("manufacturer:"));
            assertEquals("model:robolectric", lines.get(3));
            assertTrue(lines.get(4).startsWith("os:"));
            assertEquals("java.lang.IllegalStateException: boom", lines.get(5));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
