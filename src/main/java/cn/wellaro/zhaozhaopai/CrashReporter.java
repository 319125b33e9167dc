package cn.wellaro.zhaozhaopai;

import android.os.Build;

final class CrashReporter implements Thread.UncaughtExceptionHandler {
    final Thread.UncaughtExceptionHandler defaultHandler;
    final MainActivity activity;

    CrashReporter(MainActivity activity, Thread.UncaughtExceptionHandler defaultHandler) {
        this.activity = activity;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        try {
            MainActivity a = this.activity;
            java.io.StringWriter sw = new java.io.StringWriter();
            java.io.PrintWriter pw = new java.io.PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            String report = "version=" + a.getVersionName() + " (" + a.getVersionCode() + ")\ndevice=" + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + "\nthread=" + (t == null ? "?" : t.getName()) + "\n" + sw.toString();
            if (report.length() > 60000) {
                report = report.substring(0, 60000);
            }
            java.io.FileOutputStream fos = new java.io.FileOutputStream(new java.io.File(a.getFilesDir(), "zzp_crash.txt"));
            fos.write(report.getBytes("UTF-8"));
            fos.close();
        } catch (Throwable ignored) {
        }
        if (this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(t, e);
        }
    }
}
