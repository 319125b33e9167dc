/*
 * Decodes one Base64 chunk of a clip sent from the web page and appends it to a per-clip file on
 * the activity's executor. Files live in native/<clipId>/<index>.<ext> under the cache directory.
 * The activity's pendingPublishToken records which clip id the current writes belong to. Any
 * failure is reported to the activity as a compose error for that id.
 */
package cn.wellaro.zhaozhaopai;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

/** 按 Base64 块逐段写入当前合成临时目录。 */
final class ClipWriteTask implements Runnable {
    final JsBridge bridge;
    final String clipId;
    final String ext;
    final int index;
    final String data;

    ClipWriteTask(int index, JsBridge bridge, String clipId, String ext, String data) {
        this.bridge = bridge;
        this.clipId = clipId;
        this.ext = ext;
        this.index = index;
        this.data = data;
    }

    @Override
    public final void run() {
        String id = clipId;
        try {
            MainActivity m = bridge.activity;
            File dir = new File(m.getCacheDir(), "native/" + id);
            // The first chunk for an id that differs from the recorded token deletes leftover
            // files in this id's directory before switching the token. This matters because later
            // writes append rather than overwrite.
            if (!id.equals(m.pendingPublishToken)) {
                MainActivity.deleteRecursive(dir);
                m.pendingPublishToken = id;
            }
            if (!dir.exists()) dir.mkdirs();
            // 扩展名只取安全字符，避免路径穿越
            String e = ext == null ? "mp4" : ext.toLowerCase().replaceAll("[^a-z0-9]", "");
            if (e.length() == 0) e = "mp4";
            File f = new File(dir, index + "." + e);
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // Append mode makes chunks with the same index join in the order these tasks run.
            FileOutputStream fos = new FileOutputStream(f, true); // append
            try { fos.write(bytes); } finally { fos.close(); }
        } catch (Throwable ex) {
            bridge.activity.reportComposeError(id, "素材接收失败：" + ex.getMessage());
        }
    }
}
