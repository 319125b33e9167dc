/*
 * When a capture dialog is cancelled, the current capture is abandoned: state is cleared, the
 * teleprompter is hidden, and the capture is cancelled by its token.
 */
package cn.wellaro.zhaozhaopai;

import android.content.DialogInterface;

final class DialogCancelListener implements android.content.DialogInterface.OnCancelListener {
    final MainActivity activity;
    DialogCancelListener(MainActivity activity) { this.activity = activity; }
    @Override public final void onCancel(DialogInterface dialog) {
        // Read before clearCaptureState, so cancelCapture still gets the token in use.
        String token = activity.captureToken;
        activity.clearCaptureState();
        TeleprompterService.hide(activity);
        activity.cancelCapture(token);
    }
}
