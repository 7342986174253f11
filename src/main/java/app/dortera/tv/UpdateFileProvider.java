/*
 * Exposes the cached update APK at cache/updates/update.apk as a read-only content URI, which
 * UpdateChecker.launchInstaller hands to the system installer. uriFor builds the URI, file
 * resolves the same path that fetchApk writes, and isUpdate gates openFile, query and getType by
 * matching both authority and path. insert, delete and update always throw.
 */
package app.dortera.tv;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the staged update APK to the system installer through a content:// URI, so it
 * can be handed over from app-private {@code cache/updates/} without world-readable
 * files. It answers for exactly {@code content://<pkg>.updates/update.apk} and that one
 * file, read-only; every other request fails.
 *
 * <p>{@code Intent.FLAG_GRANT_READ_URI_PERMISSION} on the install intent is what
 * authorizes the installer's read.
 */
public class UpdateFileProvider extends ContentProvider {

    static final String DIR_NAME = "updates";
    static final String FILE_NAME = "update.apk";
    static final String MIME = "application/vnd.android.package-archive";

    static String authority(final Context context) {
        // The authority is built from the package name, so it follows whatever package the app is
        // built with.
        return context.getPackageName() + ".updates";
    }

    static Uri uriFor(final Context context) {
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authority(context))
            .path(FILE_NAME)
            .build();
    }

    static File file(final Context context) {
        // The file lives in the app cache, which the system may clear; openFile and onResume both
        // check that it still exists.
        return new File(new File(context.getCacheDir(), DIR_NAME), FILE_NAME);
    }

    private boolean isUpdate(final Uri uri) {
        // uriFor sets the relative path "update.apk", but the builder makes it absolute once an
        // authority is present, so getPath returns "/update.apk".
        return uri != null && getContext() != null
            && authority(getContext()).equals(uri.getAuthority())
            && ("/" + FILE_NAME).equals(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" or "rwt" fail as if the file did not
        // exist.
        if (!isUpdate(uri) || !"r".equals(mode)) throw new FileNotFoundException();
        final File f = file(getContext());
        if (!f.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        if (!isUpdate(uri)) return null;
        final File f = file(getContext());
        // A null projection gets the display-name and size columns that installers query for.
        final String[] cols = projection != null ? projection
            : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        final Object[] row = new Object[cols.length];
        // Requested columns other than name and size stay null; if the file is missing,
        // File.length gives a size of 0.
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = FILE_NAME;
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return isUpdate(uri) ? MIME : null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // The provider only serves the file, so every write operation is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
