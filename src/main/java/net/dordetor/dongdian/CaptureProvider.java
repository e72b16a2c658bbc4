/*
 * Serves JPEG camera captures kept in the app cache's camera directory to other apps through
 * content URIs. openFile and query both go through resolve, which checks scheme, authority, path
 * shape and file name before touching disk. Insert, update and delete are refused.
 */
package net.dordetor.dongdian;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class CaptureProvider extends ContentProvider {
  private File resolve(Uri uri) throws FileNotFoundException {
    List<String> parts = uri.getPathSegments();
    if (getContext() == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        || !(getContext().getPackageName() + ".capture").equals(uri.getAuthority())
        || parts.size() != 2 || !"camera".equals(parts.get(0))) {
      throw new FileNotFoundException("Invalid capture URI");
    }
    String name = uri.getLastPathSegment();
    // Only letters, digits and hyphens plus .jpg are allowed, so the name cannot leave the camera
    // directory; abc-1.jpg passes, a.b.jpg fails.
    if (name == null || !name.matches("[a-zA-Z0-9-]+\\.jpg")) {
      throw new FileNotFoundException("Invalid capture file");
    }
    File file = new File(new File(getContext().getCacheDir(), "camera"), name);
    // A well-formed name with no file behind it fails here, as does a directory.
    if (!file.isFile()) throw new FileNotFoundException("Capture does not exist");
    return file;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) { return "image/jpeg"; }
  @Override public boolean onCreate() { return true; }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    try {
      File file = resolve(uri);
      // With no projection the row offers display name and size.
      String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
      MatrixCursor cursor = new MatrixCursor(columns, 1);
      Object[] values = new Object[columns.length];
      // Requested columns other than these two stay null in the row.
      for (int i = 0; i < columns.length; i++) {
        if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = file.getName();
        if (OpenableColumns.SIZE.equals(columns[i])) values[i] = file.length();
      }
      cursor.addRow(values);
      return cursor;
    } catch (FileNotFoundException error) {
      // An invalid or missing capture yields null instead of an exception.
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
