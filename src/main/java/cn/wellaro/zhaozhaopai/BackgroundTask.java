package cn.wellaro.zhaozhaopai;

import android.net.Uri;

import java.io.File;
import java.util.List;

final class BackgroundTask implements Runnable {
    public final int mode;
    final Object target;
    final Object tag;
    final Object extra;

    public BackgroundTask(MainActivity activity, String kind, String message) {
        this.mode = 1;
        this.target = activity;
        this.tag = kind;
        this.extra = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Object rawArg = this.extra;
                String arg = (String) this.tag;
                MainActivity mainActivity = (MainActivity) this.target;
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
                MainActivity.reportClientLog((MainActivity) this.target, (String) this.tag, (String) this.extra);
                break;
            case 2:
                try {
                    MainActivity.saveImageToGallery((MainActivity) this.target, (byte[]) this.extra, (String) this.tag);
                    ((MainActivity) this.target).showStatus("海报已保存到相册");
                    break;
                } catch (Throwable ignored2) {
                    ((MainActivity) this.target).showStatus("保存失败，请长按海报保存");
                    break;
                }
            case 3:
                ((ActionTask) this.target).bridge.activity.executor.execute(new TaskRunnable(this, 2));
                break;
            default:
                try {
                    VideoComposer.encodeAudio((VideoComposer) this.target, (List) this.extra);
                } catch (Throwable t) {
                    try {
                        VideoComposer.finishAudio((VideoComposer) this.target);
                    } catch (Throwable ignored6) {
                    }
                    VideoComposer.markAudioDone((VideoComposer) this.target);
                    synchronized (((VideoComposer) this.target).segLock) {
                        ((VideoComposer) this.target).segLock.notifyAll();
                    }
                    break;
                }
                VideoComposer.markAudioDone((VideoComposer) this.target);
                synchronized (((VideoComposer) this.target).segLock) {
                    ((VideoComposer) this.target).segLock.notifyAll();
                }
                break;
        }
    }

    public BackgroundTask(Object target, Object extra, Object tag, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.tag = tag;
    }
}
