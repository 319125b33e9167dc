/*
 * Runs one of several background or deferred jobs chosen by an integer action code, casting the
 * stored target to the type that case expects. Actions: 3 exports a composed video, 2 saves a file
 * to the gallery and shows a toast, 1 uploads a local clip that the page has not fetched, 0 recreates the activity, and anything
 * else hides the teleprompter.
 */
package cn.wellaro.zhaozhaopai;

import java.io.File;

final class TaskRunnable implements Runnable {
    /**
     * Targets are untyped, so pairing a target with the wrong action fails with ClassCastException
     * when run, not when built.
     */
    final Object target; public final int action;
    public TaskRunnable(Object target, int action) { this.action = action; this.target = target; }
    @Override public final void run() {
        switch (action) {
            case 3: VideoComposer.runExport((VideoComposer) target); return;
            // Both success and failure end in a toast; any exception from the save becomes the
            // permission hint message.
            case 2: try { ((ActionTask) ((BackgroundTask) target).target).bridge.activity.saveVideoToMediaStore(
                            (File) ((BackgroundTask) target).extra, (String) ((BackgroundTask) target).tag);
                        ((ActionTask) ((BackgroundTask) target).target).bridge.activity.showStatus(
                            "已保存到相册：" + (String) ((BackgroundTask) target).tag);
                    } catch (Throwable t) {
                        ((ActionTask) ((BackgroundTask) target).target).bridge.activity.showStatus(
                            "保存失败，请在相册权限设置后重试");
                    } return;
            case 1: { MediaTask thumb = (MediaTask) target;
                    MainActivity.uploadVideo(thumb.activity, thumb.file, thumb.token); return; }
            case 0: try { ((MainWebViewClient) target).activity.recreate(); } catch (Throwable ignored) {}
                    return;
            // The target here is used only as a Context for hide.
            default: TeleprompterService.hide((TeleprompterService) target); return;
        }
    }
}
