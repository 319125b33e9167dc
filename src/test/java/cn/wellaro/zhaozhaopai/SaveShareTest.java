package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        DownloadManager.Request last = null;
        for (long id = 0; id <= shadowOf(manager).getRequestCount(); id++) {
            if (shadowOf(manager).getRequest(id) != null) last = shadowOf(manager).getRequest(id);
        }
        return shadowOf(last).getUri().toString();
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
    public void postersAreSavedFromDataOrDownloaded() throws Exception {
        bridge.saveImage(Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, 0), "海报");
        awaitToast("海报已保存到相册");
        bridge.saveImage("", "海报");
        awaitToast("海报还没生成好，请稍后再试");
        bridge.saveImageUrl("/invite/1.png", "邀请");
        awaitToast("已开始保存到相册，完成后到相册查看");
        assertEquals("http://127.0.0.1:" + server.port() + "/invite/1.png", lastDownloadUrl());
        bridge.saveImageUrl("", "邀请");
        awaitToast("海报地址无效，请重新打开分享");
    }

    @Test
    public void videoUrlIsDownloadedToTheGallery() throws Exception {
        bridge.saveVideoUrl("/v/1.mp4", "a.mp4");
        awaitToast("已开始保存到相册，完成后到相册查看");
        assertEquals("http://127.0.0.1:" + server.port() + "/v/1.mp4", lastDownloadUrl());
        bridge.saveVideoUrl(null, "a.mp4");
        awaitToast("成片地址无效，请重新合成");
    }

    /** The intent sent to the next started app, taken out of a chooser. */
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
        // a download that is not an MP4 is dropped and the page told so
        java.nio.file.Files.write(serverDir.resolve("www/page.mp4"), new byte[4096]);
        bridge.publishVideo("http://127.0.0.1:" + server.port() + "/page.mp4", "发布", "文案");
        await(() -> String.valueOf(lastScript()).contains("__zzpPublishResult(false"));
    }

    @Test
    public void posterIsSharedThroughTheShareProvider() throws Exception {
        bridge.shareImage(Base64.encodeToString(new byte[]{1, 2, 3}, 0), "海报", "来拍");
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = awaitSent();
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cn.wellaro.zhaozhaopai.share", stream.getAuthority());
    }
}
