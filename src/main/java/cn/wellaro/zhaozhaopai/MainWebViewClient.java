package cn.wellaro.zhaozhaopai;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

final class MainWebViewClient extends WebViewClient {
    final MainActivity activity;

    MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        boolean didCrash = (detail != null) && detail.didCrash();
        activity.reportLog("webview_gone",
                "didCrash=" + didCrash + " url=" + (view == null ? "-" : String.valueOf(view.getUrl())));
        try {
            ViewGroup parent = view == null ? null : (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            if (view != null) {
                view.destroy();
            }
        } catch (Throwable ignored) {
        }
        activity.recreateWebView();
        try {
            Toast.makeText(activity, "页面渲染异常，正在自动恢复…", Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
        }
        activity.runOnUiThread(new TaskRunnable(this, 0));
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        MainActivity a = activity;
        try {
            Uri u = request.getUrl();
            String path = u == null ? null : u.getPath();
            // Serves locally stored clips to the page; unknown ones get an empty 404
            if (path != null && path.startsWith("/__localclip__/")) {
                String filename = path.substring("/__localclip__/".length());
                java.io.File f = a.findComposedFile(filename);
                if (f != null && f.exists() && f.length() > 0) {
                    a.processedTokens.add(filename);
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Length", String.valueOf(f.length()));
                    headers.put("Content-Type", "video/mp4");
                    headers.put("Cache-Control", "no-store");
                    return new WebResourceResponse("video/mp4", null, 200, "OK",
                            headers, new FileInputStream(f));
                }
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                        new HashMap<String, String>(),
                        new ByteArrayInputStream(new byte[0]));
            }
        } catch (Exception ignored) {
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        if (url.endsWith(".apk") || url.contains(".apk?")) {
            MainActivity.downloadLatestApk(activity, url);
            return true;
        }
        if (url.contains("ps.webapp.example")) {
            return false;
        }
        if (url.startsWith("weixin://") || url.startsWith("alipays://")
                || url.startsWith("tel:") || url.startsWith("mailto:")
                || url.startsWith("intent:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (url.startsWith("intent:")) {
                    // A link from the page opens only what a browser could: no named component.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                }
                activity.startActivity(intent);
            } catch (Exception ignored) {
            }
            return true;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
        return true;
    }
}
