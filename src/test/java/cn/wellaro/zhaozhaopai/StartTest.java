package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startInstallsCrashHandlerAndCertificateCheckRefuses() {
        MainActivity started = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertEquals("应用签名校验失败：请从官方渠道重新下载安装", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isFinishing());
        assertNull(started.webView);
    }

    @Test
    public void logsAndTheStoredCrashArePostedWithKindAndVersion() throws Exception {
        new CrashReporter(activity, null).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        new ActivityTaskRunnable(activity, 4).run();
        assertFalse(new File(activity.getFilesDir(), "zzp_crash.txt").exists());
        assertTrue(clientLog().contains("\"kind\":\"crash\"") && clientLog().contains("boom"));
        activity.reportLog("compose", "完成");
        await(() -> clientLog().contains("\"msg\":\"完成\""));
        assertTrue(clientLog().contains("\"ver\":\"" + activity.getVersionName()));
    }

    @Test
    public void backKeyGoesBackInTheWebViewOnly() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void renderProcessGoneDropsTheWebViewAndRecreates() throws Exception {
        MainWebViewClient client = new MainWebViewClient(activity);
        assertTrue(client.onRenderProcessGone(activity.webView, null));
        assertNull(activity.webView);
        await(() -> clientLog().contains("webview_gone"));
    }

    AlertDialog checkForUpdate() {
        ShadowAlertDialog.reset();
        new ActivityTaskRunnable(activity, 5).run();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsOfferedOnceAndDownloaded() throws Exception {
        Files.writeString(serverDir.resolve("update.json"), "{\"versionCode\":" + (activity.getVersionCode() + 1)
            + ",\"versionName\":\"9.9\",\"apkUrl\":\"http://127.0.0.1:" + server.port() + "/app.apk\",\"notes\":\"新功能\"}");
        AlertDialog dialog = checkForUpdate();
        assertEquals("新功能", shadowOf(dialog).getMessage().toString());
        assertNull(checkForUpdate());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = activity.downloadId;
        assertEquals("http://127.0.0.1:" + server.port() + "/app.apk", shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1L, activity.downloadId);
    }
}
