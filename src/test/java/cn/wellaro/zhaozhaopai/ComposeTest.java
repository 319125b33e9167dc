package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest extends AppTestBase {
    static final String TOKEN = "cmp_123456";

    void push(String id, int index, byte[] data) throws Exception {
        bridge.pushClip(id, index, "MP4", Base64.encodeToString(data, Base64.NO_WRAP), false);
        activity.executor.submit(() -> { }).get();
    }

    String composeScriptFor(String token) throws Exception {
        await(() -> String.valueOf(lastScript()).contains("__zzpCompose"));
        return lastScript();
    }

    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void pushedClipsAreComposedWithProgressAndTheOutcomeReachesThePage() throws Exception {
        push(TOKEN, 0, Files.readAllBytes(mp4(new File(activity.getFilesDir(), "a.mp4")).toPath()));
        DataSource clip = DataSource.toDataSource(new File(activity.getCacheDir(), "native/" + TOKEN + "/0.mp4").getAbsolutePath());
        ShadowMediaExtractor.addTrack(clip, MediaFormat.createVideoFormat("video/avc", 640, 360), new byte[16]);
        MediaFormat audio = new MediaFormat(); // no sample rate: its audio can't be decoded
        audio.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaExtractor.addTrack(clip, audio, new byte[16]);
        assertEquals("1", bridge.nativeComposeReady());
        List<String> scripts = new ArrayList<>();
        bridge.startNativeCompose(TOKEN, "{\"clips\":[{\"shot\":0,\"trimEnd\":1,\"words\":[{\"w\":\"你好\",\"start\":0,\"end\":1}]}],"
            + "\"overlay\":{\"title\":\"标题\",\"stickers\":[{\"name\":\"star\"},{\"name\":\"\"}]}}");
        await(() -> {
            String s = String.valueOf(lastScript());
            if (!scripts.contains(s)) scripts.add(s);
            return s.contains("__zzpComposeError");
        });
        assertTrue(scripts.stream().anyMatch(s -> s.contains("__zzpComposeProgress(\"" + TOKEN + "\",1,")));
        // this host has no video codecs or EGL, so the compose ends in the reported failure and frees the slot
        assertTrue(lastScript().contains("合成失败"));
        assertNull(activity.composeTask);
        assertTrue(clientLog().contains("clips=1") && clientLog().contains("stickers=1"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("compose-audio")) thread.join(5000L);
            assertFalse(thread.getName().equals("compose-audio") && thread.isAlive());
        }
    }

    @Test
    public void chunksOfOneClipAppendInOrderAndANewIdStartsClean() throws Exception {
        push(TOKEN, 0, new byte[]{1, 2});
        push(TOKEN, 0, new byte[]{3});
        File clip = new File(activity.getCacheDir(), "native/" + TOKEN + "/0.mp4");
        assertEquals(3, Files.readAllBytes(clip.toPath()).length);
        push("other_1234", 1, new byte[]{4});
        push(TOKEN, 0, new byte[]{5});
        assertEquals(1, Files.readAllBytes(clip.toPath()).length);
        bridge.pushClip("bad/../id", 0, "mp4", "AA==", false);
        activity.executor.submit(() -> { }).get();
        assertFalse(new File(activity.getCacheDir(), "native/bad").exists());
    }

    @Test
    public void badRequestsAreRefusedWithTheirReason() throws Exception {
        bridge.startNativeCompose("bad", "{}");
        assertTrue(composeScriptFor("bad").contains("合成参数错误"));
        bridge.startNativeCompose("missing_1", "{}");
        await(() -> lastScript().contains("素材还没传完"));
        push(TOKEN, 0, new byte[]{1});
        bridge.startNativeCompose(TOKEN, "not json");
        await(() -> lastScript().contains("剪辑方案无效"));
        bridge.startNativeCompose(TOKEN, "{\"clips\":[{\"shot\":3}]}");
        await(() -> lastScript().contains("没有可用的视频素材"));
    }

    @Test
    public void composedClipIsAnnouncedAndServedAtItsLocalPath() throws Exception {
        File out = mp4(new File(activity.getFilesDir(), "compose/out_" + TOKEN + ".mp4"));
        new ComposeCallback(activity, new File(activity.getCacheDir(), "native/" + TOKEN), TOKEN).onComposed(out);
        assertTrue(lastScript().contains("__zzpComposeDone(\"" + TOKEN + "\",\"https:\\/\\/media.example\\/__localclip__\\/" + TOKEN + "\",2048)"));
        MainWebViewClient client = new MainWebViewClient(activity);
        WebResourceResponse found = client.shouldInterceptRequest(activity.webView, get("https://video.example/__localclip__/" + TOKEN));
        assertEquals(200, found.getStatusCode());
        assertEquals("2048", found.getResponseHeaders().get("Content-Length"));
        assertTrue(activity.processedTokens.contains(TOKEN));
        assertEquals(404, client.shouldInterceptRequest(activity.webView, get("https://video.example/__localclip__/nope_123")).getStatusCode());
        assertEquals(out, activity.findComposedFile("https://x/__localclip__/" + TOKEN + "?t=1"));
        new ComposeCallback(activity, new File("none"), "cmp_empty").onComposed(null);
        assertTrue(lastScript().contains("__zzpComposeError(\"cmp_empty\",\"合成失败\")"));
    }

    @Test
    public void segmentProgressMapsIntoTheFiveToEightyBand() {
        List<String> seen = new ArrayList<>();
        Callback callback = new Callback() {
            @Override public void onProgress(int percent, String stage) { seen.add(percent + " " + stage); }
            @Override public void onComposed(File out) { }
        };
        ArrayList<MediaClip> clips = new ArrayList<>();
        clips.add(new MediaClip(new File("a"), 0, 0, 0, 0, "", null));
        clips.add(new MediaClip(new File("b"), 0, 0, 0, 0, "", null));
        VideoComposer composer = new VideoComposer(activity.getAssets(), clips, new File("o"), null, callback);
        new ComposeProgress(composer, 4000L, 10000L, 1).onProgress(1000L);
        new ComposeProgress(composer, 0L, 0L, 0).onProgress(0L);
        assertEquals(List.of("42 正在合成第 2/2 段…"), seen);
    }
}
