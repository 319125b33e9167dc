package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateLogTest extends AppTestBase {

    void serverOffers(int versionCode) throws Exception {
        Files.writeString(serverDir.resolve("update.json"), "{\"versionCode\":" + versionCode
            + ",\"versionName\":\"9.9\",\"apkUrl\":\"http://127.0.0.1:" + server.port() + "/app.apk\",\"notes\":\"新功能\"}");
    }

    AlertDialog checkForUpdate() {
        ShadowAlertDialog.reset();
        new ActivityTaskRunnable(activity, 5).run();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsOfferedOnceAndDownloaded() throws Exception {
        serverOffers(activity.getVersionCode() + 1);
        AlertDialog dialog = checkForUpdate();
        assertEquals("新功能", shadowOf(dialog).getMessage().toString());
        assertNull(checkForUpdate());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = activity.downloadId;
        assertEquals("http://127.0.0.1:" + server.port() + "/app.apk", shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, activity.downloadId);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1L, activity.downloadId);
    }

    @Test
    public void sameVersionOrNoAnswerOffersNothing() throws Exception {
        assertNull(checkForUpdate());
        serverOffers(activity.getVersionCode());
        assertNull(checkForUpdate());
    }

    @Test
    public void logsArePostedWithKindMessageAndVersion() throws Exception {
        activity.reportLog("compose", "完成");
        await(() -> clientLog().contains("\"kind\":\"compose\""));
        assertTrue(clientLog().contains("\"msg\":\"完成\""));
        assertTrue(clientLog().contains("\"ver\":\"" + activity.getVersionName()));
    }
}
