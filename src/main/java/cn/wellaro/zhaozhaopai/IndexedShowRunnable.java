/*
 * Deferred step that asks the activity to wait for a captured video again, one attempt further on.
 */
package cn.wellaro.zhaozhaopai;

final class IndexedShowRunnable implements Runnable {
    final MainActivity activity; final String token; final int index; final boolean flag;
    IndexedShowRunnable(MainActivity holder, String token, int index, boolean flag) {
        this.activity = holder; this.token = token; this.index = index; this.flag = flag;
    }
    /**
     * Passes index + 1, so a runnable built with 2 waits with 3; the flag passes through
     * unchanged.
     */
    @Override public final void run() { activity.waitForCapturedVideo(this.token, this.index + 1, this.flag); }
}
