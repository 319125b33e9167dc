/*
 * Deferred step that asks the activity to wait for a captured video again, one attempt further on.
 */
package cn.wellaro.zhaozhaopai;

final class CaptureRetryTask implements Runnable {
    final MainActivity activity; final String token; final int index; final boolean quiet;
    CaptureRetryTask(MainActivity activity, String token, int index, boolean quiet) {
        this.activity = activity; this.token = token; this.index = index; this.quiet = quiet;
    }
    /**
     * Passes index + 1, so a runnable built with 2 waits with 3; quiet passes through
     * unchanged.
     */
    @Override public final void run() { activity.waitForCapturedVideo(this.token, this.index + 1, this.quiet); }
}
