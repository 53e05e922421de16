/*
 * Checks how the game hands files to other apps. shareFile turns a file in the diagnostics or
 * exports folder into a chooser over a DiagnosticsProvider URI, and the provider then serves that
 * file read-only by name. Tests write small zips into those folders and share or query them
 * through the application's resolver. They then check titles, grants, served bytes, and the names
 * and places the provider refuses.
 */
package io.github.selbera.meridian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6 and 7: diagnostics and world zips shared through DiagnosticsProvider. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private File zip(String folder, String name) throws IOException {
        File file = new File(files, folder + "/" + name);
        file.getParentFile().mkdirs();
        // Four bytes, so the provider must report a size of 4.
        Files.write(file.toPath(), new byte[] {'P', 'K', 5, 6});
        return file;
    }

    private static Uri served(String name) {
        // The provider's authority; the path is the bare file name, with no folder in it.
        return Uri.parse("content://io.github.selbera.meridian.diagnostics/" + name);
    }

    @Test
    public void shareFileOpensAChooserWithAReadGrant() throws Exception {
        MeridianActivity game = (MeridianActivity) Launch.launch();
        assertTrue(game.shareFile(zip("diagnostics", "meridian-diagnostics-1.zip").getPath()));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share diagnostics", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The wrapped send intent carries the URI twice, as EXTRA_STREAM and as ClipData, and
        // grants read access to it.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = served("meridian-diagnostics-1.zip");
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(uri, share.getClipData().getItemAt(0).getUri());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the resolver shows the URI maps to the same file on disk.
        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[] {'P', 'K', 5, 6}, input.readAllBytes());
        }
    }

    @Test
    public void worldsGetTheirTitleAndUnservedFilesAreRefused() throws Exception {
        MeridianActivity game = (MeridianActivity) Launch.launch();
        assertTrue(game.shareFile(zip("exports", "meridian-world-home.zip").getPath()));
        assertEquals("Share world", shadowOf(game).getNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));
        // A world name is served only from exports, a non-matching name is refused even there, and
        // a refusal starts nothing.
        assertFalse(game.shareFile(zip("diagnostics", "meridian-world-home.zip").getPath()));
        assertFalse(game.shareFile(zip("exports", "notes.zip").getPath()));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void theProviderServesReadOnlyZipsWithNameAndSize() throws Exception {
        zip("diagnostics", "meridian-diagnostics-2.zip");
        Uri uri = served("meridian-diagnostics-2.zip");
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("meridian-diagnostics-2.zip",
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/zip", resolver.getType(uri));
        try {
            // Opening for writing fails with FileNotFoundException, while insert, delete and
            // update below throw UnsupportedOperationException.
            resolver.openOutputStream(uri, "w").close();
            fail("opened for writing");
        } catch (FileNotFoundException expected) {
        }
        Runnable[] writes = {
            () -> resolver.insert(uri, new ContentValues()),
            () -> resolver.delete(uri, null, null),
            () -> resolver.update(uri, new ContentValues(), null, null),
        };
        for (Runnable write : writes) {
            try {
                write.run();
                fail("wrote through a read-only provider");
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    @Test
    public void theProviderServesNothingOutsideItsFolders() throws Exception {
        zip("exports", "meridian-diagnostics-3.zip");
        zip("diagnostics", "meridian-diagnostics-4.txt");
        // A real zip outside both folders, reachable only through a symlink named like a
        // diagnostics file.
        File outside = zip("", "meridian-diagnostics-5.zip");
        Files.createSymbolicLink(new File(files, "diagnostics/meridian-diagnostics-5.zip").toPath(),
                outside.toPath());
        for (String name : new String[] {"meridian-diagnostics-3.zip", "meridian-diagnostics-4.txt",
                "meridian-diagnostics-5.zip", "other.zip"}) {
            // Wrong folder, wrong extension, a symlink out of the folder and an unknown name all
            // give a null cursor.
            assertNull(name, resolver.query(served(name), null, null, null, null));
        }
    }
}
