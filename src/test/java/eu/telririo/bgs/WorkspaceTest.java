/*
 * Runs DocumentWorkspace and SavedFileProvider under Robolectric. One temp file is saved twice
 * under a name that needs cleaning, and the returned relative paths are checked. The second path
 * is turned into a content URI and read back through the ContentResolver. The test then checks the
 * MIME type and that a badly formed folder argument, a missing file, a parent-directory path and
 * an attempt to write are all refused.
 */
package eu.telririo.bgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    /**
     * The Robolectric application, whose ContentResolver reaches SavedFileProvider.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads through the resolver rather than the file, so the provider's own open path is what
     * gets tested.
     */
    static String read(Context context, Uri uri) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) { in.transferTo(out); }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void savesUniqueNamesAndServesThemReadOnly() throws IOException {
        assertNotNull(context.getDrawable(R.drawable.telririo_logo));
        File temp = File.createTempFile("points", ".txt");
        Files.write(temp.toPath(), "1,2,3,4,K\n".getBytes(StandardCharsets.UTF_8));
        DocumentWorkspace workspace = new DocumentWorkspace(context);
        // The colon in the requested name comes back as an underscore.
        assertEquals("Downloads/TOKNAVGEO/20261216/a_b.txt",
                workspace.save(temp, "a:b.txt", "text/plain", "20261216"));
        // Saving the same name again adds _2 before the extension rather than overwriting.
        String second = workspace.save(temp, "a:b.txt", "text/plain", "20261216");
        assertEquals("Downloads/TOKNAVGEO/20261216/a_b_2.txt", second);
        Uri uri = SavedFileProvider.exported(context, second);
        // The URI drops the first two path segments and keeps the subfolder and file name.
        assertEquals("content://eu.telririo.bgs.saved/20261216/a_b_2.txt", uri.toString());
        assertEquals("1,2,3,4,K\n", read(context, uri));
        assertEquals("text/plain", context.getContentResolver().getType(uri));
        // A folder argument with hyphens is refused, while the eight-digit one above is accepted.
        assertThrows(IOException.class, () -> workspace.save(temp, "a.txt", "text/plain", "2026-12-16"));
        assertThrows(IOException.class, () -> SavedFileProvider.exported(context, "Downloads/TOKNAVGEO/20261216/none.txt"));
        // A path that climbs out with ".." must be refused even though its prefix matches.
        assertThrows(IOException.class, () -> SavedFileProvider.exported(context, "Downloads/TOKNAVGEO/../x.txt"));
        // The provider serves read-only, so opening for output fails.
        assertThrows(FileNotFoundException.class, () -> context.getContentResolver().openOutputStream(uri));
    }
}
