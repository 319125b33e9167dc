package cn.wellaro.zhaozhaopai;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

final class MediaTask implements Runnable {
    final MainActivity activity;
    final File file;
    final String token;
    public final int mode;

    public MediaTask(MainActivity activity, File file, String token) {
        this.mode = 1;
        this.activity = activity;
        this.file = file;
        this.token = token;
    }

    public MediaTask(MainActivity activity, String token, File file, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.onLocalClipReady(this.file, this.token);
                return;
            case 1:
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    Bitmap fullFrame;
                    try {
                        retriever.setDataSource(this.file.getAbsolutePath());
                        fullFrame = retriever.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } finally {
                        try {
                            retriever.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (fullFrame != null) {
                        int width = fullFrame.getWidth();
                        int height = fullFrame.getHeight();
                        if (width > 0 && height > 0) {
                            Bitmap thumb = Bitmap.createScaledBitmap(fullFrame, 120, Math.max(2, Math.round((float) (height * 120) / (float) width)), true);
                            if (thumb != fullFrame) {
                                fullFrame.recycle();
                            }
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            thumb.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                            thumb.recycle();
                            String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                            // The thumbnail is logged in numbered chunks of at most 4000 characters
                            int per = 4000;
                            int idx = 0;
                            int parts = (b64.length() + per - 1) / per;
                            for (int p = 0; p < parts; p++) {
                                MainActivity.reportClientLog(this.activity, "thumb", "token=" + this.token + " " + (p + 1) + "/" + parts + " " + b64.substring(idx, Math.min(b64.length(), idx + per)));
                                idx += per;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                } catch (Throwable ignored2) {
                    return;
                }
            case 2:
                if (!this.activity.processedTokens.contains(this.token) && !this.activity.cancelledTokens.contains(this.token) && this.file.exists() && this.file.length() > 0) {
                    new Thread(new TaskRunnable(this, 1)).start();
                    return;
                }
                return;
            default:
                this.activity.localClipFiles.remove(this.token);
                this.activity.processedTokens.remove(this.token);
                try {
                    this.file.delete();
                    return;
                } catch (Exception ignored3) {
                    return;
                }
        }
    }
}
