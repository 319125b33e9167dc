package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppTestBase {
    static final String TOKEN = "tok_123456";

    @Before
    public void grantVideo() {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_VIDEO");
    }

    void installCamera() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.VIDEO_CAPTURE"), info);
    }

    /** The picked or recorded video comes back as a uri, and the page gets it as a local clip. */
    File returnVideo() throws Exception {
        File picked = mp4(new File(activity.getFilesDir(), "picked.mp4"));
        activity.onActivityResult(1003, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> String.valueOf(lastScript()).contains("__zzpLocalClip('" + TOKEN + "'"));
        assertTrue(bridge.hasCaptureSession(TOKEN));
        return picked;
    }

    @Test
    public void cameraCaptureIsCopiedOfferedLocallyThenUploaded() throws Exception {
        installCamera();
        bridge.captureVideo(TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.VIDEO_CAPTURE", camera.getAction());
        assertEquals(TOKEN, activity.getSharedPreferences("zzp_cap", 0).getString("token", null));
        File picked = returnVideo();
        assertNull(activity.getSharedPreferences("zzp_cap", 0).getString("token", null));
        // the page does not take the local clip within 12 seconds: it is uploaded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        File uploaded = serverDir.resolve("clips").resolve(TOKEN + ".mp4").toFile();
        await(uploaded::exists);
        await(() -> uploaded.length() == picked.length());
        await(() -> !activity.uploading);
    }

    @Test
    public void albumPickIsProcessedLikeACapture() throws Exception {
        bridge.captureVideoDirect(TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前机型无法调用系统相机，请从相册选择刚拍好的视频", ShadowToast.getTextOfLatestToast());
        ShadowActivityResult started = new ShadowActivityResult(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1003, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.action);
        returnVideo();
    }

    @Test
    public void cancellingTheChoiceDialogCancelsTheToken() {
        installCamera();
        bridge.captureVideo(TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.isCaptureCanceled(TOKEN));
        assertNull(activity.captureToken);
        assertTrue(lastScript().contains("__zzpCapCanceled('" + TOKEN + "')"));
    }

    @Test
    public void pendingCaptureIsRecheckedThenGivenUp() {
        activity.captureToken = TOKEN;
        new ActivityTaskRunnable(activity, 3).run();
        assertTrue(activity.uploading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(bridge.isCaptureCanceled(TOKEN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(bridge.isCaptureCanceled(TOKEN));
        assertFalse(activity.uploading);
        assertEquals("没找到刚拍的视频，已结束本次拍摄，可以重拍或从相册选", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badTokensAndBusyStatesStartNoCapture() {
        bridge.captureVideo("short");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.captureToken);
        activity.captureToken = "other_token";
        bridge.captureVideo(TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("相机已打开，请先完成或取消本次拍摄", ShadowToast.getTextOfLatestToast());
        activity.uploading = true;
        bridge.captureVideoDirect(TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上一个视频还在上传"));
        assertEquals("other_token", activity.captureToken);
    }

    @Test
    public void cancelledOrEmptyResultsAreNotOffered() throws Exception {
        activity.captureToken = TOKEN;
        activity.onActivityResult(1003, Activity.RESULT_CANCELED, null);
        assertTrue(bridge.isCaptureCanceled(TOKEN));
        File empty = new File(activity.getFilesDir(), "empty.mp4");
        Files.write(empty.toPath(), new byte[0]);
        activity.captureToken = "tok_654321";
        activity.onActivityResult(1003, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        await(() -> String.valueOf(lastScript()).contains("__zzpCapFailed('tok_654321'"));
        assertFalse(activity.localClipFiles.containsKey("tok_654321"));
    }

    @Test
    public void uploadRejectsMissingFilesAndReportsServerErrors() throws Exception {
        MainActivity.uploadVideo(activity, new File(activity.getFilesDir(), "none.mp4"), TOKEN);
        assertTrue(lastScript().contains("__zzpCapFailed('" + TOKEN + "'"));
        server.stop();
        MainActivity.uploadVideo(activity, mp4(new File(activity.getFilesDir(), "v.mp4")), "tok_777777");
        assertTrue(lastScript().contains("上传失败，请检查网络后重试"));
    }

    /** The request code and action of a started activity. */
    static final class ShadowActivityResult {
        final int requestCode;
        final String action;

        ShadowActivityResult(org.robolectric.shadows.ShadowActivity.IntentForResult result) {
            this.requestCode = result.requestCode;
            this.action = result.intent.getAction();
        }
    }
}
