/*
 * Runs one activity job chosen by an integer code. The codes cover forwarding a stored crash log,
 * rechecking a capture, opening a video picker, starting capture, requesting storage permission,
 * and by default checking a server for an app update. The update check does blocking network I/O,
 * so that path has to run off the main thread; it posts any dialog back to the UI thread.
 */
package cn.wellaro.zhaozhaopai;

import android.Manifest;
import android.content.Intent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

final class ActivityTaskRunnable implements Runnable {
    final MainActivity activity; public final int action;
    public ActivityTaskRunnable(MainActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override public final void run() {
        switch (action) {
            case 4: try { File f = new File(activity.getFilesDir(), "zzp_crash.txt");
                // Reads at most 60,000 bytes in one read call, which may return fewer.
                if (f.exists() && f.length() > 0) { byte[] bs = new byte[(int) Math.min(f.length(), 60000)];
                FileInputStream in = new FileInputStream(f); int n = in.read(bs); in.close();
                // The file is deleted before reporting, so a failed report is not retried on the
                // next launch.
                String crash = n > 0 ? new String(bs, 0, n, "UTF-8") : ""; f.delete();
                if (crash.length() > 0) { MainActivity.reportClientLog(activity, "crash", crash); } } } catch (Throwable ignored) {}
                return;
            // Skipped when no capture is in progress.
            case 3: if (activity.captureToken != null) MainActivity.recheckCapturedVideo(activity, activity.captureToken, 3); return;
            case 2: try { Intent gi = new Intent(Intent.ACTION_GET_CONTENT);
                gi.setType("video/*"); gi.addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 1003 is what the activity's result handler sees for this picker.
                activity.startActivityForResult(Intent.createChooser(gi, "选择刚拍好的视频"), 1003);
                } catch (Exception e) { Toast.makeText(activity, "无法打开相册",
                    Toast.LENGTH_LONG).show(); } return;
            case 1: MainActivity.startCapture(activity); return;
            case 0: try { activity.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1006);
                } catch (Throwable t) { Runnable r = activity.pendingPermissionAction;
                    // If the permission request itself throws, the pending action is cleared and
                    // then run directly, so the flow continues without the prompt.
                    activity.clearPendingPermission(); if (r != null) r.run(); }
                return;
            default: try { String url = "https://media.example/account/api/app?platform=android&vc="
                    + activity.getVersionCode() + "&vn=" + URLEncoder.encode(activity.getVersionName(),"UTF-8");
                // Both timeouts are 8 seconds; any network or JSON error ends the check silently.
                HttpURLConnection conn = (HttpURLConnection) new URL(MainActivity.serverUrl(url)).openConnection();
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                conn.setRequestProperty("User-Agent", "ZZPApp/" + activity.getVersionCode());
                BufferedReader rdr = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                StringBuilder sb = new StringBuilder(); String ln;
                try { while ((ln = rdr.readLine()) != null) sb.append(ln); } finally { rdr.close(); conn.disconnect(); }
                JSONObject j = new JSONObject(sb.toString());
                int vc = j.optInt("versionCode",0); String vn = j.optString("versionName","");
                String apk = j.optString("apkUrl",""); String notes = j.optString("notes","");
                boolean force = j.optBoolean("force",false);
                // Offers only a newer version with an APK link that differs from the one last
                // offered. For example, installed 12 with server 13 shows the dialog and records
                // 13, so a repeat check returning 13 shows nothing.
                if (vc > activity.getVersionCode() && apk.length() > 0 && vc != activity.lastOfferedVersionCode) {
                    activity.lastOfferedVersionCode = vc;
                    activity.runOnUiThread(new UpdateDialogTask(this, vc, vn, apk, notes, force));
                } } catch (Exception ignored) {} return;
        }
    }
}
