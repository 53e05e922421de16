/*
 * Checks how NativeMods picks a custom native-mod build from files/native, where native/current
 * names a build folder. That folder's profile, target version, APK stamp, mod manifest and library
 * must agree with launch.json and the profile's horizon-mods.txt. validBuild lays out a passing
 * build before each test. Tests then break one piece and expect choose to give null, or launch the
 * game and expect a failing build's current pointer removed and a notice left.
 */
package io.github.selbera.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: a custom native-mod build under files/native/current. */
@RunWith(RobolectricTestRunner.class)
public class NativeModsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = context.getFilesDir();
    private final File dir = new File(root, "native");
    /**
     * The build folder that current names.
     */
    private final File build = new File(dir, "b1");

    static void write(File file, String text) throws IOException {
        // Makes parent folders first, so a test can write into profile or build paths that do not
        // yet exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A build that passes every check; its library is a real shared library that loads. */
    @Before
    public void validBuild() throws IOException {
        // Each piece below is what one change in eachCheckRefusesTheBuild breaks.
        write(new File(dir, "current"), "b1");
        write(new File(build, "profile"), "vanilla");
        write(new File(build, "for"), "1.0");
        // The stamp comes from NativeMods itself, so it always matches whatever this app gives.
        write(new File(build, "apk"), NativeMods.stamp(context));
        write(new File(build, "manifest.json"), "{\"mods\":[{\"id\":\"maps\"}]}");
        write(new File(root, "launch.json"), "{\"profile\":\"vanilla\",\"session\":false}");
        // Deleted so that no mod starts out disabled.
        new File(root, "horizon-mods.txt").delete();
        // The JDK's own libzip.so is a real shared library for this platform, so loading it
        // succeeds.
        Files.copy(Paths.get(System.getProperty("java.home"), "lib", "libzip.so"),
                new File(build, NativeMods.LIBRARY).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void startsCountTriesAndTheThirdSetsTheBuildAside() throws Exception {
        // Each launch adds one to the build's tries file; with two already counted, the third
        // launch removes current and the count and leaves a notice.
        Launch.launch();
        assertEquals("1", read(new File(build, "tries")));
        Launch.launch();
        assertEquals("2", read(new File(build, "tries")));
        Launch.launch();
        assertFalse(new File(dir, "current").exists());
        assertFalse(new File(build, "tries").exists());
        assertTrue(NativeMods.notice(context).contains("closed twice during startup"));
    }

    @Test
    public void aBuildThatFailsToLoadIsSetAsideWithTheReason() throws Exception {
        // Plain text in place of the library fails to load; the reason is written to the build's
        // notice file, and notice returns the same text.
        write(new File(build, NativeMods.LIBRARY), "not a library");
        Launch.launch();
        assertFalse(new File(dir, "current").exists());
        String notice = NativeMods.notice(context);
        assertTrue(notice, notice.startsWith("The custom native-mod build could not be loaded: "));
        assertEquals(notice, read(new File(build, "notice")));
    }

    private interface Change {
        void apply() throws IOException;
    }

    @Test
    public void eachCheckRefusesTheBuild() throws IOException {
        // One change per check, in the index order used by the failure message: current pointing
        // out of the folder, wrong version, wrong APK stamp, another profile, a non-boolean
        // session, a name with a space, unreadable launch.json, the manifest's mod disabled, an
        // empty mod list, and a library symlinked to a file outside the build.
        Change[] changes = {
            () -> write(new File(dir, "current"), ".."),
            () -> write(new File(build, "for"), "0.9"),
            () -> write(new File(build, "apk"), "0:0"),
            () -> write(new File(root, "launch.json"), "{\"profile\":\"other\",\"session\":false}"),
            () -> write(new File(root, "launch.json"), "{\"profile\":\"vanilla\",\"session\":\"no\"}"),
            () -> write(new File(root, "launch.json"), "{\"profile\":\"vanilla\",\"session\":true,\"name\":\"a b\"}"),
            () -> write(new File(root, "launch.json"), "not json"),
            () -> write(new File(root, "horizon-mods.txt"), "mod.other: true\nmod.maps: false\n"),
            () -> write(new File(build, "manifest.json"), "{\"mods\":[]}"),
            () -> {
                File outside = new File(root, NativeMods.LIBRARY);
                Files.move(new File(build, NativeMods.LIBRARY).toPath(), outside.toPath());
                Files.createSymbolicLink(new File(build, NativeMods.LIBRARY).toPath(), outside.toPath());
            },
        };
        for (int index = 0; index < changes.length; index++) {
            // Rebuilt before each change so that only that one change is in effect.
            validBuild();
            changes[index].apply();
            assertNull("change " + index, NativeMods.choose(context, "1.0"));
        }
        validBuild();
        // A null game version is refused even for an otherwise valid build.
        assertNull(NativeMods.choose(context, null));
    }

    @Test
    public void aNamedProfileReadsItsOwnListAndANameIsOptional() throws IOException {
        write(new File(build, "profile"), "pvp");
        // With session true, a name of letters, digits and an underscore is accepted.
        write(new File(root, "launch.json"), "{\"profile\":\"pvp\",\"session\":true,\"name\":\"Steve_1\"}");
        // The root list disables maps, but the pvp profile reads only
        // profiles/pvp/horizon-mods.txt, so the build is still chosen until that file disables it.
        write(new File(root, "horizon-mods.txt"), "mod.maps: false");
        assertNotNull(NativeMods.choose(context, "1.0"));
        write(new File(root, "profiles/pvp/horizon-mods.txt"), "mod.maps: false");
        assertNull(NativeMods.choose(context, "1.0"));
    }

    @Test
    public void anUnreadableCountSetsTheBuildAside() throws IOException {
        // An unreadable count is treated like too many tries: the build is set aside with a
        // notice.
        write(new File(build, "tries"), "x");
        assertNull(NativeMods.choose(context, "1.0"));
        assertFalse(new File(dir, "current").exists());
        assertNotNull(NativeMods.notice(context));
    }

    @Test
    public void theNativeDirectorysNoticeWinsOverTheBuilds() throws IOException {
        assertNull(NativeMods.notice(context));
        write(new File(build, "notice"), "from the build");
        assertEquals("from the build", NativeMods.notice(context));
        // Once the native folder has its own notice, that notice is returned instead of the
        // build's.
        write(new File(dir, "notice"), "from the directory");
        assertEquals("from the directory", NativeMods.notice(context));
    }
}
