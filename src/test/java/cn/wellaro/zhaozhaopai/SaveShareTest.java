package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveShareTest extends AppTestBase {
    static final String TOKEN = "clip_123456";

    void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    String lastDownloadUrl() {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1)).getUri().toString();
    }

    File composed() throws Exception {
        File out = mp4(new File(activity.getFilesDir(), "compose/out_" + TOKEN + ".mp4"));
        activity.localClipFiles.put(TOKEN, out);
        return out;
    }

    @Test
    public void localClipIsSavedUnderItsCleanName() throws Exception {
        bridge.saveLocalClip(TOKEN, "成片");
        awaitToast("本机成片文件已清理，请重新合成后再保存");
        composed();
        bridge.saveLocalClip(TOKEN, "我的 成片");
        awaitToast("已保存到相册：我的_成片.mp4");
    }

    @Test
    public void postersAndVideoUrlsAreSavedFromDataOrDownloaded() throws Exception {
        bridge.saveImage(Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, 0), "海报");
        awaitToast("海报已保存到相册");
        bridge.saveImageUrl("/invite/1.png", "邀请");
        awaitToast("已开始保存到相册，完成后到相册查看");
        assertEquals("http://127.0.0.1:" + server.port() + "/invite/1.png", lastDownloadUrl());
        bridge.saveVideoUrl("/v/1.mp4", "a.mp4");
        await(() -> lastDownloadUrl().equals("http://127.0.0.1:" + server.port() + "/v/1.mp4"));
    }

    Intent awaitSent() throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return Intent.ACTION_CHOOSER.equals(started[0].getAction()) ? started[0].getParcelableExtra(Intent.EXTRA_INTENT) : started[0];
    }

    @Test
    public void composedClipIsSharedToAnyApp() throws Exception {
        composed();
        bridge.openInJianying(TOKEN, "成片");
        Intent send = awaitSent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("成片.mp4", send.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
        bridge.openInJianying("gone_123456", "成片");
        await(() -> String.valueOf(lastScript()).contains("__zzpJianyingResult(false"));
    }

    @Test
    public void remoteClipIsDownloadedThenPublished() throws Exception {
        mp4(serverDir.resolve("www/v.mp4").toFile());
        bridge.publishVideo("http://127.0.0.1:" + server.port() + "/v.mp4", "发布", "文案");
        Intent send = awaitSent();
        await(() -> String.valueOf(lastScript()).contains("__zzpPublishResult(true"));
        assertEquals("发布.mp4", send.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void posterIsSharedThroughTheShareProvider() throws Exception {
        bridge.shareImage(Base64.encodeToString(new byte[]{1, 2, 3}, 0), "海报", "来拍");
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = awaitSent();
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cn.wellaro.zhaozhaopai.share", stream.getAuthority());
    }

    @Test
    public void providersServeTheirOwnFolderOnly() throws Exception {
        Robolectric.setupContentProvider(CaptureProvider.class, CaptureProvider.AUTHORITY);
        ContentResolver resolver = activity.getContentResolver();
        try (OutputStream out = resolver.openOutputStream(Uri.parse("content://cn.wellaro.zhaozhaopai.capture/cap_1.mp4"))) {
            out.write(new byte[]{7, 8});
        }
        assertEquals(2, new File(activity.getCacheDir(), "capture/cap_1.mp4").length());
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(Uri.parse("content://cn.wellaro.zhaozhaopai.capture/..%2Fx.mp4")));
        Robolectric.setupContentProvider(ShareProvider.class, ShareProvider.AUTHORITY);
        File shared = new File(activity.getCacheDir(), "shared/海报 1.png");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), new byte[]{1, 2, 3});
        try (InputStream in = resolver.openInputStream(Uri.parse("content://cn.wellaro.zhaozhaopai.share/" + Uri.encode("海报 1.png")))) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://cn.wellaro.zhaozhaopai.share/..%2Fcapture%2Fcap_1.mp4")));
    }
}
