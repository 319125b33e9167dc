/*
 * Handles two share actions from the bridge. Mode 0 hands an id, name and text to
 * MainActivity.publishVideo on the executor. Any other mode shares a PNG poster on the UI thread:
 * the Base64 data is decoded, written into cache/shared under a bare file name, and exposed
 * through a content URI with this app's share authority. It is then sent with ACTION_SEND, trying
 * one fixed app package first and the system chooser second. Any other failure shows a toast
 * telling the user to save the poster manually.
 */
package cn.wellaro.zhaozhaopai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

final class ShareImageTask implements Runnable {
    public final int mode;
    final JsBridge bridge;
    final String base64Data;
    final String fileName;
    final String text;

    public ShareImageTask(int mode, JsBridge bridge, String base64Data, String fileName, String text) {
        this.mode = mode;
        this.bridge = bridge;
        this.base64Data = base64Data;
        this.fileName = fileName;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: MainActivity.publishVideo(bridge.activity, base64Data, fileName, text); break;
            default:
                Context ctx = bridge.activity;
                try {
                    byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
                    File dir = new File(ctx.getCacheDir(), "shared");
                    if (!dir.exists()) dir.mkdirs();
                    // 只取文件名部分，避免写出 shared 目录
                    String n = (fileName == null || fileName.length() == 0) ? "poster.png" : new File(fileName).getName();
                    if (n.length() == 0) n = "poster.png";
                    File f = new File(dir, n);
                    FileOutputStream fos = new FileOutputStream(f);
                    try { fos.write(bytes); } finally { fos.close(); }
                    // The name is URL-encoded so the URI path stays a single segment matching the
                    // file just written.
                    Uri uri = Uri.parse("content://cn.wellaro.zhaozhaopai.share/" + Uri.encode(n));
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("image/png");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    if (text != null && text.length() > 0) send.putExtra(Intent.EXTRA_TEXT, text);
                    // Read permission lets the receiving app open the content URI.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        Intent wx = new Intent(send);
                        wx.setPackage("com.tencent.mm"); // 微信
                        ctx.startActivity(wx);
                    } catch (Exception e) {
                        ctx.startActivity(Intent.createChooser(send, "分享海报到"));
                    }
                } catch (Exception e) {
                    Toast.makeText(ctx, "分享失败，请长按海报保存后手动发", Toast.LENGTH_LONG).show();
                }
        }
    }
}
