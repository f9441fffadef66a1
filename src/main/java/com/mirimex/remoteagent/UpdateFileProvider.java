package com.mirimex.remoteagent;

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

/**
 * Lends the downloaded update APKs in the cache's updates folder to the system installer, read-only,
 * through content://com.mirimex.remoteagent.updates/<file name>. Not exported: the installer reads
 * only through the grant on the install intent.
 */
public final class UpdateFileProvider extends ContentProvider {
    static final String AUTHORITY = "com.mirimex.remoteagent.updates";

    /** Throws IllegalArgumentException for a file that is not directly in the updates folder. */
    static Uri uriForFile(Context context, File file) {
        File canonical = inUpdatesDir(context, file);
        if (canonical == null) throw new IllegalArgumentException("Not in the updates folder: " + file);
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(canonical.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("Read-only: " + uri);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    /** Installers ask for the name and size before reading. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw unsupported(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw unsupported(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw unsupported();
    }

    /** A decoded name such as "../x" resolves outside the folder and is refused. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File file = name == null || uri.getPathSegments().size() != 1
                ? null : inUpdatesDir(getContext(), new File(updatesDir(getContext()), name));
        if (file == null || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    /** The canonical file when it sits directly in the updates folder, else null. */
    private static File inUpdatesDir(Context context, File file) {
        try {
            File canonical = file.getCanonicalFile();
            return updatesDir(context).getCanonicalFile().equals(canonical.getParentFile())
                    ? canonical : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static File updatesDir(Context context) {
        return new File(context.getCacheDir(), "updates");
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Read-only provider");
    }
}
