/*
 * Hosts a full-screen WebView page and does the native video work it asks for: recording or
 * picking clips, uploading them or keeping them as local files, composing a final video, handing
 * it to other apps, saving posters and videos to the gallery, and downloading app updates. Results
 * go back to the page as small JavaScript snippets that call window.__zzp* hooks, each wrapped in
 * try/catch and an existence check, and are passed to a UiActionRunnable on the UI thread. A
 * capture is tracked by a token: captureToken holds the one in progress, cancelledTokens collects
 * tokens whose work must stop, uploading and uploadStartTime block a new capture, and the zzp_cap
 * preferences keep the token and start time so onCreate can resume it. Work runs on the UI thread,
 * on new threads and on a thread named native-compose, so fields read across threads are volatile
 * or concurrent collections. onCreate stops the activity unless the signing certificate digest
 * matches a fixed value.
 */
package cn.wellaro.zhaozhaopai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request codes used here: 1001 answers the WebView file chooser, 1002 the WebView camera and
 * microphone permission, 1003 a video capture that returns a result, 1004 a camera app started
 * only to record, 1005 the video-read permission, and 1006 the action saved by
 * requestStoragePermission.
 */
public class MainActivity
extends Activity {
    /**
     * Package names of common camera apps, tried in order by startCapture and hasCameraApp when no
     * camera intent resolves.
     */
    private static final String[] cameraPackages;
    /**
     * Packages that shareVideo and tryShareToAnyApp target directly, each only if getPackageInfo
     * finds it installed.
     */
    private static final String[] lemonPackages;
    /**
     * Packages offered first in the publish chooser, each only if installed.
     */
    private static final String[] publishPackages;
    /**
     * Static, so the crash handler is installed once per process even when the activity is created
     * again.
     */
    private static boolean exceptionHandlerInstalled;
    WebView webView;
    ProgressBar progressBar;
    /**
     * Pending WebView file-chooser callback; onActivityResult for code 1001 answers it once and
     * clears it.
     */
    ValueCallback filePathCallback;
    /**
     * WebView permission request held while the system camera and microphone dialog (code 1002) is
     * open.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Capture URI checked by the code 1001 branch when the chooser returns neither data nor clip
     * data.
     */
    Uri captureUri;
    /**
     * Token of the capture in progress; a non-null value makes startCaptureWithToken and
     * startCaptureQuietly refuse another capture.
     */
    volatile String captureToken;
    /**
     * Placeholder file in cache/capture that a camera writes into through the output URI; deleted
     * whenever that capture ends without using it.
     */
    private File captureFile;
    /**
     * Set when a camera app was started in a way that returns no video, so onResume knows to look
     * the recording up itself.
     */
    private boolean captureLaunched;
    /**
     * Capture start in milliseconds; waitForCapturedVideo uses it as the lower bound for the
     * MediaStore query, 0 meaning unknown.
     */
    private long captureStartTime;
    /**
     * Action waiting on the video-read permission request (code 1005); at most one is kept, so a
     * second request replaces the first.
     */
    private Runnable pendingStorageAction;
    /**
     * True while a captured video is being read or uploaded; resetUploadState clears it at every
     * exit of that work.
     */
    volatile boolean uploading;
    private volatile long uploadStartTime;
    /**
     * Thread-safe set of tokens whose capture was cancelled, failed or finished; upload and
     * polling check it to stop early.
     */
    final Set cancelledTokens;
    /**
     * Maps a token or clip key to a finished local video file, so findComposedFile can resolve it
     * without touching the disk layout.
     */
    final ConcurrentHashMap localClipFiles;
    final Set processedTokens;
    int lastOfferedVersionCode;
    final ExecutorService executor;
    /**
     * Non-null while a composition runs; startCompose refuses a second one until it is cleared.
     */
    volatile VideoComposer composeTask;
    volatile String composeToken;
    volatile String pendingPublishToken;
    /**
     * Action saved by requestStoragePermission until the code 1006 permission result arrives.
     */
    Runnable pendingPermissionAction;
    /**
     * DownloadManager id of the update download, -1 when none is being tracked.
     */
    long downloadId;
    /**
     * Receiver for finished downloads, registered lazily on the first update download and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver downloadReceiver;

    static {
        cameraPackages = new String[]{"com.zte.camera", "com.nubia.camera", "com.android.camera", "com.google.android.GoogleCamera", "com.miui.camera", "com.huawei.camera", "com.oppo.camera", "com.vivo.camera", "com.samsung.android.camera", "com.sec.android.app.camera", "com.coloros.camera"};
        lemonPackages = new String[]{"com.lemon.lv", "com.lemon.lvoverseas"};
        publishPackages = new String[]{"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.smile.gifmaker", "com.kuaishou.nebula", "com.xingin.xhs", "tv.danmaku.bili"};
        exceptionHandlerInstalled = false;
    }

    public MainActivity() {
        this.captureUri = null;
        this.captureToken = null;
        this.captureFile = null;
        this.captureLaunched = false;
        this.captureStartTime = 0L;
        this.pendingStorageAction = null;
        this.uploading = false;
        this.uploadStartTime = 0L;
        // newSetFromMap over a ConcurrentHashMap gives a set that the UI thread and worker threads
        // can use at the same time.
        this.cancelledTokens = Collections.newSetFromMap(new ConcurrentHashMap());
        this.localClipFiles = new ConcurrentHashMap();
        this.processedTokens = Collections.newSetFromMap(new ConcurrentHashMap());
        this.lastOfferedVersionCode = 0;
        // Single-thread executor, so tasks submitted to it run one after another in submission
        // order.
        this.executor = Executors.newSingleThreadExecutor();
        this.composeTask = null;
        this.composeToken = null;
        this.pendingPublishToken = null;
        this.pendingPermissionAction = null;
        this.downloadId = -1L;
        this.downloadReceiver = null;
    }

    /**
     * Shows the message as status and also calls the page hook __zzpJianyingResult with the
     * success flag; JSONObject.quote turns the message into a quoted, escaped JavaScript string,
     * and null becomes "".
     */
    private void sendCaptureResult(boolean success, String message) {
        this.showStatus(message);
        String script = "try{window.__zzpJianyingResult&&window.__zzpJianyingResult(" + (success ? "true" : "false") + "," + JSONObject.quote(message == null ? "" : message) + ")}catch(e){}";
        this.runOnUiThread(new UiActionRunnable(this, script, 0));
    }

    /**
     * Same pattern as sendCaptureResult, but for the publish flow and its __zzpPublishResult hook.
     */
    private void sendPublishResult(boolean success, String message) {
        this.showStatus(message);
        String script = "try{window.__zzpPublishResult&&window.__zzpPublishResult(" + (success ? "true" : "false") + "," + JSONObject.quote(message == null ? "" : message) + ")}catch(e){}";
        this.runOnUiThread(new UiActionRunnable(this, script, 0));
    }

    /**
     * The one setting for the servers: the system property zzp.server (for example
     * http://127.0.0.1:8080) replaces the scheme and host of the given server URLs; unset, they stay.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("zzp.server");
        return server == null || server.length() == 0 ? url : url.replaceFirst("^https://(video|media)\\.example", server);
    }

    /**
     * Static accessor so code outside this class can clear the compose token.
     */
    static void clearComposeToken(MainActivity mainActivity) {
        mainActivity.composeToken = null;
    }

    /**
     * Starts a new thread for each entry so a caller on the UI thread returns at once; the
     * BackgroundTask receives the kind and message.
     */
    final void reportLog(String kind, String message) {
        new Thread(new BackgroundTask(this, kind, message)).start();
    }

    /**
     * Builds a single log line with the name, the size in whole kilobytes, and the duration,
     * width, height, MIME type and audio flag read by MediaMetadataRetriever, then reports it as
     * kind "jy".
     */
    private void logVideoInfo(File file, String name) {
        StringBuilder stringBuilder = new StringBuilder("share file=");
        // Integer division rounds down, so a 1,500-byte file is logged as 1KB and anything under
        // 1,024 bytes as 0KB.
        stringBuilder.append(name).append(" size=").append(file.length() / 1024L).append("KB");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            stringBuilder.append(" dur=").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).append(" w=").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)).append(" h=").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)).append(" mime=").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)).append(" audio=").append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        }
        catch (Throwable throwable) {
            // If the file cannot be parsed, the error class and message are appended in place of
            // the metadata, and the line is still reported.
            stringBuilder.append(" mmr_error=").append(throwable.getClass().getSimpleName()).append(':').append(throwable.getMessage());
        }
        finally {
            try {
                // The retriever is released on both paths; an error during release is ignored so
                // that it cannot hide the log.
                retriever.release();
            }
            catch (Throwable ignored) {}
        }
        this.reportLog("jy", stringBuilder.toString());
    }

    /**
     * Quick MP4 check used by downloadFile: the file must be a regular file of at least 1,024
     * bytes whose first 12 bytes carry the ftyp box type; any I/O error counts as not valid.
     */
    private static boolean isValidMp4(File file) {
        FileInputStream input = null;
        try {
            if (!file.isFile() || file.length() < 1024L) {
                return false;
            }
            input = new FileInputStream(file);
            byte[] header = new byte[12];
            int filled = 0;
            // read may return fewer bytes than asked, so the loop keeps filling the 12-byte header
            // until it is full or the stream ends.
            while (filled < 12) {
                int read = input.read(header, filled, 12 - filled);
                if (read <= 0) break;
                filled += read;
            }
            if (filled < 12) return false;
            // bytes 4..7 spell the MP4 box type "ftyp"
            return header[4] == 102 && header[5] == 116 && header[6] == 121 && header[7] == 112;
        }
        catch (Throwable throwable) {
            return false;
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Marks the token cancelled so running uploads and MediaStore polling stop, clears the upload
     * flag and the saved capture preferences, then tells the page through __zzpCapCanceled; a null
     * token does nothing.
     */
    final void cancelCapture(String token) {
        if (token == null) return;
        this.cancelledTokens.add(token);
        this.resetUploadState();
        this.clearCapturePrefs();
        try {
            String script = "try{window.__zzpCapCanceled&&window.__zzpCapCanceled('" + token + "')}catch(e){}";
            this.runOnUiThread(new UiActionRunnable(this, script, 3));
        }
        catch (Exception ignored) {}
    }

    /**
     * Gets a finished video into another app. It looks for a local composed file first and
     * otherwise downloads an http source into cache/jy. It then publishes the file to MediaStore,
     * or copies it into cache/shared behind the app's share authority, and opens a chooser with
     * installed lemonPackages targets listed first. Every outcome is reported through
     * sendCaptureResult.
     */
    static void shareVideo(MainActivity activity, String source, String title) {
        try {
            File file = activity.findComposedFile(source);
            if (file == null && source != null && source.startsWith("http")) {
                activity.showStatus("\u6b63\u5728\u51c6\u5907\u6210\u7247\u2026");
                File dir = new File(activity.getCacheDir(), "jy");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File downloaded = new File(dir, "src_" + System.currentTimeMillis() + ".mp4");
                // downloadFile deletes anything that is not a valid MP4, so a failed download
                // leaves file null and falls into the message below.
                if (MainActivity.downloadFile(downloaded, source)) {
                    file = downloaded;
                }
            }
            // Covers three cases: no local file and no http source, a failed download, and a local
            // file that has since become empty.
            if (file == null || !file.exists() || file.length() <= 0L) {
                activity.sendCaptureResult(false, "\u672c\u673a\u6210\u7247\u6587\u4ef6\u5df2\u6e05\u7406\uff0c\u8bf7\u91cd\u65b0\u5408\u6210\u540e\u518d\u7528\u526a\u6620\u6253\u5f00");
                return;
            }
            String name = MainActivity.sanitizeVideoName(title);
            activity.logVideoInfo(file, name);
            Uri uri = null;
            try {
                // A MediaStore failure is not fatal; uri stays null and the cache copy below is
                // used instead.
                uri = activity.saveVideoToMediaStore(file, name);
            }
            catch (Throwable ignored) {}
            if (uri == null) {
                File sharedDir = new File(activity.getCacheDir(), "shared");
                if (!sharedDir.exists()) {
                    sharedDir.mkdirs();
                }
                try {
                    File[] oldFiles = sharedDir.listFiles();
                    if (oldFiles != null) {
                        // Copies older than 86,400,000 ms (24 × 60 × 60 × 1000, one day) are
                        // removed before a new one is added, so the share folder does not keep
                        // growing.
                        long cutoff = System.currentTimeMillis() - 86400000L;
                        for (File oldFile : oldFiles) {
                            if (oldFile != null && oldFile.lastModified() < cutoff) {
                                oldFile.delete();
                            }
                        }
                    }
                }
                catch (Throwable ignored) {}
                File sharedFile = new File(sharedDir, "jy_" + System.currentTimeMillis() + ".mp4");
                // copyFile closes the FileOutputStream it is given, on success and on failure.
                MainActivity.copyFile(file, new FileOutputStream(sharedFile));
                // The URI names the copy by its encoded file name under the app's share authority,
                // so the receiving app reads it through a content provider and not through a file
                // path.
                uri = Uri.parse("content://cn.wellaro.zhaozhaopai.share/" + Uri.encode(sharedFile.getName()));
            }
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("video/mp4");
            sendIntent.putExtra("android.intent.extra.STREAM", uri);
            sendIntent.putExtra("android.intent.extra.TITLE", name);
            sendIntent.putExtra("android.intent.extra.SUBJECT", name);
            try {
                // ClipData carries the same URI so the read grant below reaches the receiving app;
                // if it cannot be built the intent is still sent with only the stream extra.
                sendIntent.setClipData(ClipData.newUri(activity.getContentResolver(), name, uri));
            }
            catch (Throwable ignored) {}
            // Without the read grant the receiving app could not open the content URI.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(sendIntent, "\u9009\u62e9\u5e94\u7528\u6253\u5f00\u6210\u7247\uff08\u9009\u300c\u526a\u6620\u300d\uff09");
            // The chooser carries the grant as well, so it applies to whichever target the user
            // picks.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ArrayList<Intent> initialIntents = new ArrayList<>();
            for (String packageName : MainActivity.lemonPackages) {
                boolean installed = false;
                try {
                    // getPackageInfo throws for a package that is not installed, which leaves
                    // installed false and skips that package.
                    activity.getPackageManager().getPackageInfo(packageName, 0);
                    installed = true;
                }
                catch (Throwable ignored) {}
                if (!installed) continue;
                Intent targeted = new Intent("android.intent.action.SEND");
                targeted.setType("video/mp4");
                targeted.setPackage(packageName);
                targeted.putExtra("android.intent.extra.STREAM", uri);
                targeted.putExtra("android.intent.extra.TITLE", name);
                try {
                    targeted.setClipData(ClipData.newUri(activity.getContentResolver(), name, uri));
                }
                catch (Throwable ignored) {}
                targeted.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                initialIntents.add(targeted);
            }
            if (initialIntents.size() > 0) {
                // EXTRA_INITIAL_INTENTS shows these package-specific targets at the top of the
                // chooser, ahead of the apps that resolve the generic intent.
                chooser.putExtra("android.intent.extra.INITIAL_INTENTS", initialIntents.toArray(new Intent[0]));
            }
            try {
                activity.startActivity(chooser);
                activity.sendCaptureResult(true, "\u8bf7\u5728\u7cfb\u7edf\u9762\u677f\u4e2d\u9009\u62e9\u300c\u526a\u6620\u300d\u6253\u5f00\u6210\u7247");
            }
            catch (Throwable throwable) {
                // If the chooser cannot be started, a direct send to an installed lemon package is
                // tried; when that also fails, the original error is rethrown and reported as a
                // failure by the outer catch.
                if (!activity.tryShareToAnyApp(uri, name)) {
                    throw throwable;
                }
                activity.sendCaptureResult(true, "\u5df2\u53d1\u9001\u5230\u526a\u6620\uff0c\u8bf7\u5728\u526a\u6620\u91cc\u786e\u8ba4\u5bfc\u5165");
            }
        }
        catch (Throwable throwable) {
            activity.sendCaptureResult(false, "\u6253\u5f00\u5931\u8d25\uff1a" + throwable.getMessage());
        }
    }

    /**
     * Like cancelCapture, but calls the page hook __zzpCapFailed with the reason as a quoted
     * string so the page can show why the capture ended.
     */
    final void reportCaptureFailure(String token, String reason) {
        if (token == null) return;
        this.cancelledTokens.add(token);
        this.resetUploadState();
        this.clearCapturePrefs();
        try {
            String script = "try{window.__zzpCapFailed&&window.__zzpCapFailed('" + token + "'," + JSONObject.quote(reason == null ? "" : reason) + ")}catch(e){}";
            this.runOnUiThread(new UiActionRunnable(this, script, 4));
        }
        catch (Exception ignored) {}
    }

    /**
     * Publish counterpart of shareVideo: downloads go to cache/publish, files older than one day
     * are cleared first, the trimmed caption goes in as EXTRA_TEXT, and installed publishPackages
     * are listed first. Unlike shareVideo there is no direct-send fallback; a failed start reaches
     * the outer catch and is reported through sendPublishResult.
     */
    static void publishVideo(MainActivity activity, String source, String title, String caption) {
        try {
            File file = activity.findComposedFile(source);
            if (file == null && source != null && source.startsWith("http")) {
                activity.showStatus("\u6b63\u5728\u51c6\u5907\u6210\u7247\u2026");
                File dir = new File(activity.getCacheDir(), "publish");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try {
                    File[] oldFiles = dir.listFiles();
                    if (oldFiles != null) {
                        long cutoff = System.currentTimeMillis() - 86400000L;
                        for (File oldFile : oldFiles) {
                            if (oldFile != null && oldFile.lastModified() < cutoff) {
                                oldFile.delete();
                            }
                        }
                    }
                }
                catch (Throwable ignored) {}
                File downloaded = new File(dir, "pub_" + System.currentTimeMillis() + ".mp4");
                if (MainActivity.downloadFile(downloaded, source)) {
                    file = downloaded;
                }
            }
            if (file == null || !file.exists() || file.length() <= 0L) {
                activity.sendPublishResult(false, "\u6210\u7247\u6587\u4ef6\u5df2\u6e05\u7406\uff0c\u8bf7\u91cd\u65b0\u5408\u6210\u540e\u518d\u53d1\u5e03");
                return;
            }
            String name = MainActivity.sanitizeVideoName(title);
            // A null caption becomes "", and buildShareIntent then leaves out EXTRA_TEXT
            // altogether.
            String text = caption == null ? "" : caption.trim();
            Uri uri;
            try {
                uri = activity.saveVideoToMediaStore(file, name);
            }
            catch (Throwable throwable) {
                uri = null;
            }
            if (uri == null) {
                File sharedDir = new File(activity.getCacheDir(), "shared");
                if (!sharedDir.exists()) {
                    sharedDir.mkdirs();
                }
                File sharedFile = new File(sharedDir, "pub_" + System.currentTimeMillis() + ".mp4");
                MainActivity.copyFile(file, new FileOutputStream(sharedFile));
                uri = Uri.parse("content://cn.wellaro.zhaozhaopai.share/" + Uri.encode(sharedFile.getName()));
            }
            // The generic intent (null package) lets any app that accepts video/mp4 appear in the
            // chooser.
            Intent chooser = Intent.createChooser(activity.buildShareIntent(uri, name, text, null), "\u9009\u62e9\u53d1\u5e03\u5e73\u53f0\uff08\u6296\u97f3/\u5feb\u624b/\u5c0f\u7ea2\u4e66\u2026\uff09");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ArrayList<Intent> initialIntents = new ArrayList<>();
            for (String packageName : MainActivity.publishPackages) {
                boolean installed;
                try {
                    activity.getPackageManager().getPackageInfo(packageName, 0);
                    installed = true;
                }
                catch (Throwable throwable) {
                    installed = false;
                }
                if (!installed) continue;
                // Each installed platform gets its own intent pinned to its package, with the same
                // URI, title and text.
                initialIntents.add(activity.buildShareIntent(uri, name, text, packageName));
            }
            if (!initialIntents.isEmpty()) {
                chooser.putExtra("android.intent.extra.INITIAL_INTENTS", initialIntents.toArray(new Intent[0]));
            }
            activity.startActivity(chooser);
            activity.sendPublishResult(true, "\u8bf7\u9009\u62e9\u5e73\u53f0\u53d1\u5e03\uff1b\u80cc\u666f\u97f3\u4e50\u5728\u5e73\u53f0\u91cc\u81ea\u5df1\u9009");
        }
        catch (Throwable throwable) {
            activity.sendPublishResult(false, "\u6253\u5f00\u53d1\u5e03\u9762\u677f\u5931\u8d25\uff1a" + throwable.getMessage());
        }
    }

    /**
     * Queues an APK download through DownloadManager, remembers its id and registers a receiver
     * for download completion once. If anything throws, it opens the URL in a browser, and if that
     * also fails it shows a toast.
     */
    final void downloadApk(String url, String version) {
        try {
            DownloadManager downloadManager = (DownloadManager) this.getSystemService("download");
            // The version is used in the file name only if it is 1 to 24 characters from letters,
            // digits, dot, underscore and dash: "2.3.1" gives zhaozhaopai-2.3.1.apk, while a null
            // or longer value gives a timestamped name.
            String fileName = version != null && version.matches("[0-9A-Za-z._-]{1,24}") ? "zhaozhaopai-" + version + ".apk" : "zhaozhaopai-" + System.currentTimeMillis() + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("\u7167\u7740\u62cd \u65b0\u7248\u672c");
            request.setDescription("\u6b63\u5728\u4e0b\u8f7d\u5b89\u88c5\u5305\u2026");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            try {
                // If the public Downloads destination cannot be set, the request keeps
                // DownloadManager's default location and is still queued.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            catch (Exception ignored) {}
            // A new enqueue replaces the tracked id, so the receiver can tell this download apart
            // from older ones.
            this.downloadId = downloadManager.enqueue(request);
            if (this.downloadReceiver == null) {
                this.downloadReceiver = new DownloadReceiver(this, downloadManager);
                try {
                    IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
                    // From API 33 registration goes through
                    // NotificationHelper.registerReceiverCompat; older versions use the plain
                    // registerReceiver call.
                    if (Build.VERSION.SDK_INT >= 33) {
                        NotificationHelper.registerReceiverCompat(this, this.downloadReceiver, filter);
                    } else {
                        this.registerReceiver(this.downloadReceiver, filter);
                    }
                }
                catch (Throwable throwable) {
                    // If registration fails the field goes back to null, so the next download
                    // tries to register again and onDestroy does not unregister a receiver that
                    // was never registered.
                    this.downloadReceiver = null;
                }
            }
            Toast.makeText(this, "\u5df2\u5f00\u59cb\u4e0b\u8f7d\uff0c\u5b8c\u6210\u540e\u4f1a\u81ea\u52a8\u5f39\u51fa\u5b89\u88c5", Toast.LENGTH_LONG).show();
        }
        catch (Exception exception) {
            try {
                this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
            catch (Exception fallbackException) {
                Toast.makeText(this, "\u8bf7\u7528\u6d4f\u89c8\u5668\u6253\u5f00\u94fe\u63a5\u4e0b\u8f7d", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads a local video as a raw POST body to /api/clip/up with the token in the query. It
     * reports stage "up" with percentages while sending and "proc" at 100 on HTTP 200, and any
     * other result becomes a capture failure. The network I/O blocks, so it must run off the main
     * thread. The finally block always calls resetUploadState, whichever way the method exits.
     */
    static void uploadVideo(MainActivity activity, File file, String token) {
        if (token == null || token.length() == 0) {
            // An empty token has no page capture to report to, so only the upload flag is cleared.
            activity.resetUploadState();
            return;
        }
        HttpURLConnection connection = null;
        FileInputStream input = null;
        try {
            if (file == null || !file.exists() || file.length() <= 0L) {
                activity.showStatus("\u6ca1\u8bfb\u5230\u89c6\u9891\u5185\u5bb9\uff08\u53ef\u80fd\u8fd8\u5728\u4fdd\u5b58\uff09\uff0c\u8bf7\u91cd\u65b0\u9009\u4e00\u6b21");
                activity.reportCaptureFailure(token, "\u6ca1\u8bfb\u5230\u89c6\u9891\u5185\u5bb9\uff08\u53ef\u80fd\u8fd8\u5728\u4fdd\u5b58\uff09\uff0c\u8bf7\u91cd\u65b0\u9009\u4e00\u6b21");
                return;
            }
            // 314,572,800 bytes is 300 × 1024 × 1024, a 300 MiB limit checked before any network
            // work.
            if (file.length() > 314572800L) {
                activity.showStatus("\u89c6\u9891\u592a\u5927\uff0c\u8bf7\u62cd\u77ed\u4e00\u70b9");
                activity.reportCaptureFailure(token, "\u89c6\u9891\u592a\u5927\uff0c\u8bf7\u62cd\u77ed\u4e00\u70b9");
                return;
            }
            activity.showStatus("\u6b63\u5728\u4e0a\u4f20\u89c6\u9891\u2026");
            activity.reportCaptureStatus(0, token, "up");
            // URLEncoder keeps the token intact in the query, and serverUrl can point the upload
            // at another server.
            String uploadUrl = MainActivity.serverUrl("https://video.example/api/clip/up?token=" + URLEncoder.encode(token, "UTF-8"));
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setConnectTimeout(15000);
            // The 180-second read timeout leaves time for the server to answer after it has
            // received a large body.
            connection.setReadTimeout(180000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "video/mp4");
            connection.setRequestProperty("X-Ext", "mp4");
            connection.setRequestProperty("User-Agent", "ZZPApp/" + activity.getVersionCode());
            // Fixed-length streaming sets Content-Length to the file size and sends chunks as they
            // are written, so the whole file is never held in memory.
            connection.setFixedLengthStreamingMode(file.length());
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            input = new FileInputStream(file);
            byte[] buffer = new byte[65536];
            long total = file.length();
            long sent = 0L;
            int lastPercent = -1;
            while (true) {
                int read = input.read(buffer);
                if (read <= 0) break;
                // The cancel check runs before each 64 KB chunk is written, so a cancelled token
                // stops within one chunk. The page was already told by whoever cancelled, so this
                // path only shows a status.
                if (activity.cancelledTokens.contains(token)) {
                    input.close();
                    try {
                        output.close();
                    }
                    catch (Exception ignored) {}
                    activity.showStatus("\u5df2\u53d6\u6d88\u672c\u6b21\u4e0a\u4f20");
                    return;
                }
                output.write(buffer, 0, read);
                sent += read;
                // Math.max avoids dividing by zero; for example, 6,553,600 bytes sent of
                // 20,000,000 gives 32 percent.
                int percent = (int) (100L * sent / Math.max(1L, total));
                // report progress in steps of at least 5%
                if (percent >= lastPercent + 5 && percent <= 100) {
                    activity.reportCaptureStatus(percent, token, "up");
                    lastPercent = percent;
                }
            }
            input.close();
            output.flush();
            output.close();
            // getResponseCode waits for the server's answer after the body has been closed.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                activity.reportCaptureStatus(100, token, "proc");
                activity.showStatus("\u2705 \u89c6\u9891\u5df2\u4e0a\u4f20\uff0c\u6b63\u5728\u586b\u5165\u2026");
                return;
            }
            String errorBody = "";
            try {
                // getErrorStream holds the body of a non-2xx response; it may be null, and then
                // the body stays "".
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    errorBody = builder.toString();
                }
            }
            catch (Exception ignored) {}
            // A 400 whose body mentions "empty" gets the message asking the user to pick the video
            // again; any other code, for example 500, is shown with its number.
            String message = responseCode == 400 && errorBody.contains("empty") ? "\u89c6\u9891\u5185\u5bb9\u6ca1\u8bfb\u5230\uff0c\u8bf7\u5728\u76f8\u518c\u91cc\u91cd\u65b0\u9009\u4e00\u6b21" : "\u4e0a\u4f20\u5931\u8d25\uff08" + responseCode + "\uff09\uff0c\u8bf7\u91cd\u8bd5";
            activity.showStatus(message);
            activity.reportCaptureFailure(token, message);
        }
        catch (Exception exception) {
            activity.showStatus("\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
            activity.reportCaptureFailure(token, "\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5");
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
            activity.resetUploadState();
        }
    }

    /**
     * Polls MediaStore for the newest video added since the capture began, for camera apps that
     * return no URI. A row with a positive size is handed to processCapturedUri; otherwise a
     * CaptureRetryTask is posted while attempt is below 5. When attempt reaches 5 the capture is
     * cancelled. quiet shortens the delay and suppresses the final message.
     */
    final void waitForCapturedVideo(String token, int attempt, boolean quiet) {
        if (token == null) {
            return;
        }
        // A capture cancelled while polling stops here without querying again.
        if (this.cancelledTokens.contains(token)) {
            this.resetUploadState();
            return;
        }
        // The upload flag is set on the first call only, so uploadStartTime measures the whole
        // wait across retries.
        if (!this.uploading) {
            this.uploading = true;
            this.uploadStartTime = System.currentTimeMillis();
            this.reportCaptureStatus(-1, token, "read");
        }
        long since = this.captureStartTime;
        // With no recorded start time the query looks back 120,000 ms, which is two minutes.
        if (since <= 0L) {
            since = System.currentTimeMillis() - 120000L;
        }
        Cursor cursor = null;
        Uri uri = null;
        try {
            Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{"_id", "date_added", "_size"};
            // date_added is in seconds; allow a little clock slack
            long minDateAdded = Math.max(0L, since / 1000L - 10L);
            // Sorting by date_added descending makes the first row the most recently added video.
            cursor = this.getContentResolver().query(videosUri, projection, "date_added>=?", new String[]{String.valueOf(minDateAdded)}, "date_added DESC");
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                // A size of 0 means the newest video is not written out yet, so uri stays null and
                // the next attempt checks again.
                if (cursor.getLong(2) > 0L) {
                    uri = ContentUris.withAppendedId(videosUri, id);
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception ignored) {}
            }
        }
        if (uri != null) {
            this.processCapturedUri(uri, token);
            return;
        }
        if (attempt < 5) {
            if (attempt == 0) {
                this.showStatus("\u6b63\u5728\u8bfb\u53d6\u521a\u62cd\u7684\u89c6\u9891\u2026");
            }
            // quiet waits 800 ms per retry instead of 1,000 ms.
            this.webView.postDelayed(new CaptureRetryTask(this, token, attempt, quiet), quiet ? 800L : 1000L);
            return;
        }
        this.resetUploadState();
        // cancelCapture tells the page, so it stops waiting for a clip that was not found.
        this.cancelCapture(token);
        if (!quiet) {
            this.showStatus("\u6ca1\u627e\u5230\u521a\u62cd\u7684\u89c6\u9891\uff0c\u5df2\u7ed3\u675f\u672c\u6b21\u62cd\u6444\uff0c\u53ef\u4ee5\u91cd\u62cd\u6216\u4ece\u76f8\u518c\u9009");
        }
    }

    /**
     * Saves PNG bytes to the gallery under Pictures in the app folder. From API 29 it inserts a
     * pending MediaStore row, writes the bytes through the content resolver and clears is_pending;
     * before API 29 it writes the file directly and inserts a row pointing at its path. It throws
     * when the row or stream cannot be opened, so the caller can report the failure.
     */
    static void saveImageToGallery(MainActivity activity, byte[] data, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("mime_type", "image/png");
        values.put("title", name);
        if (Build.VERSION.SDK_INT >= 29) {
            values.put("relative_path", Environment.DIRECTORY_PICTURES + "/\u7167\u7740\u62cd");
            // is_pending 1 hides the item from other apps until the write below finishes.
            values.put("is_pending", Integer.valueOf(1));
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new Exception("\u65e0\u6cd5\u5199\u5165\u76f8\u518c");
            }
            OutputStream output = activity.getContentResolver().openOutputStream(uri);
            if (output == null) {
                throw new Exception("\u65e0\u6cd5\u5199\u5165\u76f8\u518c");
            }
            try {
                output.write(data);
                output.flush();
            }
            finally {
                try {
                    output.close();
                }
                catch (Throwable ignored) {}
            }
            ContentValues doneValues = new ContentValues();
            doneValues.put("is_pending", Integer.valueOf(0));
            // Clearing is_pending makes the finished image visible in the gallery.
            activity.getContentResolver().update(uri, doneValues, null, null);
            return;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "\u7167\u7740\u62cd");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File imageFile = new File(dir, name);
        FileOutputStream output = new FileOutputStream(imageFile);
        try {
            output.write(data);
            output.flush();
        }
        finally {
            try {
                output.close();
            }
            catch (Throwable ignored) {}
        }
        // Before API 29 the row is tied to the file through the _data column.
        values.put("_data", imageFile.getAbsolutePath());
        if (activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) == null) {
            Uri.fromFile(imageFile);
        }
    }

    final File findComposedFile(String source) {
        if (source == null) return null;
        int index = source.indexOf("/__localclip__/");
        if (index >= 0) {
            source = source.substring(index + "/__localclip__/".length());
        }
        if ((index = source.indexOf('?')) >= 0) {
            source = source.substring(0, index);
        }
        File file = (File) this.localClipFiles.get(source);
        // A mapped file that was deleted or emptied falls through to the disk checks.
        if (file != null && file.exists() && file.length() > 0L) {
            return file;
        }
        try {
            File composeDir = this.getComposeDir();
            File composed = new File(composeDir, "out_" + source + ".mp4");
            // isInsideDir rejects a key whose canonical path leaves the directory; for example,
            // ../x gives a parent other than compose.
            if (MainActivity.isInsideDir(composeDir, composed) && composed.exists() && composed.length() > 0L) {
                this.localClipFiles.put(source, composed);
                return composed;
            }
            File cacheComposeDir = new File(this.getCacheDir(), "compose");
            composed = new File(cacheComposeDir, "out_" + source + ".mp4");
            if (MainActivity.isInsideDir(cacheComposeDir, composed) && composed.exists() && composed.length() > 0L) {
                this.localClipFiles.put(source, composed);
                return composed;
            }
        }
        catch (Throwable ignored) {}
        return null;
    }

    /**
     * Passes only when the file's canonical parent is the directory itself; a file in a subfolder
     * such as a/b does not pass.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Sends compose progress to __zzpComposeProgress; null token and stage become "", while
     * percent is written as a bare number.
     */
    static void sendComposeProgress(MainActivity activity, String token, int percent, String stage) {
        String script = "try{window.__zzpComposeProgress&&window.__zzpComposeProgress(" + JSONObject.quote(token == null ? "" : token) + "," + percent + "," + JSONObject.quote(stage == null ? "" : stage) + ")}catch(e){}";
        activity.runOnUiThread(new UiActionRunnable(activity, script, 0));
    }

    /**
     * A blank or null name becomes a timestamped default. Each run of the characters \ / : * ? " <
     * > | and whitespace becomes one underscore, and .png is added unless the name already ends
     * with it in any case. Example: "my poster?.PNG" becomes "my_poster_.PNG".
     */
    private static String sanitizeImageName(String name) {
        String result = name == null || name.trim().length() == 0 ? "\u9080\u8bf7\u6d77\u62a5_" + System.currentTimeMillis() + ".png" : name;
        result = result.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (!result.toLowerCase().endsWith(".png")) {
            result = result.concat(".png");
        }
        return result;
    }

    /**
     * Same rules with .mp4. Example: "Trip: day 1" becomes "Trip_day_1.mp4", because ": " is a
     * single run replaced by one underscore.
     */
    static String sanitizeVideoName(String name) {
        String result = name == null || name.trim().length() == 0 ? "\u7167\u7740\u62cd_\u6210\u7247_" + System.currentTimeMillis() + ".mp4" : name;
        result = result.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (!result.toLowerCase().endsWith(".mp4")) {
            result = result.concat(".mp4");
        }
        return result;
    }

    /**
     * Hands the finished URL and byte size to __zzpComposeDone; size is written as a bare number.
     */
    static void sendComposeDone(MainActivity activity, String token, String url, long size) {
        String script = "try{window.__zzpComposeDone&&window.__zzpComposeDone(" + JSONObject.quote(token == null ? "" : token) + "," + JSONObject.quote(url == null ? "" : url) + "," + size + ")}catch(e){}";
        activity.runOnUiThread(new UiActionRunnable(activity, script, 0));
    }

    /**
     * Sends the video straight to the first installed package in lemonPackages that starts,
     * returning true; it returns false when none is installed or every start throws.
     */
    private boolean tryShareToAnyApp(Uri uri, String name) {
        for (String packageName : lemonPackages) {
            boolean installed = false;
            try {
                this.getPackageManager().getPackageInfo(packageName, 0);
                installed = true;
            }
            catch (Throwable ignored) {}
            if (!installed) continue;
            try {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("video/mp4");
                intent.setPackage(packageName);
                intent.putExtra("android.intent.extra.STREAM", uri);
                intent.putExtra("android.intent.extra.TITLE", name);
                try {
                    intent.setClipData(ClipData.newUri(this.getContentResolver(), name, uri));
                }
                catch (Throwable ignored) {}
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.startActivity(intent);
                return true;
            }
            catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Goes through runOnUiThread so worker threads can call it too; the UiActionRunnable receives
     * the message with mode 1.
     */
    final void showStatus(String message) {
        this.runOnUiThread(new UiActionRunnable(this, message, 1));
    }

    final void clearPendingPermission() {
        this.pendingPermissionAction = null;
    }

    /**
     * Returns false when no activity handles the intent or the start throws, letting startCapture
     * move on to its next option.
     */
    private boolean startActivitySafely(Intent intent, int requestCode) {
        try {
            this.startActivityForResult(intent, requestCode);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Opens the camera flow (ActivityTaskRunnable mode 1) after making sure the video-read
     * permission is granted.
     */
    static void openCameraPermissionFlow(MainActivity mainActivity) {
        mainActivity.runWithVideoPermission(new ActivityTaskRunnable(mainActivity, 1));
    }

    /**
     * Falls back to 1 if package info cannot be read; the value is sent in the upload User-Agent,
     * the WebView user agent and logs.
     */
    final int getVersionCode() {
        try {
            return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (Exception exception) {
            return 1;
        }
    }

    /**
     * Opens the album flow (ActivityTaskRunnable mode 2) behind the same permission gate.
     */
    static void openAlbumPermissionFlow(MainActivity mainActivity) {
        mainActivity.runWithVideoPermission(new ActivityTaskRunnable(mainActivity, 2));
    }

    /**
     * Falls back to "1.0" if package info cannot be read.
     */
    final String getVersionName() {
        try {
            return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (Exception exception) {
            return "1.0";
        }
    }

    /**
     * Only below API 29 does it check WRITE_EXTERNAL_STORAGE; from API 29 the action runs at once.
     * If the check throws, the permission counts as granted. When it is missing, the action is
     * saved in pendingPermissionAction and an ActivityTaskRunnable with mode 0 is posted to the UI
     * thread; the saved action runs later when the code 1006 result arrives.
     */
    final void requestStoragePermission(Runnable runnable) {
        if (Build.VERSION.SDK_INT < 29) {
            boolean granted;
            try {
                granted = this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            }
            catch (Throwable throwable) {
                granted = true;
            }
            if (!granted) {
                this.pendingPermissionAction = runnable;
                this.runOnUiThread(new ActivityTaskRunnable(this, 0));
                return;
            }
        }
        runnable.run();
    }

    /**
     * Starts recording for captureToken by trying, in order: a VIDEO_CAPTURE intent, a
     * VIDEO_CAPTURE intent with an output URI to a cache file, VIDEO_CAMERA, STILL_IMAGE_CAMERA,
     * the known camera packages, and finally any app that handles STILL_IMAGE_CAMERA. The first
     * two return through code 1003; the others use 1004 and captureLaunched, so onResume finds the
     * recording. If nothing starts, it cleans up and opens the album picker.
     */
    static void startCapture(MainActivity mainActivity) {
        mainActivity.captureStartTime = System.currentTimeMillis();
        String token = mainActivity.captureToken;
        long startTime = mainActivity.captureStartTime;
        if (token != null) {
            try {
                // Saving the token and start time lets onCreate resume the capture if the process
                // dies while the camera is in front.
                mainActivity.getSharedPreferences("zzp_cap", MODE_PRIVATE).edit().putString("token", token).putLong("ts", startTime).apply();
            }
            catch (Exception ignored) {}
        }
        Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
        // A videoQuality extra of 1 asks the camera for high quality.
        intent.putExtra("android.intent.extra.videoQuality", 1);
        if (mainActivity.startActivitySafely(intent, 1003)) return;
        File dir = new File(mainActivity.getCacheDir(), "capture");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = "cap_" + System.currentTimeMillis() + ".mp4";
        // captureFile is set before launching, so the code 1003 result can find what the camera
        // wrote.
        File file = mainActivity.captureFile = new File(dir, fileName);
        try {
            // The empty file exists up front so the camera can write into it through the content
            // URI.
            file.createNewFile();
        }
        catch (Exception ignored) {}
        // The output URI names the file under the app's capture authority by file name only.
        Uri uri = Uri.parse("content://cn.wellaro.zhaozhaopai.capture/" + fileName);
        Intent outputIntent = new Intent("android.media.action.VIDEO_CAPTURE");
        outputIntent.putExtra("output", uri);
        outputIntent.putExtra("android.intent.extra.videoQuality", 1);
        // The camera needs both read and write grants on the URI to record into it.
        outputIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (mainActivity.startActivitySafely(outputIntent, 1003)) return;
        // Set before starting, so the onResume after the camera app returns knows to look the
        // video up; it is set back to false when the later options also fail.
        mainActivity.captureLaunched = true;
        if (mainActivity.startActivitySafely(new Intent("android.media.action.VIDEO_CAMERA"), 1004)) {
            mainActivity.showStatus("\u62cd\u5b8c\u8fd4\u56de\u540e\uff0c\u4f1a\u81ea\u52a8\u586b\u5165\u521a\u62cd\u7684\u89c6\u9891");
            return;
        }
        mainActivity.captureLaunched = true;
        if (mainActivity.startActivitySafely(new Intent("android.media.action.STILL_IMAGE_CAMERA"), 1004)) {
            mainActivity.showStatus("\u8bf7\u5207\u5230\u300c\u5f55\u50cf\u300d\u62cd\u5b8c\uff0c\u8fd4\u56de\u540e\u4f1a\u81ea\u52a8\u586b\u5165");
            return;
        }
        mainActivity.captureLaunched = false;
        for (String packageName : cameraPackages) {
            try {
                Intent launchIntent = mainActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    mainActivity.captureLaunched = true;
                    if (mainActivity.startActivitySafely(launchIntent, 1004)) {
                        mainActivity.showStatus("\u8bf7\u5207\u5230\u300c\u5f55\u50cf\u300d\u62cd\u5b8c\uff0c\u8fd4\u56de\u540e\u4f1a\u81ea\u52a8\u586b\u5165");
                        return;
                    }
                    mainActivity.captureLaunched = false;
                }
            }
            catch (Exception ignored) {}
        }
        try {
            for (ResolveInfo info : mainActivity.getPackageManager().queryIntentActivities(new Intent("android.media.action.STILL_IMAGE_CAMERA"), 0)) {
                Intent launchIntent = mainActivity.getPackageManager().getLaunchIntentForPackage(info.activityInfo.packageName);
                if (launchIntent == null) continue;
                mainActivity.captureLaunched = true;
                if (mainActivity.startActivitySafely(launchIntent, 1004)) {
                    mainActivity.showStatus("\u8bf7\u5207\u5230\u300c\u5f55\u50cf\u300d\u62cd\u5b8c\uff0c\u8fd4\u56de\u540e\u4f1a\u81ea\u52a8\u586b\u5165");
                    return;
                }
                mainActivity.captureLaunched = false;
            }
        }
        catch (Exception ignored) {}
        // Nothing started, so the placeholder and the saved preferences are removed before falling
        // back to the album.
        File pending = mainActivity.captureFile;
        if (pending != null) {
            try {
                pending.delete();
            }
            catch (Exception ignored) {}
        }
        mainActivity.captureFile = null;
        mainActivity.clearCapturePrefs();
        Toast.makeText(mainActivity, "\u7cfb\u7edf\u76f8\u673a\u4e0d\u53ef\u7528\uff0c\u8bf7\u4ece\u76f8\u518c\u9009\u62e9\u89c6\u9891", Toast.LENGTH_LONG).show();
        mainActivity.runWithVideoPermission(new ActivityTaskRunnable(mainActivity, 2));
    }

    /**
     * Entry point for retries that always polls with quiet false.
     */
    static void recheckCapturedVideo(MainActivity mainActivity, String token, int attempt) {
        mainActivity.waitForCapturedVideo(token, attempt, false);
    }

    /**
     * Copies a content URI into a file and returns the resulting file length, or 0. When
     * openInputStream gives null it tries openFileDescriptor; any exception during the copy leaves
     * the result at 0 even if some bytes were written.
     */
    static long copyUriToFile(MainActivity activity, Uri uri, File file) {
        long copied = 0L;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = activity.getContentResolver().openInputStream(uri);
            if (input == null) {
                try {
                    ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
                    if (descriptor != null) {
                        input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                    }
                }
                catch (Exception ignored) {}
            }
            if (input == null) {
                return copied;
            }
            output = new FileOutputStream(file);
            byte[] buffer = new byte[65536];
            int read;
            // Copies in 64 KB chunks until read reports end of stream.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            copied = file.length();
        }
        catch (Exception ignored) {
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception ignored) {}
            }
            if (output != null) {
                try {
                    output.close();
                }
                catch (Exception ignored) {}
            }
        }
        return copied;
    }

    /**
     * Only drops the reference; removing the view from the layout is left to the caller.
     */
    final void recreateWebView() {
        this.webView = null;
    }

    /**
     * Update download without a version, so the APK gets a timestamped file name.
     */
    static void downloadLatestApk(MainActivity mainActivity, String url) {
        mainActivity.downloadApk(url, null);
    }

    /**
     * Posts a JSON log {kind, msg, ver, device} to /api/clientlog with 8-second timeouts, ignoring
     * every error. A null kind becomes "app" both in the body and in the X-Kind header. The I/O
     * blocks, so it must run off the main thread.
     */
    static void reportClientLog(MainActivity activity, String kind, String message) {
        HttpURLConnection connection = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("kind", kind == null ? "app" : kind);
            payload.put("msg", message == null ? "" : message);
            payload.put("ver", activity.getVersionName() + " (" + activity.getVersionCode() + ")");
            payload.put("device", Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE);
            // The Content-Length comes from the UTF-8 bytes, not the characters; a three-character
            // Chinese message, for example, is nine bytes.
            byte[] body = payload.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(MainActivity.serverUrl("https://video.example/api/clientlog")).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Kind", kind == null ? "app" : kind);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();
            // getResponseCode makes the request complete and waits for the answer; the code itself
            // is discarded.
            connection.getResponseCode();
        }
        catch (Throwable ignored) {}
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Entry point for a page-started capture. Tokens must be 6 to 64 letters, digits, underscores
     * or dashes, so "abc12" is ignored. While an upload runs, or another capture holds
     * captureToken, it only shows a status. Otherwise it claims the token and offers camera or
     * album in a dialog, going straight to the album when no camera resolves.
     */
    static void startCaptureWithToken(MainActivity activity, String token) {
        if (token == null || !token.matches("^[A-Za-z0-9_-]{6,64}$")) return;
        String message;
        if (activity.uploading) {
            // Elapsed seconds round down and are kept at least 1: 2,500 ms shows 2, and 300 ms
            // shows 1 instead of 0.
            message = "\u4e0a\u4e00\u4e2a\u89c6\u9891\u8fd8\u5728\u4e0a\u4f20\uff08\u5df2\u7b49 " + Math.max(1L, (System.currentTimeMillis() - activity.uploadStartTime) / 1000L) + " \u79d2\uff09\uff0c\u8bf7\u7a0d\u5019\uff0c\u4e0d\u8981\u91cd\u62cd";
        } else if (activity.captureToken == null) {
            activity.captureToken = token;
            try {
                if (!activity.hasCameraApp()) {
                    activity.captureToken = token;
                    activity.showStatus("\u5f53\u524d\u673a\u578b\u65e0\u6cd5\u8c03\u7528\u7cfb\u7edf\u76f8\u673a\uff0c\u8bf7\u4ece\u76f8\u518c\u9009\u62e9\u521a\u62cd\u597d\u7684\u89c6\u9891");
                    activity.runWithVideoPermission(new ActivityTaskRunnable(activity, 2));
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("\u6dfb\u52a0\u62cd\u6444\u7d20\u6750");
                // Both the item click and the cancel button use DialogClickListener, with modes 0
                // and 1; closing the dialog any other way goes to DialogCancelListener.
                builder.setItems(new String[]{"\ud83d\udcf7 \u7cfb\u7edf\u76f8\u673a\u62cd\u6444\uff08\u53ef\u9009\u7126\u6bb5\uff09", "\ud83d\uddbc\ufe0f \u4ece\u76f8\u518c\u9009\u62e9\u89c6\u9891"}, new DialogClickListener(activity, 0));
                builder.setNegativeButton("\u53d6\u6d88", new DialogClickListener(activity, 1));
                builder.setOnCancelListener(new DialogCancelListener(activity));
                builder.show();
            }
            catch (Exception exception) {
                // If building or showing the dialog throws, the token is released so a later
                // capture is not blocked.
                activity.captureToken = null;
            }
            return;
        } else {
            message = "\u76f8\u673a\u5df2\u6253\u5f00\uff0c\u8bf7\u5148\u5b8c\u6210\u6216\u53d6\u6d88\u672c\u6b21\u62cd\u6444";
        }
        activity.showStatus(message);
    }

    /**
     * Same gates as startCaptureWithToken, but with no dialog: it goes straight to the camera
     * flow, or to the album when no camera resolves.
     */
    static void startCaptureQuietly(MainActivity mainActivity, String token) {
        if (token == null || !token.matches("^[A-Za-z0-9_-]{6,64}$")) return;
        String message;
        if (mainActivity.uploading) {
            message = "\u4e0a\u4e00\u4e2a\u89c6\u9891\u8fd8\u5728\u4e0a\u4f20\uff08\u5df2\u7b49 " + Math.max(1L, (System.currentTimeMillis() - mainActivity.uploadStartTime) / 1000L) + " \u79d2\uff09\uff0c\u8bf7\u7a0d\u5019\uff0c\u4e0d\u8981\u91cd\u62cd";
        } else if (mainActivity.captureToken == null) {
            mainActivity.captureToken = token;
            try {
                if (!mainActivity.hasCameraApp()) {
                    mainActivity.showStatus("\u5f53\u524d\u673a\u578b\u65e0\u6cd5\u8c03\u7528\u7cfb\u7edf\u76f8\u673a\uff0c\u8bf7\u4ece\u76f8\u518c\u9009\u62e9\u521a\u62cd\u597d\u7684\u89c6\u9891");
                    mainActivity.runWithVideoPermission(new ActivityTaskRunnable(mainActivity, 2));
                    return;
                }
                mainActivity.runWithVideoPermission(new ActivityTaskRunnable(mainActivity, 1));
            }
            catch (Exception exception) {
                mainActivity.captureToken = null;
            }
            return;
        } else {
            message = "\u76f8\u673a\u5df2\u6253\u5f00\uff0c\u8bf7\u5148\u5b8c\u6210\u6216\u53d6\u6d88\u672c\u6b21\u62cd\u6444";
        }
        mainActivity.showStatus(message);
    }

    static void saveVideoToGallery(MainActivity activity, String source, String fileName) {
        try {
            String message;
            if (source != null && source.length() != 0) {
                String url = !source.startsWith("http") ? MainActivity.serverUrl("https://video.example".concat(source)) : source;
                // The file name is not passed through sanitizeVideoName here; only a null or empty
                // name gets the timestamped default.
                String name = fileName == null || fileName.length() == 0 ? "\u7167\u7740\u62cd_" + System.currentTimeMillis() + ".mp4" : fileName;
                DownloadManager downloadManager = (DownloadManager) activity.getSystemService("download");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle("\u7167\u7740\u62cd\u6210\u7247");
                request.setDescription("\u6b63\u5728\u4fdd\u5b58\u5230\u76f8\u518c");
                request.setMimeType("video/mp4");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, name);
                // allowScanningByMediaScanner lets the finished file show up in gallery apps.
                request.allowScanningByMediaScanner();
                downloadManager.enqueue(request);
                message = "\u5df2\u5f00\u59cb\u4fdd\u5b58\u5230\u76f8\u518c\uff0c\u5b8c\u6210\u540e\u5230\u76f8\u518c\u67e5\u770b";
            } else {
                message = "\u6210\u7247\u5730\u5740\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u5408\u6210";
            }
            activity.showStatus(message);
        }
        catch (Exception exception) {
            activity.showStatus("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u70b9\u300c\u5206\u4eab\u5230\u526a\u6620\u300d\u518d\u4fdd\u5b58");
        }
    }

    /**
     * Resets the tracked download id to -1, the value for no tracked download.
     */
    final void cancelUpdateProgressPoll() {
        this.downloadId = -1L;
    }

    static void saveSharedPoster(MainActivity mainActivity, String base64, String fileName) {
        try {
            // Base64.DEFAULT accepts line breaks in the input; malformed input throws
            // IllegalArgumentException, which the catch below turns into a status.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            if (data == null || data.length == 0) {
                mainActivity.showStatus("\u6d77\u62a5\u8fd8\u6ca1\u751f\u6210\u597d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
                return;
            }
            String name = MainActivity.sanitizeImageName(fileName);
            // The decode and sanitizing happen first, so the permission prompt appears only for
            // usable data; the save itself is BackgroundTask mode 2.
            mainActivity.requestStoragePermission(new BackgroundTask(mainActivity, data, name, 2));
        }
        catch (Throwable throwable) {
            mainActivity.showStatus("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u957f\u6309\u6d77\u62a5\u4fdd\u5b58");
        }
    }

    /**
     * Answers a WebView camera request: if camera or microphone permission is missing, the request
     * is kept and both are asked for with code 1002; otherwise every resource the page asked for
     * is granted at once.
     */
    static void requestCameraPermissions(MainActivity mainActivity, PermissionRequest permissionRequest) {
        String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        boolean granted = true;
        for (String permission : permissions) {
            if (mainActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (!granted) {
            mainActivity.pendingPermissionRequest = permissionRequest;
            mainActivity.requestPermissions(permissions, 1002);
        } else {
            permissionRequest.grant(permissionRequest.getResources());
        }
    }

    /**
     * Poster version of saveVideoToGallery: it saves to Pictures under the app folder, and the
     * name is sanitized and ends in .png.
     */
    static void saveInvitePoster(MainActivity activity, String source, String fileName) {
        try {
            String message;
            if (source != null && source.length() != 0) {
                String url = !source.startsWith("http") ? MainActivity.serverUrl("https://video.example".concat(source)) : source;
                String name = MainActivity.sanitizeImageName(fileName);
                DownloadManager downloadManager = (DownloadManager) activity.getSystemService("download");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle("\u9080\u8bf7\u6d77\u62a5");
                request.setDescription("\u6b63\u5728\u4fdd\u5b58\u5230\u76f8\u518c");
                request.setMimeType("image/png");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "\u7167\u7740\u62cd/" + name);
                request.allowScanningByMediaScanner();
                downloadManager.enqueue(request);
                message = "\u5df2\u5f00\u59cb\u4fdd\u5b58\u5230\u76f8\u518c\uff0c\u5b8c\u6210\u540e\u5230\u76f8\u518c\u67e5\u770b";
            } else {
                message = "\u6d77\u62a5\u5730\u5740\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u5206\u4eab";
            }
            activity.showStatus(message);
        }
        catch (Throwable throwable) {
            activity.showStatus("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u957f\u6309\u6d77\u62a5\u4fdd\u5b58");
        }
    }

    /**
     * Ends a capture from the page side. A non-empty token is marked cancelled so uploads or polls
     * still running stop. The capture fields and preferences are cleared only if the token is
     * empty or matches captureToken, so finishing an older token leaves a newer capture alone. No
     * page hook is called.
     */
    static void finishCapture(MainActivity mainActivity, String token) {
        try {
            if (token != null && token.length() > 0) {
                mainActivity.cancelledTokens.add(token);
            }
            mainActivity.resetUploadState();
            if (token == null || token.length() == 0 || token.equals(mainActivity.captureToken)) {
                mainActivity.captureToken = null;
                mainActivity.captureLaunched = false;
                mainActivity.captureStartTime = 0L;
                mainActivity.clearCapturePrefs();
            }
        }
        catch (Exception ignored) {}
    }

    final void clearCaptureState() {
        this.captureToken = null;
    }

    /**
     * Builds a video/mp4 send intent; a null package makes it generic for the chooser, and
     * EXTRA_TEXT is added only for non-empty text.
     */
    private Intent buildShareIntent(Uri uri, String title, String text, String packageName) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("video/mp4");
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        intent.putExtra("android.intent.extra.STREAM", uri);
        intent.putExtra("android.intent.extra.TITLE", title);
        intent.putExtra("android.intent.extra.SUBJECT", title);
        if (text != null && text.length() > 0) {
            intent.putExtra("android.intent.extra.TEXT", text);
        }
        try {
            intent.setClipData(ClipData.newUri(this.getContentResolver(), title, uri));
        }
        catch (Throwable ignored) {}
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * True if any activity handles VIDEO_CAPTURE, VIDEO_CAMERA, STILL_IMAGE_CAMERA or
     * IMAGE_CAPTURE, or if one of the known camera packages has a launch intent; an exception from
     * the package manager gives false.
     */
    final boolean hasCameraApp() {
        try {
            PackageManager packageManager = this.getPackageManager();
            if (!packageManager.queryIntentActivities(new Intent("android.media.action.VIDEO_CAPTURE"), 0).isEmpty()) {
                return true;
            }
            if (!packageManager.queryIntentActivities(new Intent("android.media.action.VIDEO_CAMERA"), 0).isEmpty()) {
                return true;
            }
            if (!packageManager.queryIntentActivities(new Intent("android.media.action.STILL_IMAGE_CAMERA"), 0).isEmpty()) {
                return true;
            }
            if (!packageManager.queryIntentActivities(new Intent("android.media.action.IMAGE_CAPTURE"), 0).isEmpty()) {
                return true;
            }
            for (String packageName : cameraPackages) {
                try {
                    if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                        return true;
                    }
                }
                catch (Exception ignored) {}
            }
        }
        catch (Exception ignored) {}
        return false;
    }

    /**
     * Called at every exit of the read and upload work, so the upload gate in
     * startCaptureWithToken opens again.
     */
    final void resetUploadState() {
        this.uploading = false;
        this.uploadStartTime = 0L;
    }

    /**
     * Clears every key in zzp_cap, so onCreate finds no capture to resume.
     */
    private void clearCapturePrefs() {
        try {
            this.getSharedPreferences("zzp_cap", MODE_PRIVATE).edit().clear().apply();
        }
        catch (Exception ignored) {}
    }

    /**
     * Lives in the files directory, not the cache, so composed outputs survive the system clearing
     * the cache; onCreate limits how many stay.
     */
    private File getComposeDir() {
        File file = new File(this.getFilesDir(), "compose");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Closes both streams in every case, including the output it was given, so callers must not
     * write to that stream afterwards.
     */
    private static void copyFile(File file, OutputStream outputStream) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        }
        finally {
            try {
                input.close();
            }
            catch (Throwable ignored) {}
            try {
                outputStream.close();
            }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Starts reading a captured content URI on a new thread as BackgroundTask mode 0, after
     * rejecting an empty or cancelled token. The upload flag and the "read" stage are set first,
     * so the page shows progress and new captures stay blocked while it runs.
     */
    private void processCapturedUri(Uri uri, String token) {
        if (token == null || token.length() == 0) {
            this.resetUploadState();
            return;
        }
        if (this.cancelledTokens.contains(token)) {
            this.resetUploadState();
            return;
        }
        this.uploading = true;
        this.uploadStartTime = System.currentTimeMillis();
        this.reportCaptureStatus(-1, token, "read");
        new Thread(new BackgroundTask(this, uri, token, 0)).start();
    }

    /**
     * Deletes children before their parent, depth first, because a directory must be empty to be
     * removed; the first exception ends the walk silently.
     */
    static void deleteRecursive(File file) {
        if (file == null) {
            return;
        }
        try {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        MainActivity.deleteRecursive(child);
                        continue;
                    }
                    child.delete();
                }
            }
            file.delete();
        }
        catch (Throwable ignored) {}
    }

    /**
     * Publishes a finished local clip to the page. Missing or empty input cancels the token. A
     * usable file is recorded in localClipFiles, reported as stage "proc" at 100 and announced
     * through __zzpLocalClip with a pseudo URL and its byte length. Two MediaTask runs are then
     * scheduled, at 12 s and at 600,000 ms (10 minutes).
     */
    final void onLocalClipReady(File file, String token) {
        if (token == null || file == null || !file.exists() || file.length() <= 0L) {
            if (token != null) {
                this.cancelCapture(token);
            }
            this.resetUploadState();
            return;
        }
        this.localClipFiles.put(token, file);
        this.reportCaptureStatus(100, token, "proc");
        long length = file.length();
        try {
            // findComposedFile maps this pseudo URL back to the file by stripping everything up to
            // /__localclip__/ and looking up the token.
            String script = "try{window.__zzpLocalClip&&window.__zzpLocalClip('" + token + "','https://video.example/__localclip__/" + token + "'," + length + ")}catch(e){}";
            this.runOnUiThread(new UiActionRunnable(this, script, 6));
        }
        catch (Exception ignored) {}
        // The upload flag is cleared before the delayed tasks run, so a new capture can start
        // during the 12-second wait.
        this.resetUploadState();
        this.webView.postDelayed(new MediaTask(this, token, file, 2), 12000L);
        this.webView.postDelayed(new MediaTask(this, token, file, 3), 600000L);
    }

    /**
     * Downloads a URL into the file and returns true only for a non-empty, valid MP4. The
     * WebView's cookies for that URL go with the request, so pages that need a login still work. A
     * non-200 status or an HTML or JSON content type returns false early. In every case the
     * finally block deletes a file that exists but fails isValidMp4.
     */
    private static boolean downloadFile(File file, String url) {
        boolean valid = false;
        FileOutputStream output = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(120000);
            connection.setRequestProperty("User-Agent", "ZZPApp");
            try {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && cookie.length() > 0) {
                    connection.setRequestProperty("Cookie", cookie);
                }
            }
            catch (Throwable ignored) {}
            if (connection.getResponseCode() != 200) {
                return false;
            }
            // Lowercasing makes the type check case-insensitive; a missing content type becomes ""
            // and is allowed through.
            String contentType = String.valueOf(connection.getContentType() == null ? "" : connection.getContentType()).toLowerCase();
            // an HTML or JSON body is an error page, not the video
            if (contentType.contains("text/html") || contentType.contains("application/json")) {
                return false;
            }
            input = connection.getInputStream();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            if (file.length() > 0L && MainActivity.isValidMp4(file)) {
                valid = true;
            }
        }
        catch (Throwable throwable) {
            valid = false;
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Throwable ignored) {}
            }
            if (output != null) {
                try {
                    output.close();
                }
                catch (Throwable ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
            try {
                // This cleanup also runs after the early returns, so a failed download leaves no
                // partial file behind.
                if (file.exists() && !MainActivity.isValidMp4(file)) {
                    file.delete();
                }
            }
            catch (Throwable ignored) {}
        }
        return valid;
    }

    /**
     * From API 33 it needs READ_MEDIA_VIDEO, before that READ_EXTERNAL_STORAGE. When the
     * permission is missing, the action is kept and requested with code 1005, and
     * onRequestPermissionsResult runs it afterwards. If the check throws, the action runs at once.
     */
    private void runWithVideoPermission(Runnable runnable) {
        try {
            String permission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_VIDEO" : "android.permission.READ_EXTERNAL_STORAGE";
            if (this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                this.pendingStorageAction = runnable;
                this.requestPermissions(new String[]{permission}, 1005);
                return;
            }
        }
        catch (Exception ignored) {}
        runnable.run();
    }

    /**
     * Builds and starts a native composition from a JSON plan and the clip files in
     * cache/native/<token>. The token must be valid, no other composition may be running, the
     * folder must exist and at least one clip must resolve to a non-empty file; each failure goes
     * to the page through reportComposeError. The output goes to files/compose/out_<token>.mp4,
     * the name findComposedFile looks for, and is built on a new thread.
     */
    static void startCompose(MainActivity mainActivity, String token, String planJson) {
        if (token == null || !token.matches("^[A-Za-z0-9_-]{6,64}$")) {
            mainActivity.reportComposeError(token, "\u5408\u6210\u53c2\u6570\u9519\u8bef");
            return;
        }
        if (mainActivity.composeTask != null) {
            mainActivity.reportComposeError(token, "\u5df2\u6709\u5408\u6210\u4efb\u52a1\u6b63\u5728\u8fdb\u884c");
            return;
        }
        File clipDir = new File(mainActivity.getCacheDir(), "native/".concat(token));
        if (!clipDir.isDirectory()) {
            mainActivity.reportComposeError(token, "\u7d20\u6750\u8fd8\u6ca1\u4f20\u5b8c");
            return;
        }
        JSONArray clips = null;
        JSONObject overlay;
        try {
            // A null plan is parsed as "{}", and malformed JSON leaves clips null, so both end at
            // the invalid-plan error below.
            JSONObject plan = new JSONObject(planJson == null ? "{}" : planJson);
            clips = plan.optJSONArray("clips");
            overlay = plan.optJSONObject("overlay");
        }
        catch (Throwable throwable) {
            overlay = null;
        }
        if (clips == null || clips.length() == 0) {
            mainActivity.reportComposeError(token, "\u526a\u8f91\u65b9\u6848\u65e0\u6548");
            return;
        }
        // uploaded clip files are named by shot index, with any extension
        HashMap<String, File> filesByShot = new HashMap<>();
        File[] files = clipDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                if (dot > 0) {
                    name = name.substring(0, dot);
                }
                filesByShot.put(name, file);
            }
        }
        ArrayList<MediaClip> mediaClips = new ArrayList<>();
        for (int index = 0; index < clips.length(); index++) {
            JSONObject clip = clips.optJSONObject(index);
            if (clip == null) continue;
            // A clip without "shot" uses its array index, so the third clip looks for "2"; clips
            // whose file is missing or empty are skipped, not treated as errors.
            File source = filesByShot.get(String.valueOf(clip.optInt("shot", index)));
            if (source == null || !source.exists() || source.length() <= 0L) continue;
            JSONArray words = clip.optJSONArray("words");
            ArrayList<TimedCaption> wordItems;
            if (words != null && words.length() > 0) {
                wordItems = new ArrayList<>();
                for (int wordIndex = 0; wordIndex < words.length(); wordIndex++) {
                    JSONObject word = words.optJSONObject(wordIndex);
                    if (word == null) continue;
                    // Word text comes from "w", falling back to "word"; blank words are dropped,
                    // and a list that ends up empty becomes null.
                    String text = word.optString("w", word.optString("word", ""));
                    if (text != null && text.trim().length() != 0) {
                        wordItems.add(new TimedCaption(text, word.optDouble("start", 0.0), word.optDouble("end", 0.0)));
                    }
                }
                if (wordItems.isEmpty()) {
                    wordItems = null;
                }
            } else {
                wordItems = null;
            }
            // Trim and fade values default to 0.0 and text to "" when the plan omits them.
            mediaClips.add(new MediaClip(source, clip.optDouble("trimStart", 0.0), clip.optDouble("trimEnd", 0.0), clip.optDouble("fadeIn", 0.0), clip.optDouble("fadeOut", 0.0), clip.optString("text", ""), wordItems));
        }
        if (mediaClips.isEmpty()) {
            mainActivity.reportComposeError(token, "\u6ca1\u6709\u53ef\u7528\u7684\u89c6\u9891\u7d20\u6750");
            return;
        }
        ExportSettings overlaySpec = null;
        if (overlay != null) {
            overlaySpec = new ExportSettings();
            // Missing overlay fields take the defaults shown, for example a title duration of 2.2
            // and a music volume of 0.3.
            overlaySpec.title = overlay.optString("title", "");
            overlaySpec.subtitle = overlay.optString("sub", "");
            overlaySpec.badge = overlay.optString("badge", "");
            overlaySpec.palette = overlay.optString("palette", "heijin");
            overlaySpec.lut = overlay.optString("lut", "");
            overlaySpec.font = overlay.optString("font", "smiley");
            overlaySpec.titleDuration = overlay.optDouble("titleDur", 2.2);
            overlaySpec.bgm = overlay.optString("bgm", "");
            overlaySpec.bgmVolume = (float) overlay.optDouble("bgmVolume", 0.3);
            overlaySpec.transition = overlay.optString("transition", "cut");
            overlaySpec.transitionDuration = (float) overlay.optDouble("transitionDur", 0.18);
            JSONArray stickers = overlay.optJSONArray("stickers");
            if (stickers != null) {
                for (int index = 0; index < stickers.length(); index++) {
                    JSONObject sticker = stickers.optJSONObject(index);
                    if (sticker == null) continue;
                    OverlayStyle stickerSpec = new OverlayStyle();
                    stickerSpec.name = sticker.optString("name", "");
                    stickerSpec.x = (float) sticker.optDouble("x", 0.5);
                    stickerSpec.y = (float) sticker.optDouble("y", 0.5);
                    stickerSpec.size = (float) sticker.optDouble("w", 0.15);
                    stickerSpec.delaySec = sticker.optDouble("t0", 0.0);
                    // A sticker without t1 gets 1.0E9, and one without w gets 0.15; stickers with
                    // an empty name are not added.
                    stickerSpec.durationSec = sticker.optDouble("t1", 1.0E9);
                    stickerSpec.animation = sticker.optString("anim", "pop");
                    if (stickerSpec.name.length() > 0) {
                        overlaySpec.stickers.add(stickerSpec);
                    }
                }
            }
        }
        File output = new File(mainActivity.getComposeDir(), "out_" + token + ".mp4");
        // Any earlier output for this token is removed first, so findComposedFile cannot return a
        // stale file while the new one is built.
        if (output.exists()) {
            output.delete();
        }
        String logMessage = "\u5f00\u59cb\u5408\u6210 token=" + token + " clips=" + mediaClips.size() + (overlaySpec == null ? " overlay=0" : " overlay=1 title=" + overlaySpec.title + " lut=" + overlaySpec.lut + " palette=" + overlaySpec.palette + " sub=" + overlaySpec.titleDuration + "s bgm=" + overlaySpec.bgm + " tr=" + overlaySpec.transition + " stickers=" + overlaySpec.stickers.size());
        mainActivity.reportLog("compose", logMessage);
        // composeTask is set before the thread starts, so a second startCompose already sees a
        // composition running; ComposeCallback receives the clip folder and token.
        VideoComposer composer = mainActivity.composeTask = new VideoComposer(mainActivity.getAssets(), mediaClips, output, overlaySpec, new ComposeCallback(mainActivity, clipDir, token));
        mainActivity.composeToken = token;
        new Thread(new TaskRunnable(composer, 3), "native-compose").start();
    }

    /**
     * Copies a file into Movies under the app folder and returns its URI. From API 29 it uses a
     * pending MediaStore row that is made visible after the copy. Before API 29 it writes the file
     * directly, inserts a row with its path, and returns a file URI if the insert gives null. It
     * throws when the API 29 row or stream cannot be opened.
     */
    final Uri saveVideoToMediaStore(File file, String name) throws Exception {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", name);
        contentValues.put("mime_type", "video/mp4");
        contentValues.put("title", name);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            contentValues.put("relative_path", Environment.DIRECTORY_MOVIES + "/\u7167\u7740\u62cd");
            contentValues.put("is_pending", Integer.valueOf(1));
            uri = this.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null) {
                throw new Exception("\u65e0\u6cd5\u5199\u5165\u76f8\u518c");
            }
            OutputStream outputStream = this.getContentResolver().openOutputStream(uri);
            if (outputStream == null) {
                throw new Exception("\u65e0\u6cd5\u5199\u5165\u76f8\u518c");
            }
            MainActivity.copyFile(file, outputStream);
            ContentValues doneValues = new ContentValues();
            doneValues.put("is_pending", Integer.valueOf(0));
            this.getContentResolver().update(uri, doneValues, null, null);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "\u7167\u7740\u62cd");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File target = new File(dir, name);
            MainActivity.copyFile(file, new FileOutputStream(target));
            contentValues.put("_data", target.getAbsolutePath());
            uri = this.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null) {
                uri = Uri.fromFile(target);
            }
        }
        return uri;
    }

    /**
     * Sends the stage ("read", "up" or "proc" in this class) and percent to __zzpCapStatus; -1 is
     * used while the progress is unknown.
     */
    private void reportCaptureStatus(int percent, String token, String stage) {
        if (token == null) {
            return;
        }
        try {
            String script = "try{window.__zzpCapStatus&&window.__zzpCapStatus('" + token + "','" + stage + "'," + percent + ")}catch(e){}";
            this.runOnUiThread(new UiActionRunnable(this, script, 5));
        }
        catch (Exception ignored) {}
    }

    final void clearComposeState() {
        this.composeTask = null;
    }

    /**
     * Logs the failure as "compose_err", with "-" for a null token, and passes it to
     * __zzpComposeError; a null message uses the default failure text in both places.
     */
    final void reportComposeError(String token, String message) {
        this.reportLog("compose_err", (token == null ? "-" : token) + " " + (message == null ? "\u5408\u6210\u5931\u8d25" : message));
        String script = "try{window.__zzpComposeError&&window.__zzpComposeError(" + JSONObject.quote(token == null ? "" : token) + "," + JSONObject.quote(message == null ? "\u5408\u6210\u5931\u8d25" : message) + ")}catch(e){}";
        this.runOnUiThread(new UiActionRunnable(this, script, 0));
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Routes results by request code: 1003 is a camera that returns a result, 1004 a camera
        // that was only launched, and 1001 the file chooser; other codes go to super.
        Uri uri = null;
        if (requestCode == 1003) {
            try {
                // The teleprompter is hidden whenever the camera returns; a failure there is
                // ignored so that it cannot block the result.
                TeleprompterService.hide(this);
            }
            catch (Throwable ignored) {}
            // Token and file are taken and cleared first, together with the preferences, so the
            // next capture can start and a restart does not resume this one.
            String token = this.captureToken;
            File file = this.captureFile;
            this.captureToken = null;
            this.captureFile = null;
            this.clearCapturePrefs();
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    uri = intent.getData();
                }
                // The placeholder file wins over the result URI, because with an output URI the
                // camera wrote into captureFile.
                if (file != null && file.exists() && file.length() > 0L) {
                    // The file is published only for a live token; a cancelled or missing token
                    // gets the file deleted instead.
                    if (token != null && token.length() != 0 && !this.cancelledTokens.contains(token)) {
                        this.uploading = true;
                        this.uploadStartTime = System.currentTimeMillis();
                        if (file.exists() && file.length() > 0L) {
                            this.onLocalClipReady(file, token);
                        } else {
                            this.webView.postDelayed(new MediaTask(this, token, file, 0), 1500L);
                        }
                    } else {
                        try {
                            file.delete();
                        }
                        catch (Exception ignored) {}
                        this.resetUploadState();
                    }
                } else if (uri != null) {
                    // Cameras that ignore the output URI return the recording as data, which is
                    // read from the content resolver.
                    this.processCapturedUri(uri, token);
                } else if (token != null) {
                    // With no file and no URI, MediaStore is polled for the newest recording.
                    this.waitForCapturedVideo(token, 0, false);
                } else {
                    Toast.makeText(this, "\u6ca1\u6709\u62cd\u5230\u5185\u5bb9\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
                }
            } else {
                // A cancelled or failed capture removes the placeholder and tells the page the
                // capture was cancelled.
                if (file != null && file.exists()) {
                    try {
                        file.delete();
                    }
                    catch (Exception ignored) {}
                }
                if (token != null) {
                    this.resetUploadState();
                    this.cancelCapture(token);
                }
            }
            return;
        }
        // Launch-only cameras return nothing usable; this only removes the placeholder, and
        // onResume, which runs after this callback, does the lookup.
        if (requestCode == 1004) {
            try {
                TeleprompterService.hide(this);
            }
            catch (Throwable ignored) {}
            File file = this.captureFile;
            if (file != null) {
                try {
                    file.delete();
                }
                catch (Exception ignored) {}
                this.captureFile = null;
            }
            return;
        }
        if (requestCode == 1001) {
            Uri[] uris = null;
            if (resultCode == RESULT_OK) {
                // A single pick arrives as the data string; several picks arrive as clip data;
                // otherwise a non-empty capture file behind captureUri is used.
                if (intent != null && intent.getDataString() != null) {
                    uris = new Uri[]{Uri.parse(intent.getDataString())};
                } else if (intent != null && intent.getClipData() != null) {
                    int itemCount = intent.getClipData().getItemCount();
                    uris = new Uri[itemCount];
                    for (int index = 0; index < itemCount; index++) {
                        uris[index] = intent.getClipData().getItemAt(index).getUri();
                    }
                } else if (this.captureUri != null) {
                    File file = new File(new File(this.getCacheDir(), "capture"), this.captureUri.getLastPathSegment());
                    if (file.exists() && file.length() > 0L) {
                        uris = new Uri[]{this.captureUri};
                    }
                }
            }
            ValueCallback callback = this.filePathCallback;
            if (callback != null) {
                // A null array tells the WebView the chooser was cancelled; clearing the callback
                // makes sure it is answered only once.
                callback.onReceiveValue(uris);
                this.filePathCallback = null;
            }
            this.captureUri = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Installs the crash handler once and checks the signature before anything else, then builds
     * the UI and prunes old outputs. It starts background tasks, configures and loads the WebView,
     * and resumes a saved capture if there is one.
     */
    @Override
    protected final void onCreate(Bundle bundle) {
        try {
            if (!exceptionHandlerInstalled) {
                exceptionHandlerInstalled = true;
                Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                // CrashReporter receives the previous handler, so it can pass crashes on to it.
                Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, previousHandler));
            }
        }
        catch (Throwable ignored) {}
        super.onCreate(bundle);
        // refuse to run unless signed with the expected release certificate
        boolean signatureMatches;
        try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                // From API 28 it reads the signing certificates through signingInfo; older
                // versions read the legacy signatures array.
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 134217728);
                signatures = packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = this.getPackageManager().getPackageInfo(this.getPackageName(), 64).signatures;
            }
            if (signatures != null && signatures.length != 0) {
                // Only the first signer's certificate is hashed and compared.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
                StringBuilder stringBuilder = new StringBuilder(digest.length * 2);
                for (byte value : digest) {
                    // Each byte becomes two lowercase hex digits; masking with 0xff turns the byte
                    // -1 into "ff" instead of a negative number.
                    stringBuilder.append(String.format("%02x", Integer.valueOf(value & 0xff)));
                }
                signatureMatches = "0a01d01f111fda40297ca1c5eac207f6f822c9e67843c433a2124d090451820e".equals(stringBuilder.toString());
            } else {
                signatureMatches = false;
            }
        }
        catch (Throwable throwable) {
            signatureMatches = false;
        }
        if (!signatureMatches) {
            Toast.makeText(this, "\u5e94\u7528\u7b7e\u540d\u6821\u9a8c\u5931\u8d25\uff1a\u8bf7\u4ece\u5b98\u65b9\u6e20\u9053\u91cd\u65b0\u4e0b\u8f7d\u5b89\u88c5", 1).show();
            // finish and return stop setup here, so no WebView is created and nothing is loaded.
            this.finish();
            return;
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup frameLayout = new FrameLayout(this);
        frameLayout.addView(this.webView = new WebView(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // An 8-pixel bar across the top, laid over the WebView by the FrameLayout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 8);
        frameLayout.addView(this.progressBar, layoutParams);
        this.setContentView(frameLayout);
        // keep at most 20 composed outputs, none older than 30 days
        try {
            File[] composedFiles = this.getComposeDir().listFiles();
            if (composedFiles != null) {
                Arrays.sort(composedFiles, new NewestFirstComparator());
                long cutoff = System.currentTimeMillis() - 2592000000L;
                for (int index = 0; index < composedFiles.length; index++) {
                    File file = composedFiles[index];
                    // With 25 files sorted newest first, indexes 20 to 24 are deleted, and so is
                    // any file last changed more than 2,592,000,000 ms (30 days) ago.
                    if (file.isFile() && (index >= 20 || file.lastModified() < cutoff)) {
                        file.delete();
                    }
                }
            }
        }
        catch (Throwable ignored) {}
        try {
            File[] cachedFiles = new File(this.getCacheDir(), "compose").listFiles();
            // Cached compose files older than 604,800,000 ms, or seven days, are removed.
            long cutoff = System.currentTimeMillis() - 604800000L;
            if (cachedFiles != null) {
                for (File file : cachedFiles) {
                    if (file != null && file.isFile() && file.lastModified() < cutoff) {
                        file.delete();
                    }
                }
            }
        }
        catch (Throwable ignored) {}
        // ActivityTaskRunnable mode 4 runs on its own thread, off the UI thread.
        new Thread(new ActivityTaskRunnable(this, 4)).start();
        this.reportLog("boot", "APP \u542f\u52a8 v" + this.getVersionName() + " (" + this.getVersionCode() + ")");
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets the page load some plain-http content inside https pages.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends " ZZPApp/" and the version code, for example " ZZPApp/12", so the server can
        // tell the app from a browser.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " ZZPApp/" + this.getVersionCode());
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            // Third-party cookies stay on for this WebView, and downloadFile later reads the
            // cookie store for its requests.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        catch (Throwable ignored) {}
        this.webView.setWebViewClient(new MainWebViewClient(this));
        this.webView.setWebChromeClient(new MainWebChromeClient(this));
        // The bridge appears to page scripts as window.ZZPShare.
        this.webView.addJavascriptInterface(new JsBridge(this), "ZZPShare");
        this.webView.loadUrl(MainActivity.serverUrl("https://video.example"));
        // resume a capture that was still pending when the process died (within 30 minutes)
        try {
            SharedPreferences sharedPreferences = this.getSharedPreferences("zzp_cap", MODE_PRIVATE);
            String token = sharedPreferences.getString("token", null);
            long timestamp = sharedPreferences.getLong("ts", 0L);
            // Resumes only a valid token saved less than 1,800,000 ms (30 minutes) ago; anything
            // else is cleared so it is not checked again.
            if (token != null && token.matches("^[A-Za-z0-9_-]{6,64}$") && System.currentTimeMillis() - timestamp < 1800000L) {
                this.captureToken = token;
                this.captureStartTime = timestamp;
                // Restores the token and start time, then runs ActivityTaskRunnable mode 3 after
                // 1.2 seconds.
                this.webView.postDelayed(new ActivityTaskRunnable(this, 3), 1200L);
            } else {
                sharedPreferences.edit().clear().apply();
            }
        }
        catch (Exception ignored) {}
        // Mode 5 also runs on every onResume, each time on a new thread.
        new Thread(new ActivityTaskRunnable(this, 5)).start();
    }

    @Override
    protected final void onResume() {
        // Resumes the WebView, and after a launch-only camera returns it finishes the capture: the
        // flag is reset, the teleprompter hidden, the placeholder deleted, and for a live token a
        // UiActionRunnable with mode 2 is posted after 500 ms.
        super.onResume();
        try {
            WebView view = this.webView;
            if (view != null) {
                view.onResume();
            }
        }
        catch (Throwable ignored) {}
        if (this.captureLaunched) {
            // The flag is reset first, so a later onResume does not repeat this for the same
            // launch.
            this.captureLaunched = false;
            try {
                TeleprompterService.hide(this);
            }
            catch (Throwable ignored) {}
            File file = this.captureFile;
            if (file != null) {
                try {
                    file.delete();
                }
                catch (Exception ignored) {}
                this.captureFile = null;
            }
            String token = this.captureToken;
            if (token != null) {
                this.webView.postDelayed(new UiActionRunnable(this, token, 2), 500L);
            }
        }
        new Thread(new ActivityTaskRunnable(this, 5)).start();
    }

    @Override
    protected final void onDestroy() {
        // The teleprompter is hidden only when the activity is really finishing, not when it is
        // recreated.
        if (this.isFinishing()) {
            try {
                TeleprompterService.hide(this);
            }
            catch (Throwable ignored) {}
        }
        try {
            BroadcastReceiver receiver = this.downloadReceiver;
            if (receiver != null) {
                // Unregistering a receiver that is not registered throws, which the catch ignores.
                this.unregisterReceiver(receiver);
            }
        }
        catch (Throwable ignored) {}
        this.downloadReceiver = null;
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back moves through the page's history first and leaves the activity only when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected final void onPause() {
        try {
            WebView view = this.webView;
            if (view != null) {
                // Pauses every video element on the page before the WebView itself is paused.
                view.evaluateJavascript("try{document.querySelectorAll('video').forEach(function(v){try{v.pause()}catch(e){}})}catch(e){}", null);
                view.onPause();
            }
        }
        catch (Throwable ignored) {}
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The saved WebView request is granted all the resources it asked for and cleared, so it
        // is answered once; this branch does not return, and the call then goes on to super.
        if (requestCode == 1002) {
            PermissionRequest request = this.pendingPermissionRequest;
            if (request != null) {
                try {
                    request.grant(request.getResources());
                }
                catch (Exception ignored) {}
                this.pendingPermissionRequest = null;
            }
        }
        if (requestCode == 1005) {
            // The saved action is cleared before it runs, so an action that requests the
            // permission again can save itself anew.
            Runnable runnable = this.pendingStorageAction;
            this.pendingStorageAction = null;
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        if (requestCode == 1006) {
            // Same pattern for the action saved by requestStoragePermission.
            Runnable runnable = this.pendingPermissionAction;
            this.pendingPermissionAction = null;
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
