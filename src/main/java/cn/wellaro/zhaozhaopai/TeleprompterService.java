/*
 * Shows one script line over whatever app is in the foreground, using a draggable system overlay
 * window run by a foreground service. Callers use the static show method, which builds an intent
 * with the line, speaker, shot index and total. onStartCommand checks the action and overlay
 * permission, then posts showOverlay to the main thread; the first call builds the window and
 * later calls only replace its text. The window goes away through hide, either from the close
 * button or the auto-hide timer: both stop the service, and onDestroy removes the view. Font size
 * is kept in private preferences and restored in onCreate.
 */
package cn.wellaro.zhaozhaopai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 镜头悬浮提词：把台词画到系统悬浮窗上，关闭或超时后自动收起。
 */
public class TeleprompterService extends Service {

    /**
     * onStartCommand stops the service for any intent whose action is not this one, including a
     * null restart intent.
     */
    public static final String ACTION_SHOW = "cn.wellaro.zhaozhaopai.TELE_SHOW";

    private static final String CHANNEL_ID = "zzp_teleprompter";
    private static final int NOTIF_ID = 9101;
    /**
     * Name of the private preferences file; PREF_FONT is the one key it holds, the base font size
     * in sp.
     */
    private static final String PREF = "zzp_tele";
    private static final String PREF_FONT = "font_sp";

    /* 可见超过这个时长没有新内容到来，自动收起 */
    private static final long AUTO_HIDE_MS = 15 * 60 * 1000L;
    /**
     * Clamps both the saved font size and the A−/A＋ buttons; the automatic shrink can also go down
     * to FONT_MIN but never below it.
     */
    static final int FONT_MIN = 16;
    static final int FONT_MAX = 44;
    /* 超过 48 字自动缩字号 */
    private static final int SHRINK_AFTER_CHARS = 48;
    /**
     * Each full block of this many characters past SHRINK_AFTER_CHARS removes 1 sp, up to 8 sp.
     */
    private static final int SHRINK_STEP = 10;

    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_WHO = "who";
    private static final String EXTRA_IDX = "idx";
    private static final String EXTRA_TOTAL = "total";

    /**
     * Static, so isShown can answer without a service instance; it becomes true only after addView
     * succeeds and false in removeOverlay.
     */
    private static volatile boolean shown = false;

    WindowManager wm;
    View overlay;
    WindowManager.LayoutParams lp;
    View lineWrap;
    private TextView metaView;
    private TextView lineView;

    /**
     * Base size in sp before any shrink; onCreate replaces this default with the saved value.
     */
    int fontSp = 26;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Goes through hide, which stops the service, so timing out takes the same path as the close
     * button.
     */
    private final Runnable autoHide = new Runnable() { @Override public void run() { hide(TeleprompterService.this); } };

