/*
 * Copies a finished temporary file into a dated TOKNAVGEO folder under the public Downloads
 * directory and returns a user-facing path to the saved copy. save checks the eight-digit day
 * stamp and write access, cleans the name with FileNames.safe, then takes the MediaStore route on
 * Android 10 and later or writes files directly on older versions. Both routes gather the names
 * already in the target folder, ask FileNames.unique for one not among them, and stream the bytes
 * with copy. If writing fails, the partly written entry is deleted before the error is rethrown.
 */
package eu.telririo.bgs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class DocumentWorkspace {
    final Context context;

    DocumentWorkspace(Context context) {
        this.context = context;
    }

    String save(File temporary, String requested, String mime, String dayStamp) throws IOException {
        // The stamp becomes a folder name, so exactly eight digits are required and slashes or
        // dots cannot reach the path.
        if (!dayStamp.matches("[0-9]{8}")) throw new IOException("Невалидна дата.");
        if (!ready()) throw new IOException("Необходим е достъп за запис в Изтегляния.");
        String name = FileNames.safe(requested);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? saveScoped(temporary, name, mime, dayStamp)
                : saveLegacy(temporary, name, mime, dayStamp);
    }

    /**
     * From Android 10 this returns true without any permission check, while earlier versions need
     * WRITE_EXTERNAL_STORAGE to be granted.
     */
    boolean ready() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    String saveLegacy(File temporary, String requested, String mime, String dayStamp) throws IOException {
        File directory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "TOKNAVGEO/" + dayStamp);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Папката в Изтегляния не може да бъде създадена.");
        }
        Set<String> used = new HashSet<>();
        // list returns null when the folder cannot be read, and then the set stays empty.
        String[] existing = directory.list();
        if (existing != null) Collections.addAll(used, existing);
        // createNewFile fails if the name appeared after the listing, and that name is added to
        // used so the next pass asks for a different one.
        while (true) {
            String unique = FileNames.unique(requested, used);
            File target = new File(directory, unique);
            if (target.createNewFile()) {
                try {
                    try (OutputStream output = new FileOutputStream(target)) { copy(temporary, output); }
                } catch (IOException failure) {
                    target.delete();
                    throw failure;
                }
                // The scan runs asynchronously with no callback, so the file may show up in the
                // media index after this method returns.
                MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()},
                        new String[]{mime}, null);
                // The returned text is a display path, not the absolute file path.
                return "Downloads/TOKNAVGEO/" + dayStamp + "/" + target.getName();
            }
            used.add(unique);
        }
    }

    String saveScoped(File temporary, String requested, String mime, String dayStamp) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The trailing slash matters because the query and the later check compare RELATIVE_PATH
        // for exact equality.
        String folder = Environment.DIRECTORY_DOWNLOADS + "/TOKNAVGEO/" + dayStamp + "/";
        Set<String> used = new HashSet<>();
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{folder}, null)) {
            while (cursor != null && cursor.moveToNext()) used.add(cursor.getString(0));
        }
        // Uniqueness is only checked against names seen in the query, and the provider may still
        // rename the entry, which is why the stored name is read back after writing.
        String unique = FileNames.unique(requested, used);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, unique);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        // While IS_PENDING is 1 the entry stays hidden from other apps, until it is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri item = resolver.insert(collection, values);
        if (item == null) throw new IOException("Файлът не може да бъде създаден в Изтегляния.");
        try {
            // openOutputStream can return null, and copy turns that into an IOException.
            try (OutputStream output = resolver.openOutputStream(item, "w")) { copy(temporary, output); }
            String actualName;
            String actualPath;
            try (Cursor visible = resolver.query(item,
                    new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH},
                    null, null, null)) {
                if (visible == null || !visible.moveToFirst()) {
                    throw new IOException("Пътят на записания файл не може да бъде проверен.");
                }
                actualName = visible.getString(0);
                actualPath = visible.getString(1);
            }
            // A different stored folder counts as failure, so the entry is deleted rather than
            // reported at an unexpected location.
            if (!folder.equals(actualPath)) {
                throw new IOException("Устройството не записа файла в избраната папка.");
            }
            ContentValues completed = new ContentValues();
            completed.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Exactly one updated row is required, otherwise the entry would stay pending.
            if (resolver.update(item, completed, null, null) != 1) {
                throw new IOException("Записът не може да бъде завършен.");
            }
            return "Downloads/TOKNAVGEO/" + dayStamp + "/" + actualName;
        } catch (Exception failure) {
            // A failed delete is ignored so that the original error is still the one reported.
            try { resolver.delete(item, null, null); } catch (Exception ignored) { /* best effort */ }
            if (failure instanceof IOException) throw (IOException) failure;
            throw new IOException(failure.getMessage(), failure);
        }
    }

    /**
     * Reads the source in 8192-byte chunks until read returns -1, then flushes. Only the input is
     * closed here, and the caller's try-with-resources closes the destination.
     */
    static void copy(File source, OutputStream destination) throws IOException {
        if (destination == null) throw new IOException("Файлът не позволява запис.");
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) destination.write(buffer, 0, count);
            destination.flush();
        }
    }
}
