/*
 * Runs one bridge request against the activity, chosen by mode. taskId and value carry different
 * data per mode: token and spec, clip id and name, url or image data and name. JsBridge queues
 * modes 0–2 on the executor and posts modes 3–5 to the UI thread.
 */
package cn.wellaro.zhaozhaopai;

import java.io.File;

/** JS Bridge 的 Runnable 分发体；参数保存在捕获字段中。 */
final class ActionTask implements Runnable {
    public final int mode;
    final JsBridge bridge;
    final String taskId;
    final String value;

    public ActionTask(JsBridge bridge, String taskId, String value, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.taskId = taskId;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    MainActivity.startCompose(bridge.activity, taskId, value);
                } catch (Throwable e) {
                    // Start failures are reported as a compose error for the same token instead of
                    // escaping into the executor.
                    bridge.activity.reportComposeError(taskId, "启动合成失败：" + e.getMessage());
                }
                break;
            case 1: {
                File file = bridge.activity.findComposedFile(taskId);
                MainActivity act = bridge.activity;
                // A missing or already cleaned file only shows a status message. Otherwise a
                // BackgroundTask in mode 3 receives the file and the sanitized name.
                if (file != null && file.exists()) {
                    String fileName = MainActivity.sanitizeVideoName(value);
                    act.requestStoragePermission(new BackgroundTask(this, file, fileName, 3));
                } else {
                    act.showStatus("本机成片文件已清理，请重新合成后再保存");
                }
                break;
            }
            case 2: MainActivity.shareVideo(bridge.activity, taskId, value); break;
            case 3: MainActivity.saveVideoToGallery(bridge.activity, taskId, value); break;
            case 4: MainActivity.saveSharedPoster(bridge.activity, taskId, value); break;
            // Any mode outside 0–4 lands here; JsBridge only passes 5.
            default: MainActivity.saveInvitePoster(bridge.activity, taskId, value); break;
        }
    }
}
