/*
 * Handles dialog button presses by action code: 1 cancels the current capture, 0 routes a choice
 * to the camera or album permission flow, and others just dismiss.
 */
package cn.wellaro.zhaozhaopai;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity; public final int action;
    public DialogClickListener(MainActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            // The token is read before clearCaptureState runs, and that value is what
            // cancelCapture receives.
            case 1: String token = activity.captureToken;
                activity.clearCaptureState();
                TeleprompterService.hide(activity);
                activity.cancelCapture(token); return;
            // Index 0 goes to the camera; every other value of which goes to the album flow.
            case 0: if (which == 0) {
                    MainActivity.openCameraPermissionFlow(activity);
                } else {
                    MainActivity.openAlbumPermissionFlow(activity);
                } return;
        default: dialog.dismiss(); return;
        }
    }
}
