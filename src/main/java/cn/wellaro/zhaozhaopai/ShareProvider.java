/*
 * Serves read access to existing files in the cache's shared folder, found by the URI's last path
 * segment. The MIME type comes from the extension, and query returns a one-row metadata cursor for
 * the same file. insert, update and delete do nothing. Files are never created here; both openFile
 * and query look only at what already exists in the folder.
 */
package cn.wellaro.zhaozhaopai;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareProvider extends ContentProvider {

   public static final String AUTHORITY = "cn.wellaro.zhaozhaopai.share";

   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   public String getType(Uri uri) {
      // A null URI gives "". String.valueOf turns a null segment into "null". Either way, and for
      // any name not ending in .mp4 or .webm, the result is image/png.
      String name = uri == null?"":String.valueOf(uri.getLastPathSegment()).toLowerCase();
      return name.endsWith(".mp4")?"video/mp4":(name.endsWith(".webm")?"video/webm":"image/png");
   }

   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   public boolean onCreate() {
      return true;
   }

   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      String name = uri.getLastPathSegment();
      if(name != null && name.length() != 0) {
         File dir = new File(this.getContext().getCacheDir(), "shared");
         File file = new File(dir, name);

         try {
            // Canonical paths resolve "..", so a name that leads out of the shared folder fails
            // this prefix test. The trailing separator also rejects sibling folders whose names
            // merely start with "shared".
            if(!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
               throw new FileNotFoundException("bad path");
            }
         } catch(Exception pathError) {
            throw new FileNotFoundException("bad path");
         }

         // A missing file throws here, and the folder is never created.
         if(!file.exists()) {
            throw new FileNotFoundException("not found");
         }

         return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } else {
         throw new FileNotFoundException("empty name");
      }
   }

   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // A null URI, an empty segment or a missing file all give a null cursor, not an empty one.
      String name = uri == null ? null : uri.getLastPathSegment();
      if(name == null || name.length() == 0) {
         return null;
      }

      File dir = new File(this.getContext().getCacheDir(), "shared");
      File file = new File(dir, name);
      if(!file.exists()) {
         return null;
      }

      // Without a projection, the cursor has the display name and size columns. Any requested
      // column other than _display_name, _size and mime_type comes back null. Example: the
      // projection {"_size", "title"} gives the single row [file length, null].
      String[] columns = projection != null && projection.length > 0 ? projection : new String[]{"_display_name", "_size"};
      MatrixCursor cursor = new MatrixCursor(columns, 1);
      Object[] row = new Object[columns.length];

      for(int i = 0; i < columns.length; ++i) {
         String column = columns[i];
         if("_display_name".equals(column)) {
            row[i] = name;
         } else if("_size".equals(column)) {
            row[i] = Long.valueOf(file.length());
         } else if("mime_type".equals(column)) {
            row[i] = this.getType(uri);
         } else {
            row[i] = null;
         }
      }

      cursor.addRow(row);
      return cursor;
   }

   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }
}
