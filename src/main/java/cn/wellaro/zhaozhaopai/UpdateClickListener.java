package cn.wellaro.zhaozhaopai;

import android.content.DialogInterface;

final class UpdateClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String url;
    final String fileName;

    UpdateClickListener(MainActivity activity, String url, String fileName) {
        this.activity = activity;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.downloadApk(this.url, this.fileName);
    }
}
