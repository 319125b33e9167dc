/*
 * Groups calls that exist only on newer Android releases, so callers reach them only behind their
 * own SDK_INT checks. It builds the low-importance, badge-free teleprompter channel and a builder
 * bound to it, starts foreground services, and registers receivers that are not exported.
 */
package cn.wellaro.zhaozhaopai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/* 只在较新系统版本上调用的通知/服务/广播 API 集中放在这里 */
public abstract class NotificationHelper {
    public static void prepareChannel() {
        /* 空实现 */
    }
    public static Notification.Builder createBuilder(Context ctx) {
        // The literal id has to match the channel created by createChannel and
        // TeleprompterService.CHANNEL_ID, or the notification is posted to a channel that does not
        // exist.
        return new Notification.Builder(ctx, "zzp_teleprompter");
    }
    public static NotificationChannel createChannel() {
        NotificationChannel ch = new NotificationChannel(
                "zzp_teleprompter", "悬浮提词", NotificationManager.IMPORTANCE_LOW);
        return ch;
    }
    public static void hideBadge(NotificationChannel ch) {
        ch.setShowBadge(false);
    }
    public static void launchForegroundService(Context ctx, Intent i) {
        ctx.startForegroundService(i);
    }
    public static void registerReceiverCompat(MainActivity activity,
            BroadcastReceiver rec, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        activity.registerReceiver(rec, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
