/*
 * Checks how files cross between the app's files directory and other apps: viewed or shared files
 * staged for the game, imports and skins copied from a picker under a size cap, and screenshots
 * published to the gallery. Each test offers bytes through the shadow content resolver and drives
 * the activity through Launch or a picker result. It then waits with await for the background copy
 * and checks the file or marker that copy leaves.
 */
package io.github.selbera.meridian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 5 and 8: files that reach the game or leave it. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * The app's files directory, where every staged, imported or marker file is expected to
     * appear.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * Streams registered on this shadow are what the tests offer to the activity or collect from
     * it.
     */
    private final ShadowContentResolver resolver =
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver());

    /** Waits for the copy threads, running what they post to the UI thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 200 times at 25 ms, about 5 s in all, idling the main looper each round; the
        // final assert fails the test on timeout.
        for (int wait = 0; wait < 200 && !done.getAsBoolean(); wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private File file(String name) {
        return new File(files, name);
    }

    private Uri offer(String name, byte[] bytes) {
        // The last path segment is the name the tests expect to find saved beside the copy, as
        // with world.zip.
        Uri uri = Uri.parse("content://documents.example/document/" + name);
        resolver.registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /** A file picker that answers ACTION_OPEN_DOCUMENT for this type. */
    private void picker(String mime) {
        // Without a matching ResolveInfo the OPEN_DOCUMENT intent resolves to nothing, and
        // pickImport refuses, as the first check of the import test shows.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "documents.example";
        info.activityInfo.name = "documents.example.Picker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime),
                info);
    }

    /** Answers the last picker this activity opened. */
    private static void answer(Activity opener, Activity receiver, int result, Uri picked) {
        // Opener and receiver differ after recreation: the old instance started the picker, but
        // the result goes to the new one.
        ShadowActivity.IntentForResult pick = shadowOf(opener).getNextStartedActivityForResult();
        // A cancel carries no data intent.
        shadowOf(receiver).receiveResult(pick.intent, result, picked == null ? null : new Intent().setData(picked));
    }

    @Test
    public void aViewedFileIsStagedWithAToastWhileTheLauncherRuns() throws Exception {
        // With the launch-running marker in place, a viewed file is copied to pending-open.bin,
        // its name goes to pending-open.bin.name, and a toast reports it.
        file("launch-running").createNewFile();
        Uri uri = offer("world.zip", new byte[] {1, 2, 3});
        Launch.start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip"));
        await(() -> ShadowToast.shownToastCount() == 1);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file("pending-open.bin").toPath()));
        assertEquals("world.zip", NativeModsTest.read(file("pending-open.bin.name")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Staged 'world.zip'"));
    }

    @Test
    public void aFileSharedThroughClipDataAloneIsStagedWithoutAToast() throws Exception {
        ActivityController<? extends Activity> game = Launch.launcher();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        // Only ClipData holds the URI, with no EXTRA_STREAM, so staging has to read ClipData; the
        // clip's label is empty.
        send.setClipData(ClipData.newRawUri("", offer("skin.png", new byte[] {9})));
        game.newIntent(send);
        await(() -> file("pending-open.bin").exists());
        assertEquals("skin.png", NativeModsTest.read(file("pending-open.bin.name")));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anImportSurvivesRecreationAndKeepsOneByteOverItsLimit() throws Exception {
        picker("application/zip");
        ActivityController<? extends Activity> game = Launch.launcher();
        Activity first = game.get();
        // Limit 10 bytes: the 20-byte source is cut to 10 + 1 = 11 bytes, one past the limit.
        assertTrue(((MeridianActivity) first).pickImport("application/zip", "import.zip", 10));
        // The pending request must survive recreation, because the result arrives at the new
        // instance.
        game.recreate();
        answer(first, game.get(), Activity.RESULT_OK, offer("backup.zip", new byte[20]));
        await(() -> file("import.zip").exists());
        assertEquals(11, file("import.zip").length());
        assertEquals("backup.zip", NativeModsTest.read(file("import.zip.name")));
    }

    @Test
    public void importsRefuseBadRequestsAndMarkCancelsAndFailures() throws Exception {
        MeridianActivity game = (MeridianActivity) Launch.launch();
        // No picker is registered yet, so this fails on resolution, not on its arguments.
        assertFalse(game.pickImport("application/zip", "a.zip", 10));
        picker("application/zip");
        // Empty names and names holding either path separator, or '..', are refused; a limit of 0
        // is refused below as well.
        for (String dest : new String[] {"", "a/b", "a\\b", ".."}) {
            assertFalse(dest, game.pickImport("application/zip", dest, 10));
        }
        assertFalse(game.pickImport("application/zip", "a.zip", 0));

        game.pickImport("application/zip", "cancelled.zip", 10);
        // A cancel leaves a dest.cancelled marker and no file.
        answer(game, game, Activity.RESULT_CANCELED, null);
        await(() -> file("cancelled.zip.cancelled").exists());

        game.pickImport("application/zip", "file.zip", 10);
        answer(game, game, Activity.RESULT_OK, Uri.parse("file:///sdcard/file.zip"));
        await(() -> file("file.zip.error").exists());
        assertTrue(NativeModsTest.read(file("file.zip.error")).contains("unsupported URI"));

        Uri broken = Uri.parse("content://documents.example/document/broken.zip");
        // A stream that fails on its first read: the error file gets the exception message after a
        // fixed prefix, and neither the destination nor its .part file may remain.
        resolver.registerInputStream(broken, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("disk gone");
            }
        });
        game.pickImport("application/zip", "broken.zip", 10);
        answer(game, game, Activity.RESULT_OK, broken);
        await(() -> file("broken.zip.error").exists());
        assertEquals("Could not read the selected file: disk gone", NativeModsTest.read(file("broken.zip.error")));
        assertFalse(file("broken.zip").exists());
        assertFalse(file("broken.zip.part").exists());
    }

    @Test
    public void aPickedSkinIsCutJustPastOneMebibyte() throws Exception {
        picker("image/png");
        MeridianActivity game = (MeridianActivity) Launch.launch();
        assertTrue(game.pickSkin());
        answer(game, game, Activity.RESULT_OK, offer("skin.png", new byte[1024 * 1024 + 100]));
        await(() -> file("picked-skin.png").exists());
        // One mebibyte is 1,048,576 bytes; the 1,048,676-byte pick keeps 1,048,577, one byte past
        // it.
        assertEquals(1024 * 1024 + 1, file("picked-skin.png").length());
    }

    @Test
    public void aScreenshotIsPublishedUnderPicturesMeridian() throws Exception {
        MeridianActivity game = (MeridianActivity) Launch.launch();
        // A missing source file is refused.
        assertFalse(game.saveScreenshot(file("missing.png").getPath()));
        Files.write(file("shot.png").toPath(), new byte[] {7, 8, 9});
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The first row that Robolectric inserts gets id 1.
        resolver.registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        assertTrue(game.saveScreenshot(file("shot.png").getPath()));
        // The test takes the first update as the sign that the copy is done; that update must set
        // IS_PENDING to 0.
        await(() -> !resolver.getUpdateStatements().isEmpty());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/Meridian", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("shot.png", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(new byte[] {7, 8, 9}, gallery.toByteArray());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }
}
