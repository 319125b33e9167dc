/*
 * Test helper: the stand-in server on loopback with zzp.server pointing at it, and MainActivity
 * built by Robolectric. Its certificate check refuses, so the tests begin behind it with the parts
 * that onCreate creates after the check.
 */
package cn.wellaro.zhaozhaopai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

abstract class AppTestBase {
    Path serverDir;
    StandInServer server;
    MainActivity activity;
    JsBridge bridge;

    @Before
    public void setUpApp() throws Exception {
        serverDir = Files.createTempDirectory("standin");
        server = new StandInServer(0, serverDir);
        System.setProperty("zzp.server", "http://127.0.0.1:" + server.port());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(activity.webView = new WebView(activity));
        frame.addView(activity.progressBar = new ProgressBar(activity));
        activity.setContentView(frame);
        controller.start().resume().visible();
        activity.webView.setWebViewClient(new MainWebViewClient(activity));
        activity.webView.setWebChromeClient(new MainWebChromeClient(activity));
        bridge = new JsBridge(activity);
        activity.webView.addJavascriptInterface(bridge, "ZZPShare");
    }

    @After
    public void tearDownApp() {
        server.stop();
        System.clearProperty("zzp.server");
    }

    /** Runs the main looper and the activity's executor until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    String clientLog() {
        try {
            return Files.readString(serverDir.resolve("clientlog.txt"));
        } catch (Exception e) {
            return "";
        }
    }

    String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** A file whose header makes it an MP4 (isValidMp4 wants "ftyp" and 1 KiB). */
    static File mp4(File file) throws Exception {
        byte[] bytes = new byte[2048];
        System.arraycopy("\0\0\0\u0018ftypisom".getBytes("ISO-8859-1"), 0, bytes, 0, 12);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }
}
