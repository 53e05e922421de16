/*
 * Serves zip files from the app's private files area to other apps as read-only content URIs. The
 * uriFor method builds a URI for a file only when the same served lookup that openFile and query
 * use would resolve its name back to that exact file, so every URI it returns is one the provider
 * answers. The served method maps a bare name to the diagnostics or exports directory by its
 * prefix and rejects anything that is not an existing zip directly inside that directory. Insert,
 * delete and update always throw.
 */
package io.github.selbera.meridian;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DiagnosticsProvider extends ContentProvider {
    private static final String PREFIX_DIAGNOSTICS = "meridian-diagnostics-";
    private static final String PREFIX_WORLD = "meridian-world-";
    private static final String DIR_DIAGNOSTICS = "diagnostics";
    private static final String DIR_EXPORTS = "exports";

    /**
     * The authority is the package name with a fixed suffix, so it changes with the package name.
     */
    private static String authority(Context context) {
        return context.getPackageName() + ".diagnostics";
    }

    /**
     * Returns null when the provider would not serve this file back: wrong prefix, no .zip ending,
     * wrong directory, missing file, or a canonicalisation error.
     */
    static Uri uriFor(Context context, File file) {
        File served = served(context, file.getName());
        if (served == null) {
            return null;
        }
        try {
            // Comparing canonical forms rejects a file that shares a served name but lives
            // elsewhere, e.g. a meridian-world-a.zip in another folder would otherwise get a URI
            // that opens the exports copy.
            if (!served.getCanonicalFile().equals(file.getCanonicalFile())) {
                return null;
            }
        } catch (IOException exception) {
            return null;
        }
        return new Uri.Builder()
                .scheme("content")
                .authority(authority(context))
                .appendPath(file.getName())
                .build();
    }

    // Only plain zip names directly inside the diagnostics or exports directory are served.
    private static File served(Context context, String name) {
        String directory;
        // A name with '/' is refused so it cannot reach into subdirectories; the prefix picks the
        // directory, e.g. meridian-diagnostics-1.zip maps to diagnostics and meridian-world-1.zip
        // maps to exports.
        if (name.endsWith(".zip") && name.indexOf('/') < 0) {
            if (name.startsWith(PREFIX_DIAGNOSTICS)) {
                directory = DIR_DIAGNOSTICS;
            } else if (name.startsWith(PREFIX_WORLD)) {
                directory = DIR_EXPORTS;
            } else {
                return null;
            }
        } else {
            return null;
        }
        try {
            File dir = new File(context.getFilesDir(), directory).getCanonicalFile();
            File file = new File(dir, name).getCanonicalFile();
            // Both paths are canonical, so a name that resolves outside the directory, for example
            // through a symbolic link, fails the parent check; isFile also rules out directories
            // and absent files.
            return dir.equals(file.getParentFile()) && file.isFile() ? file : null;
        } catch (IOException exception) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A URI with no last segment becomes the empty name, which served rejects, so it ends in
        // FileNotFoundException.
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        File file = served(getContext(), name);
        // Only mode "r" is accepted; any other mode fails exactly as an unknown file does.
        if (file == null || !"r".equals(mode)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        File file = served(getContext(), name);
        if (file == null) {
            return null;
        }
        // A null projection defaults to the two openable columns, display name and size.
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        Object[] values = new Object[projection.length];
        // Columns other than display name and size stay null in the row.
        for (int index = 0; index < projection.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
                values[index] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[index])) {
                values[index] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets this type, including ones the provider would refuse to open.
        return "application/zip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String where, String[] arguments) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] arguments) {
        throw new UnsupportedOperationException("read-only");
    }
}
