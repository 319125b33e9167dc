package cn.wellaro.zhaozhaopai;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;

final class MainWebChromeClient extends WebChromeClient {
    final MainActivity activity;

    MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        MainActivity a = activity;
        a.progressBar.setProgress(newProgress);
        a.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        MainActivity a = activity;
        if (a.filePathCallback != null) {
            a.filePathCallback.onReceiveValue(null);
        }
        a.filePathCallback = filePathCallback;
        a.captureUri = null;
        try {
            String[] accept = fileChooserParams.getAcceptTypes();
            boolean wantImage = false;
            boolean wantVideo = false;
            if (accept != null) {
                int length = accept.length;
                int i = 0;
                while (i < length) {
                    String t = accept[i];
                    if (t != null) {
                        String lower = t.toLowerCase();
                        if (lower.startsWith("image/")) {
                            wantImage = true;
                        }
                        if (lower.startsWith("video/")) {
                            wantVideo = true;
                        }
                    }
                    i++;
                }
            }
            // Video takes precedence over image for the camera option; null means no camera option
            Boolean captureVideo = null;
            if (wantVideo) {
                captureVideo = true;
            } else if (wantImage) {
                captureVideo = false;
            }
            Intent galleryIntent = fileChooserParams.createIntent();
            File out;
            java.util.List<android.content.Intent> initialIntents = new java.util.ArrayList<>();
            if (captureVideo != null) {
                File dir = new File(a.getCacheDir(), "capture");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                out = new File(dir, "cap_" + System.currentTimeMillis() + (captureVideo ? ".mp4" : ".jpg"));
                try {
                    out.createNewFile();
                } catch (Exception ignored) {
                }
                a.captureUri = Uri.parse("content://cn.wellaro.zhaozhaopai.capture/" + out.getName());
                Intent cam = new Intent(captureVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
                cam.putExtra(MediaStore.EXTRA_OUTPUT, a.captureUri);
                cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (captureVideo) {
                    cam.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                }
                initialIntents.add(cam);
            }
            Intent chooser = galleryIntent;
            if (!initialIntents.isEmpty()) {
                chooser = Intent.createChooser(galleryIntent, "选择来源");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Intent[0]));
            }
            a.startActivityForResult(chooser, 1001);
            return true;
        } catch (Exception e) {
            a.filePathCallback = null;
            a.captureUri = null;
            return false;
        }
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        activity.runOnUiThread(new DispatchRunnable(this, request, 3));
    }
}
