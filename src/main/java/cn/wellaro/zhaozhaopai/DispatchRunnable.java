package cn.wellaro.zhaozhaopai;

import android.webkit.PermissionRequest;

final class DispatchRunnable implements Runnable {
    public final int mode;
    final Object target;
    final Object argument;

    public DispatchRunnable(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.finishCapture(((JsBridge) this.target).activity, (String) this.argument);
                return;
            case 1:
                MainActivity.startCaptureWithToken(((JsBridge) this.target).activity, (String) this.argument);
                return;
            case 2:
                MainActivity.startCaptureQuietly(((JsBridge) this.target).activity, (String) this.argument);
                return;
            default:
                MainActivity.requestCameraPermissions(((MainWebChromeClient) this.target).activity, (PermissionRequest) this.argument);
                return;
        }
    }
}
