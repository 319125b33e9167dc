package cn.wellaro.zhaozhaopai;

import android.net.Uri;

import java.io.File;
import java.util.List;

final class BackgroundTask implements Runnable {
    public final int mode;
    final Object activity;
    final Object tag;
    final Object extra;

    public BackgroundTask(MainActivity activity, String str, String str2) {
        this.mode = 1;
        this.activity = activity;
        this.tag = str;
        this.extra = str2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Object rawArg = this.extra;
                String arg = (String) this.tag;
                MainActivity mainActivity = (MainActivity) this.activity;
                File out = null;
                // Once handed to onLocalClipReady the copied file is left in place
                boolean keepFile = false;
                try {
                    try {
                        File outFile = new File(mainActivity.getCacheDir(), "capture");
                        if (!outFile.exists()) {
                            outFile.mkdirs();
                        }
                        out = new File(outFile, "pick_" + System.currentTimeMillis() + ".mp4");
                        Uri uri = (Uri) rawArg;
                        long n = MainActivity.copyUriToFile(mainActivity, uri, out);
                        if (n <= 0) {
                            try {
                                Thread.sleep(2000L);
                            } catch (Exception ignored) {
                            }
                            n = MainActivity.copyUriToFile(mainActivity, uri, out);
                        }
                        if (n <= 0) {
                            mainActivity.showStatus("这个视频还没保存好或读不到内容，请稍后在相册重新选一次");
                            mainActivity.reportCaptureFailure(arg, "这个视频还没保存好或读不到内容，请稍后在相册重新选一次");
                        } else {
                            if (!mainActivity.cancelledTokens.contains(arg)) {
                                mainActivity.onLocalClipReady(out, arg);
                                keepFile = true;
                                return;
                            }
                            mainActivity.resetUploadState();
                        }
                    } catch (Exception e) {
                        mainActivity.showStatus("读取视频失败，请重试");
                        mainActivity.reportCaptureFailure(arg, "读取视频失败，请重试");
                    }
                } finally {
                    if (!keepFile && out != null) {
                        try {
                            out.delete();
                        } catch (Exception ignored3) {
                        }
                    }
                }
                break;
            }
            case 1:
                MainActivity.reportClientLog((MainActivity) this.activity, (String) this.tag, (String) this.extra);
                break;
            case 2:
                try {
                    MainActivity.saveImageToGallery((MainActivity) this.activity, (byte[]) this.extra, (String) this.tag);
                    ((MainActivity) this.activity).showStatus("海报已保存到相册");
                    break;
                } catch (Throwable ignored2) {
                    ((MainActivity) this.activity).showStatus("保存失败，请长按海报保存");
                    break;
                }
            case 3:
                ((ActionTask) this.activity).bridge.activity.executor.execute(new TaskRunnable(this, 2));
                break;
            default:
                try {
                    VideoComposer.encodeAudio((VideoComposer) this.activity, (List) this.extra);
                } catch (Throwable th8) {
                    try {
                        VideoComposer.finishAudio((VideoComposer) this.activity);
                    } catch (Throwable ignored6) {
                    }
                    VideoComposer.markAudioDone((VideoComposer) this.activity);
                    synchronized (((VideoComposer) this.activity).segLock) {
                        ((VideoComposer) this.activity).segLock.notifyAll();
                    }
                    break;
                }
                VideoComposer.markAudioDone((VideoComposer) this.activity);
                synchronized (((VideoComposer) this.activity).segLock) {
                    ((VideoComposer) this.activity).segLock.notifyAll();
                }
                break;
        }
    }

    public BackgroundTask(Object target, Object extra, Object tag, int mode) {
        this.mode = mode;
        this.activity = target;
        this.extra = extra;
        this.tag = tag;
    }
}
