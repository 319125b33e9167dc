package cn.wellaro.zhaozhaopai;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

final class DownloadReceiver extends BroadcastReceiver {
    final MainActivity activity;
    final DownloadManager manager;

    DownloadReceiver(MainActivity activity, DownloadManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DownloadManager dm = this.manager;
        MainActivity a = this.activity;
        try {
            if (intent == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id < 0 || id != a.downloadId) {
                return;
            }
            a.cancelUpdateProgressPoll();
            boolean success = false;
            Cursor c = null;
            try {
                c = dm.query(new DownloadManager.Query().setFilterById(id));
                if (c != null && c.moveToFirst()) {
                    success = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    if (!success) {
                        a.showStatus("下载失败（" + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)) + "），请改用浏览器下载");
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (success) {
                Uri uri = dm.getUriForDownloadedFile(id);
                if (uri != null) {
                    try {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        a.startActivity(install);
                        a.showStatus("下载完成，请在安装界面点「安装」");
                        return;
                    } catch (Throwable ignored) {
                    }
                }
                a.showStatus("下载完成，请在通知栏点安装包安装");
            }
        } catch (Throwable ignored2) {
        }
    }
}
