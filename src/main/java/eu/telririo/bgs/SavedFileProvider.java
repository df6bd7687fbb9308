/*
 * Exposes saved exports as read-only content URIs whose path is an eight-digit folder plus a file
 * name, mapped to a fixed subfolder of the public downloads directory. exported and stored
 * validate a downloads-relative path; on Android 10 and later they also look the file up in
 * MediaStore, and openFile and query go through that lookup. Below Android 10, target reads the
 * file directly. Insert, update and delete always throw.
 */
package eu.telririo.bgs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public final class SavedFileProvider extends ContentProvider {
    static Uri exported(Context c, String d) throws IOException {
        stored(c, d);
        // Skips the 20-character downloads prefix that stored has already checked, leaving for
        // example "12345678/a.kml".
        String r = d.substring(20);
        return new Uri.Builder().scheme("content").authority("eu.telririo.bgs.saved").path(r).build();
    }

    static String mime(String n) {
        String x = n.toLowerCase(Locale.ROOT);
        return x.endsWith(".kml") ? "application/vnd.google-earth.kml+xml" : (x.endsWith(".dxf") ? "image/vnd.dxf" : "text/plain");
    }

    static String relative(Uri u) throws IOException {
        String p = u.getPath();
        if (!"eu.telririo.bgs.saved".equals(u.getAuthority()) || p == null)
            throw new IOException("Невалиден адрес на файл.");
        p = p.replaceFirst("^/+", "");
        // The pattern alone lets "." or ".." through as a file name, so the suffix checks reject
        // those.
        if (!p.matches("[0-9]{8}/[^/]+") || p.endsWith("/..") || p.endsWith("/."))
            throw new IOException("Невалиден адрес на файл.");
        return p;
    }

    static Uri stored(Context c, String d) throws IOException {
        if (!d.startsWith("Downloads/TOKNAVGEO/")) throw new IOException("Невалиден път за отваряне.");
        String r = d.substring(20);
        if (!r.matches("[0-9]{8}/[^/]+")) throw new IOException("Невалидно име на файл.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String n = d.substring(d.lastIndexOf('/') + 1);
            // Builds the MediaStore relative path with a trailing slash. For example,
            // "12345678/a.kml" gives folder "12345678/" under the downloads directory and the
            // fixed subfolder, and the file name is matched separately as DISPLAY_NAME.
            String rel = Environment.DIRECTORY_DOWNLOADS + "/TOKNAVGEO/" + r.substring(0, r.indexOf('/') + 1);
            Uri downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            try (Cursor result = c.getContentResolver().query(downloads, new String[]{MediaStore.Downloads._ID}, MediaStore.Downloads.RELATIVE_PATH + "=? AND " + MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{rel, n}, null)) {
                if (result != null && result.moveToFirst())
                    return ContentUris.withAppendedId(downloads, result.getLong(0));
            }
            // Also reached when the query returns null or no row.
            throw new IOException("Записаният файл не е намерен. Възможно е да е преместен или изтрит.");
        }
        // Below Android 10 no lookup happens here; target checks that the file exists when the URI
        // is later opened or queried.
        return new Uri.Builder().scheme("content").authority("eu.telririo.bgs.saved").path(r).build();
    }

    @Override
    public int delete(Uri u, String s, String[] a) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri u) {
        return mime(u.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri u, ContentValues v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw" and "w".
        if (!"r".equals(m)) throw new FileNotFoundException("Разрешено е само четене");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) try {
            // Rebuilds the downloads path from the validated URI and opens the matching MediaStore
            // entry, so the lookup in stored runs on every open.
            return getContext().getContentResolver().openFileDescriptor(stored(getContext(), "Downloads/TOKNAVGEO/" + relative(u)), "r");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(target(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return getContext().getContentResolver().query(stored(getContext(), "Downloads/TOKNAVGEO/" + relative(u)), p, null, null, null);
            File f = target(u);
            if (p == null) p = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor c = new MatrixCursor(p);
            Object[] row = new Object[p.length];
            // Columns other than display name and size are filled with null.
            for (int i = 0; i < p.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(p[i]) ? f.getName() : OpenableColumns.SIZE.equals(p[i]) ? f.length() : null;
            c.addRow(row);
            return c;
        } catch (IOException e) {
            // A validation or lookup failure returns a null cursor instead of throwing.
            return null;
        }
    }

    File target(Uri u) throws FileNotFoundException {
        if (!"eu.telririo.bgs.saved".equals(u.getAuthority()))
            throw new FileNotFoundException("Невалиден адрес");
        try {
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TOKNAVGEO").getCanonicalFile();
            // Both paths are canonicalised, which resolves ".." segments. The prefix test with a
            // trailing separator then keeps the result inside the subfolder and excludes the root
            // itself, and isFile rejects directories.
            File f = new File(root, u.getPath().replaceFirst("^/+", "")).getCanonicalFile();
            if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile())
                throw new FileNotFoundException("Файлът не е намерен");
            return f;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException();
    }
}
