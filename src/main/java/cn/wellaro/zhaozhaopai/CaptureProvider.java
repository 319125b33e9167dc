/*
 * Exposes files in the cache's capture folder through content URIs. Only the URI's last path
 * segment is resolved to a file, and the MIME type comes from the file extension. query, insert,
 * update and delete do nothing and return null or 0, so openFile is the only way to reach data.
 */
package cn.wellaro.zhaozhaopai;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class CaptureProvider extends ContentProvider {

   public static final String AUTHORITY = "cn.wellaro.zhaozhaopai.capture";

   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   /**
    * Extension matching is case-insensitive: .mp4, .jpg or .jpeg, and .png. Any other name, or a
    * URI with no last segment, falls back to octet-stream.
    */
   public String getType(Uri uri) {
      String name = uri.getLastPathSegment();
      if(name != null) {
         String lower = name.toLowerCase();
         if(lower.endsWith(".mp4")) {
            return "video/mp4";
         }

         if(lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
         }

         if(lower.endsWith(".png")) {
            return "image/png";
         }
      }

      return "application/octet-stream";
   }

   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   public boolean onCreate() {
      return true;
   }

   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      String name = uri.getLastPathSegment();
      if(name == null || name.length() == 0) {
         throw new FileNotFoundException("empty name");
      }

      // The folder is created on demand, so a first write can open a new file in it. The result of
      // mkdirs is not checked.
      File dir = new File(this.getContext().getCacheDir(), "capture");
      if(!dir.exists()) {
         dir.mkdirs();
      }

      File file = new File(dir, name);

      try {
         // Canonical paths resolve "..", so a name that leads out of the capture folder fails this
         // prefix test. The trailing separator also rejects sibling folders whose names merely
         // start with "capture". An IOException during canonicalisation gives the same "bad path"
         // error.
         if(!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new FileNotFoundException("bad path");
         }
      } catch(Exception pathError) {
         throw new FileNotFoundException("bad path");
      }

      // Any mode containing w opens read-write, creating and truncating the file. Every other mode,
      // including null, opens it read-only and leaves its data alone.
      boolean write = mode != null && mode.contains("w");
      int flags = write
            ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
            : ParcelFileDescriptor.MODE_READ_ONLY;
      return ParcelFileDescriptor.open(file, flags);
   }

   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
   }

   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }
}
