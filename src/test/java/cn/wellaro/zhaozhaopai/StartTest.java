package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    public void crashIsWrittenThenForwardedOnceAtNextStart() throws Exception {
        new CrashReporter(activity, null).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File crash = new File(activity.getFilesDir(), "zzp_crash.txt");
        assertTrue(new String(Files.readAllBytes(crash.toPath()), "UTF-8").contains("IllegalStateException: boom"));
        new ActivityTaskRunnable(activity, 4).run();
        assertFalse(crash.exists());
        String log = Files.readString(serverDir.resolve("clientlog.txt"));
        assertTrue(log.contains("\"kind\":\"crash\"") && log.contains("boom"));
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

    @Test
    public void intentLinkStartsTheIntentItNames() {
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end";
        assertTrue(new MainWebViewClient(activity).shouldOverrideUrlLoading(activity.webView, link));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertEquals("com.example.scan", started.getPackage());
    }

    @Test
    public void appVersionGivesNameAndCode() {
        assertEquals(activity.getVersionName() + " (" + activity.getVersionCode() + ")", bridge.appVersion());
    }
}
