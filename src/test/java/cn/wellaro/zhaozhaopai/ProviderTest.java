package cn.wellaro.zhaozhaopai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest extends AppTestBase {

    @Test
    public void cameraWritesIntoTheCaptureFolderOnly() throws Exception {
        Robolectric.setupContentProvider(CaptureProvider.class, CaptureProvider.AUTHORITY);
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = Uri.parse("content://cn.wellaro.zhaozhaopai.capture/cap_1.mp4");
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(new byte[]{7, 8});
        }
        assertEquals(2, new File(activity.getCacheDir(), "capture/cap_1.mp4").length());
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{7, 8}, in.readAllBytes());
        }
        assertEquals("video/mp4", resolver.getType(uri));
        assertEquals("image/jpeg", resolver.getType(Uri.parse("content://cn.wellaro.zhaozhaopai.capture/a.JPG")));
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(Uri.parse("content://cn.wellaro.zhaozhaopai.capture/..%2Fx.mp4")));
    }

    @Test
    public void sharedFilesAreReadAndDescribedButNeverCreated() throws Exception {
        Robolectric.setupContentProvider(ShareProvider.class, ShareProvider.AUTHORITY);
        ContentResolver resolver = activity.getContentResolver();
        File shared = new File(activity.getCacheDir(), "shared/海报 1.png");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.parse("content://cn.wellaro.zhaozhaopai.share/" + Uri.encode("海报 1.png"));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("海报 1.png", cursor.getString(0));
            assertEquals(3L, cursor.getLong(1));
        }
        Uri missing = Uri.parse("content://cn.wellaro.zhaozhaopai.share/none.png");
        assertNull(resolver.query(missing, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://cn.wellaro.zhaozhaopai.share/..%2Fcapture%2Fcap_1.mp4")));
    }
}
