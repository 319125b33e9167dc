/*
 * Exposes app actions to the web page through @JavascriptInterface methods, which WebView calls on
 * its own background thread. Query methods read activity state directly and return at once. Action
 * methods wrap their arguments in small Runnable tasks selected by a mode number. UI work is
 * posted with runOnUiThread, while file, share and compose work goes to the activity's executor.
 * Clip chunks arrive through pushClip and compose starts through startNativeCompose, and both run
 * on that same executor.
 */
package cn.wellaro.zhaozhaopai;

import android.webkit.JavascriptInterface;

/** 注入给 Web 页面的入口。 */
public final class JsBridge {
    /**
     * Every task reaches the activity's fields, executor and helpers through this reference.
     */
    final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isCaptureCanceled(String token) {
        return token != null && activity.cancelledTokens.contains(token);
    }

    @JavascriptInterface
    public boolean hasCaptureSession(String token) {
        // True when the token is the current capture, when a local clip file is registered under
        // it, or whenever an upload is in progress regardless of the token.
        return token != null && (token.equals(activity.captureToken) || activity.uploading || activity.localClipFiles.containsKey(token));
    }

    @JavascriptInterface
    public void captureVideo(String token) {
        // Capture, cancel and direct capture share one Runnable type, told apart by modes 1, 0 and
        // 2.
        Runnable r = new DispatchRunnable(this, token, 1);
        activity.runOnUiThread(r);
    }

    @JavascriptInterface
    public void cancelCapture(String token) {
        Runnable r = new DispatchRunnable(this, token, 0);
        activity.runOnUiThread(r);
    }

    @JavascriptInterface
    public void saveLocalClip(String id, String name) {
        activity.executor.execute(new ActionTask(this, id, name, 1));
    }

    @JavascriptInterface
    public void captureVideoDirect(String token) {
        Runnable r = new DispatchRunnable(this, token, 2);
        activity.runOnUiThread(r);
    }

    @JavascriptInterface
    public boolean hasSystemCamera() {
        return activity.hasCameraApp();
    }

    @JavascriptInterface
    public void saveVideoUrl(String url, String name) {
        // The url travels in ActionTask's taskId slot, and mode 3 saves it to the gallery on the
        // UI thread.
        Runnable r = new ActionTask(this, url, name, 3);
        activity.runOnUiThread(r);
    }

    @JavascriptInterface
    public void publishVideo(String id, String name, String text) {
        activity.executor.execute(new ShareImageTask(0, this, id, name, text));
    }

    @JavascriptInterface
    public void openInJianying(String id, String name) {
        activity.executor.execute(new ActionTask(this, id, name, 2));
    }

    @JavascriptInterface
    public void saveImage(String data, String name) {
        Runnable r = new ActionTask(this, data, name, 4);
        activity.runOnUiThread(r);
    }

    @JavascriptInterface
    public void saveImageUrl(String url, String name) {
        Runnable r = new ActionTask(this, url, name, 5);
        activity.runOnUiThread(r);
    }

    @JavascriptInterface
    public String appVersion() {
        MainActivity act = activity;
        try {
            // Produces, for example, "1.2 (12)". Any failure returns an empty string instead of
            // reaching the page.
            return act.getVersionName() + " (" + act.getVersionCode() + ")";
        } catch (Throwable t) { return ""; }
    }

    @JavascriptInterface
    public void pushClip(String id, int index, String ext, String data, boolean last) {
        // Ids must be 6 to 64 letters, digits, underscores or hyphens, and others are dropped
        // without notice. This keeps the id usable as the native/<id> directory name that
        // ClipWriteTask writes into.
        if (id == null || !id.matches("^[A-Za-z0-9_-]{6,64}$")) return;
        activity.executor.execute(new ClipWriteTask(index, this, id, ext, data));
    }

    @JavascriptInterface
    public String nativeComposeReady() {
        return "1";
    }

    @JavascriptInterface
    public void startNativeCompose(String token, String spec) {
        activity.executor.execute(new ActionTask(this, token, spec, 0));
    }

    @JavascriptInterface
    public void cancelNativeCompose(String token) {
        MainActivity act = activity;
        VideoComposer s = act.composeTask;
        // A null token cancels whichever compose is running. Otherwise only a compose with a
        // matching token is cancelled, and nothing happens when none is running.
        if (s != null && (token == null || token.equals(act.composeToken))) {
            s.cancel();
        }
    }

    @JavascriptInterface
    public void requestOverlayPermission() {
        Runnable r = new OverlayPermissionTask(this, 0);
        activity.runOnUiThread(r);
    }

    @JavascriptInterface
    public boolean hasOverlayPermission() {
        return TeleprompterService.canDraw(activity);
    }

    @JavascriptInterface
    public void showTeleprompter(String text, String name, int idx, int total) {
        Runnable r = new TeleprompterTask(this, text, name, idx, total, 0);
        activity.runOnUiThread(r);
    }

    @JavascriptInterface
    public void hideTeleprompter() {
        Runnable r = new OverlayPermissionTask(this, 1);
        activity.runOnUiThread(r);
    }

    @JavascriptInterface
    public boolean isTeleprompterShown() {
        return TeleprompterService.isShown();
    }

    @JavascriptInterface
    public void shareImage(String data, String name, String text) {
        // Mode 1 selects the poster branch of ShareImageTask.
        Runnable r = new ShareImageTask(1, this, data, name, text);
        activity.runOnUiThread(r);
    }
}