    /** 当前字号：>SHRINK_AFTER_CHARS 字自动在基数上递减 */
    final void applyFont() {
        // Does nothing until buildOverlay has created lineView, so it is safe to call before the
        // window exists.
        if (lineView == null) return;
        int base = fontSp;
        int len = lineView.getText() == null ? 0 : lineView.getText().length();
        // Example with base 26: an 78-character line gives (78-48)/10 = 3, so it is drawn at 23
        // sp; 128 or more characters hit the cap of 8, giving 18 sp; 48 or fewer keep 26.
        int shrink = len > SHRINK_AFTER_CHARS
                ? Math.min(8, (len - SHRINK_AFTER_CHARS) / SHRINK_STEP) : 0;
        int sp = len > SHRINK_AFTER_CHARS ? Math.max(FONT_MIN, base - shrink) : base;
        lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public TeleprompterService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
            // A stored 50 becomes 44 and a stored 10 becomes 16; if reading fails, the field keeps
            // 26.
            fontSp = Math.max(FONT_MIN, Math.min(FONT_MAX, sp.getInt(PREF_FONT, 26)));
        } catch (Throwable ignored) {}
        // Runs before any onStartCommand, so a service started with startForegroundService on
        // newer systems enters the foreground as the platform requires.
        startForegroundCompat();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY throughout means the system will not recreate the service after killing
        // it; the overlay only comes back through another show call.
        if (intent == null || !ACTION_SHOW.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        /* 没有悬浮窗权限则直接收掉 */
        if (!canDraw(this)) {
            try { Toast.makeText(this, "请先允许「显示在其他应用上层」", Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
        // Missing index or total extras default to 1, so the header reads "第 1/1 镜".
        final String text = intent.getStringExtra(EXTRA_TEXT);
        final String who = intent.getStringExtra(EXTRA_WHO);
        final int idx = intent.getIntExtra(EXTRA_IDX, 1);
        final int total = intent.getIntExtra(EXTRA_TOTAL, 1);
        // Posted to the main-looper handler because the overlay views and WindowManager calls have
        // to run on the UI thread.
        try { handler.post(new Runnable() { @Override public void run() { showOverlay(text, who, idx, total); } }); } catch (Throwable ignored) {}
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending auto-hide and show runnables are dropped first, so none can run against the
        // overlay after removeOverlay releases it.
        try { handler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        removeOverlay();
        try {
            if (Build.VERSION.SDK_INT >= 24) ForegroundHelper.stopForegroundService(this);
            else stopForeground(true);
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /* ---------------- 悬浮窗 ---------------- */

    final void showOverlay(String text, String who, int idx, int total) {
        // If building fails, overlay stays null and buildOverlay has already called stopSelf, so
        // the second check returns without touching views.
        if (overlay == null) buildOverlay();
        if (overlay == null) return;
        if (metaView != null) {
            // For idx 3, total 8 and speaker "A" the header is "第 3/8 镜 · A"; an empty speaker
            // leaves off the separator.
            String head = "第 " + idx + "/" + total + " 镜";
            if (!TextUtils.isEmpty(who)) head += " · " + who;
            metaView.setText(head);
        }
        if (lineView != null) {
            // show turns a null text into "", so any missing line reaches here as empty and shows
            // the placeholder.
            lineView.setText(TextUtils.isEmpty(text) ? "（这一镜没有台词）" : text);
            applyFont();
        }
        if (lineWrap != null) lineWrap.setVisibility(View.VISIBLE);
        // Asks the window to re-measure, since its height is WRAP_CONTENT and the new text may
        // need more or fewer lines.
        try { wm.updateViewLayout(overlay, lp); } catch (Throwable ignored) {}
        /* 每次新内容重置自动收起计时 */
        handler.removeCallbacks(autoHide);
        // Removing and then re-posting means the 15 minutes always count from the latest content,
        // not from the first show.
        handler.postDelayed(autoHide, AUTO_HIDE_MS);
    }

    private void buildOverlay() {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // 92% of screen width; for example 1080 px gives 993 px.
            int winWidth = (int) (dm.widthPixels * 0.92);

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(14), dp(10), dp(14), dp(12));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xCC0B0F16);
            bg.setCornerRadius(dp(16));
            bg.setStroke(dp(1), 0x557A9CFF);
            root.setBackground(bg);
            root.setElevation(dp(8));

            /* 顶栏：拖动把手 + 镜号 + A−/A＋ / 展开 / 关闭 */
            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            TextView grip = new TextView(this);
            grip.setText("⠿");
            grip.setTextColor(0x99FFFFFF);
            grip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            grip.setPadding(dp(2), 0, dp(10), 0);
            bar.addView(grip);
            metaView = new TextView(this);
            metaView.setTextColor(0xCC8FB4FF);
            metaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            LinearLayout.LayoutParams meta = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            bar.addView(metaView, meta);
            final TextView btnDec = toolBtn("A−");
            final TextView btnInc = toolBtn("A＋");
            final TextView btnWrap = toolBtn("▾");
            final TextView btnClose = toolBtn("✕");
            bar.addView(btnDec);
            bar.addView(btnInc);
            bar.addView(btnWrap);
            bar.addView(btnClose);
            root.addView(bar);

            /* 提词正文 */
            lineView = new TextView(this);
            lineView.setTextColor(0xFFFFFFFF);
            lineView.setTypeface(Typeface.DEFAULT_BOLD);
            lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSp);
            lineView.setLineSpacing(dp(3), 1.0f);
            lineView.setMaxLines(12);
            lineView.setEllipsize(TextUtils.TruncateAt.END);
            lineView.setPadding(0, dp(6), 0, dp(2));
            LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lineWrap = lineView;
            root.addView(lineWrap, lineLp);

            overlay = root;

            lp = new WindowManager.LayoutParams();
            // Overlay apps must use TYPE_APPLICATION_OVERLAY from API 26 on; older releases use
            // TYPE_PHONE.
            lp.type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            lp.format = PixelFormat.TRANSLUCENT;
            // NOT_FOCUSABLE keeps keyboard focus with the app underneath, NOT_TOUCH_MODAL passes
            // touches outside the panel through to it, and KEEP_SCREEN_ON stops the screen
            // sleeping while the panel shows.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.width = winWidth;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Centers the panel horizontally: with 1080 px width and 993 px panel, x = 87/2 = 43.
            lp.x = Math.max(0, (dm.widthPixels - winWidth) / 2);
            lp.y = dp(96);

            setupDrag(bar);

            wm.addView(overlay, lp);
            // Set only after addView returns; if addView throws, the catch block runs and shown
            // stays false.
            shown = true;

            btnDec.setOnClickListener(new FontSizeListener(this, 0));
            btnInc.setOnClickListener(new FontSizeListener(this, 1));
            btnClose.setOnClickListener(new FontSizeListener(this, 2));
            btnWrap.setOnClickListener(new WrapToggleListener(this, btnWrap));
        } catch (Throwable t) {
            // Nulling overlay makes showOverlay return instead of using a partly built window.
            overlay = null;
            try { Toast.makeText(this, "悬浮窗打开失败：请检查「显示在其他应用上层」权限", Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
            stopSelf();
        }
    }

    private void removeOverlay() {
        // Cleared even when no view exists, so isShown reports false after any teardown.
        shown = false;
        if (overlay == null) return;
        try { wm.removeView(overlay); } catch (Throwable ignored) {}
        overlay = null;
    }

    private void setupDrag(View target) {
        target.setOnTouchListener(new DragTouchListener(this));
    }

    /**
     * Reflects the static flag, so it is only meaningful within this process.
     */
    public static boolean isShown() { return shown; }

    final void saveFont() {
        // apply() writes in the background; a failure loses only the saved size, not the size on
        // screen.
        try { getSharedPreferences(PREF, MODE_PRIVATE).edit().putInt(PREF_FONT, fontSp).apply(); } catch (Throwable ignored) {}
    }

    final int dp(int value) {
        // Rounds to the nearest pixel; at density 2.75, dp(14) = 38.5 rounds to 39.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private TextView toolBtn(String label) {
        TextView view = new TextView(this);
        view.setText(label);
        view.setTextColor(0xEEFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = dp(6);
        view.setLayoutParams(p);
        return view;
    }

    private void startForegroundCompat() {
        try {
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases;
            // UPDATE_CURRENT refreshes any existing one with request code 0.
            int openFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent open = PendingIntent.getActivity(this, 0, openIntent, openFlags);

            Notification.Builder notifBuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    // The channel has to exist before a notification is posted on it; the builder
                    // below uses the same channel id as CHANNEL_ID.
                    NotificationHelper.prepareChannel();
                    NotificationChannel channel = NotificationHelper.createChannel();
                    NotificationHelper.hideBadge(channel);
                    nm.createNotificationChannel(channel);
                }
                NotificationHelper.prepareChannel();
                notifBuilder = NotificationHelper.createBuilder(this);
            } else {
                notifBuilder = new Notification.Builder(this);
            }
            Notification notif = notifBuilder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("照着拍 · 悬浮提词")
                    .setContentText("台词正在屏幕上显示，拍完回到 App 自动收起")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .build();
            // If any step throws, no foreground notification is posted and the exception is
            // swallowed.
            startForeground(NOTIF_ID, notif);
        } catch (Throwable ignored) {
            /* 通知失败时忽略，不影响悬浮窗 */
        }
    }

    /** 悬浮窗权限判断 */
    public static boolean canDraw(Context ctx) {
        try {
            // Any Throwable counts as "no permission", so callers never see an exception from this
            // check.
            return Settings.canDrawOverlays(ctx);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 启动服务显示悬浮提词 */
    public static void show(Context ctx, String text, String who, int idx, int total) {
        if (ctx == null) return;
        try {
            Intent i = new Intent(ctx, TeleprompterService.class);
            i.setAction(ACTION_SHOW);
            // Nulls become "" so the extras always exist and showOverlay's empty checks handle
            // them.
            i.putExtra(EXTRA_TEXT, text == null ? "" : text);
            i.putExtra(EXTRA_WHO, who == null ? "" : who);
            i.putExtra(EXTRA_IDX, idx);
            i.putExtra(EXTRA_TOTAL, total);
            // On API 26+ this goes through startForegroundService, which is why onCreate must call
            // startForeground.
            if (Build.VERSION.SDK_INT >= 26) NotificationHelper.launchForegroundService(ctx, i);
            else ctx.startService(i);
        } catch (Throwable t) {
            try { Toast.makeText(ctx, "悬浮提词启动失败，请重试", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
        }
    }

    public static void hide(Context ctx) {
        if (ctx == null) return;
        // Stopping the service runs onDestroy, which removes the overlay and cancels the timer;
        // calling this when nothing is running does nothing.
        try { ctx.stopService(new Intent(ctx, TeleprompterService.class)); } catch (Throwable ignored) {}
    }
}
