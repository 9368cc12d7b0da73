/*
 * Records uncaught exceptions to a crash log before passing them on. Constructing an instance
 * installs it as the process-wide default handler. On each uncaught exception it prints the trace
 * and writes a file with the time, version code, device details, OS release and stack trace. It
 * then waits a second and forwards the exception to whichever handler was default before it.
 */
package com.ixnorix.dalvevex.android;

import android.content.Context;
import android.os.Build;

import com.ixnorix.plugin.default_plugin.util.FileUtils;
import com.ixnorix.plugin.default_plugin.util.IOUtils;
import com.ixnorix.plugin.default_plugin.util.ManifestConfig;
import com.ixnorix.plugin.default_plugin.util.TimeUtils;

import java.io.File;
import java.io.PrintWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Field initializers run before the constructor body, so this holds the handler that was
     * default before this one is installed, and forwarding to it never calls back into this class.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final Context context;

    public CrashHandler(Context ctx) {
        context = ctx;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        handleException(t, e);
        // With no earlier handler, the exception ends here after logging.
        if(null != defaultHandler) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    private void handleException(Thread t, Throwable e) {
        e.printStackTrace();
        //保存日志文件
        saveCrashLog(e);

        try{
            // Delays forwarding by one second; an interrupt is only printed and forwarding
            // proceeds.
            Thread.sleep(1000);
        } catch (InterruptedException ex){
            ex.printStackTrace();
        }
    }

    private void saveCrashLog(Throwable e){
        long timestamp = System.currentTimeMillis();
        // The file is named by millisecond timestamp inside the "crash" directory from
        // FileUtils.getDir; PrintWriter truncates any existing file of that name.
        File logFile = new File(FileUtils.getDir(this.context, "crash"), timestamp + "_crash.log");
        String currentTime = TimeUtils.format("yyyy.MM.dd HH:mm:ss", timestamp);

        //转为字符输出
        PrintWriter printWriter = null;
        try{
            printWriter = new PrintWriter(logFile);
            printWriter.print("time:");
            printWriter.println(currentTime);
            printWriter.print("versionCode:");
            printWriter.println(ManifestConfig.getVersionCode(this.context));
            printWriter.print("manufacturer:"); // 设备厂商
            printWriter.println(Build.MANUFACTURER);
            printWriter.print("model:"); // 设备型号
            printWriter.println(Build.MODEL);
            printWriter.print("os:"); // 系统版本
            printWriter.println(android.os.Build.VERSION.RELEASE);
            e.printStackTrace(printWriter);
            printWriter.println();
            printWriter.flush();
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(printWriter);
        }
    }
}
