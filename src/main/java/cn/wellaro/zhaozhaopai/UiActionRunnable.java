/*
 * Runs a small UI-thread action chosen by code: most codes run the text as JavaScript in the
 * activity's WebView, 1 shows it as a toast, and 2 treats it as a token to recheck a captured
 * video.
 */
package cn.wellaro.zhaozhaopai;

import android.widget.Toast;

final class UiActionRunnable implements Runnable {
    final MainActivity activity; final String text; public final int action;
    public UiActionRunnable(MainActivity activity, String text, int action) { this.action = action; this.activity = activity; this.text = text; }
    @Override public final void run() {
        switch (action) {
            // A null webView throws NullPointerException, which this Exception catch absorbs; only
            // case 0 checks for null explicitly.
            case 5: try { activity.webView.evaluateJavascript(text, null); } catch (Exception ignored) {}
                    return;
            case 4: try { activity.webView.evaluateJavascript(text, null); } catch (Exception ignored) {}
                    return;
            case 3: try { activity.webView.evaluateJavascript(text, null); } catch (Exception ignored) {}
                    return;
            // Here text is the capture token, and 2 is passed on as the recheck source.
            case 2: MainActivity.recheckCapturedVideo(activity, text, 2); return;
            case 1: Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); return;
            case 0: try { if (activity.webView != null) activity.webView.evaluateJavascript(text, null); } catch (Throwable ignored) {} return;
            default: try { activity.webView.evaluateJavascript(text, null); } catch (Exception ignored) {}
                    return;
        }
    }
}
