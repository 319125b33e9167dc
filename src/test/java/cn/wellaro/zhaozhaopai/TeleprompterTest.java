package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeleprompterTest extends AppTestBase {

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void withoutPermissionThePageIsSentToTheSetting() {
        assertFalse(bridge.hasOverlayPermission());
        bridge.requestOverlayPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.showTeleprompter("台词", "小王", 1, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先允许「显示在其他应用上层」", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayShowsTheLineWithNotificationAndControls() {
        ShadowSettings.setCanDrawOverlays(true);
        bridge.showTeleprompter("这是一句台词", "小王", 2, 5);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<TeleprompterService> controller = Robolectric.buildService(TeleprompterService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TeleprompterService service = controller.get();
        assertTrue(bridge.isTeleprompterShown());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("zzp_teleprompter"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        TextView line = find(service.overlay, "这是一句台词");
        float size = line.getTextSize();
        find(service.overlay, "A＋").performClick();
        assertTrue(line.getTextSize() > size);
        assertEquals(28, service.getSharedPreferences("zzp_tele", 0).getInt("font_sp", 0));
        View bar = (View) find(service.overlay, "⠿").getParent();
        int x = service.lp.x;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90f, 100000f, 0));
        assertEquals(Math.max(0, x - 10), service.lp.x);
        // dragged far down, the panel stays on the screen
        assertTrue(service.lp.y < service.getResources().getDisplayMetrics().heightPixels);
        TextView wrap = find(service.overlay, "▾");
        wrap.performClick();
        assertEquals(View.GONE, line.getVisibility());
        assertEquals("▸", wrap.getText().toString());
        service.showOverlay("下一句", "小王", 3, 5);
        assertEquals(View.VISIBLE, line.getVisibility());
        find(service.overlay, "✕").performClick();
        assertTrue(shadowOf(activity.getApplication()).getNextStoppedService() != null);
        controller.destroy();
        assertFalse(bridge.isTeleprompterShown());
    }
}
