package cn.wellaro.zhaozhaopai;

import android.app.AlertDialog;

final class UpdateDialogTask implements Runnable {
    final String versionName;
    final String downloadUrl;
    final String message;
    final boolean forced;
    final ActivityTaskRunnable controller;

    UpdateDialogTask(ActivityTaskRunnable controller, int versionCode, String versionName, String downloadUrl, String message, boolean forced) {
        this.controller = controller;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.message = message;
        this.forced = forced;
    }

    @Override
    public final void run() {
        MainActivity activity = this.controller.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("发现新版本 " + ((versionName == null || versionName.length() == 0) ? "" : versionName));
        String text = (message == null || message.trim().length() == 0) ? "有新版本啦，更新后体验更顺畅～" : message;
        if (forced) {
            text = text + "\n\n本次为重要更新，需更新后才能继续使用。";
        }
        builder.setMessage(text);
        builder.setCancelable(!forced);
        builder.setPositiveButton("立即更新", new UpdateClickListener(activity, downloadUrl, versionName));
        if (!forced) {
            builder.setNegativeButton("稍后再说", new DialogClickListener(activity, 2));
        }
        try {
            builder.show();
        } catch (Exception ignored) {
        }
    }
}
