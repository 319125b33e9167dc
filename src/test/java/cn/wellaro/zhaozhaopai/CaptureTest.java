package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.VIDEO_CAPTURE", camera.getAction());
        assertEquals(TOKEN, activity.getSharedPreferences("zzp_cap", 0).getString("token", null));
        File picked = returnVideo();
        assertNull(activity.getSharedPreferences("zzp_cap", 0).getString("token", null));
        // not taken by the page within 12 s: uploaded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        File uploaded = serverDir.resolve("clips").resolve(TOKEN + ".mp4").toFile();
        await(() -> uploaded.length() == picked.length());
        await(() -> !activity.uploading);
    }

    @Test
    public void albumPickIsProcessedLikeACapture() throws Exception {
        bridge.captureVideoDirect(TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前机型无法调用系统相机，请从相册选择刚拍好的视频", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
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

    static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
        };
    }

    static final class Request extends PermissionRequest {
        String[] granted;
        @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1"); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { }
    }

    @Test
    public void fileChooserOffersTheCameraAndReturnsThePick() throws Exception {
        List<Uri[]> chosen = new ArrayList<>();
        MainWebChromeClient client = new MainWebChromeClient(activity);
        assertTrue(client.onShowFileChooser(activity.webView, chosen::add, accepting("video/*")));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(activity.captureUri, camera.getParcelableExtra("output"));
        // the camera wrote its file and returned no data: the capture uri is the answer
        Files.write(new File(activity.getCacheDir(), "capture/" + activity.captureUri.getLastPathSegment()).toPath(), new byte[]{1});
        Uri captureUri = activity.captureUri;
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{captureUri}, chosen.get(0));
        client.onShowFileChooser(activity.webView, chosen::add, accepting("image/*"));
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertEquals(Uri.parse("content://x/1"), chosen.get(1)[0]);
    }

    @Test
    public void pageCameraAndLocationRequestsAreGranted() {
        MainWebChromeClient client = new MainWebChromeClient(activity);
        Request request = new Request();
        client.onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(request.granted);
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1002, new String[0], new int[0]);
        assertArrayEquals(request.getResources(), request.granted);
        List<Object> location = new ArrayList<>();
        client.onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> location.add(origin + allow + retain));
        assertEquals(List.of("http://127.0.0.1truefalse"), location);
    }

    @Test
    public void storageAndVideoResultsRunTheWaitingAction() {
        shadowOf(activity.getApplication()).denyPermissions("android.permission.READ_MEDIA_VIDEO");
        bridge.captureVideoDirect(TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1005, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(1005, new String[0], new int[0]);
        assertEquals(1003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        boolean[] ran = {false};
        activity.pendingPermissionAction = () -> ran[0] = true;
        activity.onRequestPermissionsResult(1006, new String[0], new int[0]);
        assertTrue(ran[0]);
        assertNull(activity.pendingPermissionAction);
    }
}
