package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest extends AppTestBase {
    final List<Uri[]> chosen = new ArrayList<>();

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
        MainWebChromeClient client = new MainWebChromeClient(activity);
        assertTrue(client.onShowFileChooser(activity.webView, chosen::add, accepting("video/*")));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("android.media.action.VIDEO_CAPTURE", camera.getAction());
        assertEquals(activity.captureUri, camera.getParcelableExtra("output"));
        // the camera wrote its file and returned no data: the capture uri is the answer
        File written = new File(new File(activity.getCacheDir(), "capture"), activity.captureUri.getLastPathSegment());
        Files.write(written.toPath(), new byte[]{1, 2, 3});
        Uri captureUri = activity.captureUri;
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{captureUri}, chosen.get(0));
        // a second chooser, for a picked file, then cancelled
        client.onShowFileChooser(activity.webView, chosen::add, accepting("image/*"));
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertEquals(Uri.parse("content://x/1"), chosen.get(1)[0]);
        client.onShowFileChooser(activity.webView, chosen::add, accepting("*/*"));
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(2));
    }

    @Test
    public void pageCameraRequestIsGrantedAfterThePermissionResult() {
        MainWebChromeClient client = new MainWebChromeClient(activity);
        Request request = new Request();
        client.onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(request.granted);
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1002, new String[0], new int[0]);
        assertArrayEquals(request.getResources(), request.granted);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        Request second = new Request();
        client.onPermissionRequest(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(second.getResources(), second.granted);
        List<Object> location = new ArrayList<>();
        client.onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> location.add(origin + allow + retain));
        assertEquals(List.of("http://127.0.0.1truefalse"), location);
    }

    @Test
    public void storageAndVideoResultsRunTheWaitingAction() {
        bridge.captureVideoDirect("tok_123456");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1005, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onRequestPermissionsResult(1005, new String[0], new int[0]);
        assertEquals(1003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        boolean[] ran = {false};
        activity.pendingPermissionAction = () -> ran[0] = true;
        activity.onRequestPermissionsResult(1006, new String[0], new int[0]);
        assertTrue(ran[0]);
        assertNull(activity.pendingPermissionAction);
    }
}
