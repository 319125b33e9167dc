/*
 * Handles the end of a video composition. It clears the activity's upload and compose state and
 * deletes the working path. If the output is usable, it logs size and metadata, starts a thumbnail
 * thread, registers the file under its token and tells the page it is done; otherwise it reports
 * an error.
 */
package cn.wellaro.zhaozhaopai;

import android.media.MediaMetadataRetriever;

import java.io.File;

final class ComposeCallback implements Callback {
    final MainActivity activity;
    final String token;
    final File file;
    ComposeCallback(MainActivity activity, File file, String token) {
        this.activity = activity;
        this.token = token;
        this.file = file;
    }
    @Override
    public final void onProgress(int percent, String stage) {
        MainActivity.sendComposeProgress(activity, token, percent, stage);
    }
    @Override
    public final void onComposed(File out) {
        MainActivity a = this.activity;
        // Read before resetUploadState and clearComposeState run, and used afterwards only for its
        // durations and summary.
        VideoComposer comp = a.composeTask;
        a.resetUploadState();
        a.clearComposeState();
        a.pendingPublishToken = null;
        MainActivity.deleteRecursive(this.file);
        // A missing or zero-length output is reported as failure and never registered under the
        // token.
        if (out == null || !out.exists() || out.length() <= 0) { a.reportComposeError(token, "合成失败"); return; }
        try {
            long vUs = comp == null ? 0 : comp.getTotalDurationUs();
            long aUs = comp == null ? 0 : comp.getAudioPtsUs();
            String meta = "";
            try { MediaMetadataRetriever r = new MediaMetadataRetriever();
                r.setDataSource(out.getAbsolutePath());
                String mw = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String mh = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String mr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // Rotation is added only when present and not "0", for example " 成片=1080x1920@90".
                r.release(); meta = " 成片=" + mw + "x" + mh + (mr != null && !"0".equals(mr) ? "@" + mr : "");
            } catch (Throwable ignored) {}
            a.reportLog("compose", "完成 token=" + token + meta +
                (comp != null ? " 配置=" + comp.getOutWidth() + "x" + comp.getOutHeight()
                 + " 素材=" + comp.getSummary() + " 解码=" + comp.getLog() : "")
                + " 视频时长=" + (vUs / 1000000.0) + "s 音频时长=" + (aUs / 1000000.0)
                + "s 大小=" + (out.length() / 1048576) + "MB");
            // Metadata or logging errors are swallowed here, but the clip is still registered and
            // reported below, because those steps sit outside the try.
            new Thread(new MediaTask(a, out, token), "compose-thumb").start();
        } catch (Throwable ignored) {}
        a.localClipFiles.put(token, out);
        MainActivity.sendComposeDone(a, token, "https://media.example/__localclip__/" + token, out.length());
    }
}
