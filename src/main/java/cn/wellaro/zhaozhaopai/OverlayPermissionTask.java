/*
 * Runs on the UI thread for two overlay actions. Mode 0 opens the system screen where this package
 * can be granted the draw-over-other-apps permission. Any other mode hides the floating
 * teleprompter.
 */
package cn.wellaro.zhaozhaopai;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** 悬浮窗权限请求与隐藏悬浮提词器。 */
final class OverlayPermissionTask implements Runnable {
    public final int mode;
    final JsBridge bridge;

    public OverlayPermissionTask(JsBridge bridge, int mode) {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity act = bridge.activity;
                // Nothing happens when permission is already granted. If the settings screen
                // cannot be opened, a status message tells the user where to allow it by hand.
                if (!TeleprompterService.canDraw(act)) {
                    try {
                        act.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + act.getPackageName())));
                    } catch (Exception e) { act.showStatus("请到系统设置 → 应用 → 照着拍 → 显示在其他应用上层 里允许"); }
                }
                break;
            default:
                TeleprompterService.hide(bridge.activity);
        }
    }
}
