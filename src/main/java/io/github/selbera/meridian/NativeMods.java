/*
 * Decides at startup whether an installed custom native library build may be loaded, and counts
 * starts so a failing build is dropped. The choose method reads the build key from native/current
 * and then requires, in order, a launch.json whose profile matches the build's, a regular library
 * file directly inside the build directory, a matching version name and install stamp, and a
 * profile that disables none of the build's mods. Each accepted call bumps the build's tries
 * counter; once it reaches TRIES, setAside removes the current pointer and leaves a notice, which
 * notice later returns. Any failed check returns null. The read and write helpers swallow IO
 * errors.
 */
package io.github.selbera.meridian;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMods {
    static final String LIBRARY = "libmeridian.so";
    /**
     * With 2, a build is returned on two calls without the counter being cleared, and the third
     * call sets it aside.
     */
    static final int TRIES = 2;
    private static final String TRIES_FILE = "tries";
    private static final String NOTICE_FILE = "notice";
    private static final String APK_FILE = "apk";
    private static final String FOR_FILE = "for";

    private NativeMods() {}

    private static File nativeDir(Context context) {
        return new File(context.getFilesDir(), "native");
    }

    /**
     * Allows only letters, digits, '.', '_' and '-', and rejects "." and "..", so a key names one
     * entry directly under the native directory; "build-7" passes, "a/b" fails at '/'.
     */
    private static boolean validKey(String key) {
        if (key == null || key.isEmpty() || ".".equals(key) || "..".equals(key)) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (!((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '.'
                    || ch == '_'
                    || ch == '-')) {
                return false;
            }
        }
        return true;
    }

    static File choose(Context context, String versionName) {
        File dir = nativeDir(context);
        // A missing or unreadable current file yields null, which validKey rejects.
        String key = read(new File(dir, "current"));
        if (!validKey(key)) {
            return null;
        }
        File build = new File(dir, key);
        String profile = read(new File(build, "profile"));
        String launchText = read(new File(context.getFilesDir(), "launch.json"));
        if (profile == null || profile.isEmpty() || launchText == null) {
            return null;
        }
        try {
            JSONObject launch = new JSONObject(launchText);
            Object launchProfile = launch.opt("profile");
            Object launchSession = launch.opt("session");
            Object launchName = launch.opt("name");
            // The profile must equal launch.json's profile string and match the pattern; session
            // only has to be a JSON boolean, and its value is not used here.
            if (!(launchProfile instanceof String)
                    || !profile.equals(launchProfile)
                    || !profile.matches("[a-z0-9-]{1,64}")
                    || !(launchSession instanceof Boolean)) {
                return null;
            }
            // The name is optional: absent or JSON null passes, otherwise it must be 1 to 16
            // letters, digits or underscores.
            if (launchName != null && launchName != JSONObject.NULL) {
                if (!(launchName instanceof String)
                        || !((String) launchName).matches("[A-Za-z0-9_]{1,16}")) {
                    return null;
                }
            }
        } catch (JSONException exception) {
            return null;
        }
        File library = new File(build, LIBRARY);
        File canonicalBuild;
        File canonicalDir;
        File canonicalLibrary;
        try {
            canonicalBuild = build.getCanonicalFile();
            canonicalDir = dir.getCanonicalFile();
            canonicalLibrary = library.getCanonicalFile();
            Path path = canonicalLibrary.toPath();
            // The build must sit directly under the native directory and the library directly
            // inside the build, checked on canonical paths so links pointing elsewhere are
            // refused.
            if (!canonicalDir.equals(canonicalBuild.getParentFile())
                    || !canonicalBuild.equals(canonicalLibrary.getParentFile())
                    || !Files.isRegularFile(path)) {
                return null;
            }
        } catch (IOException exception) {
            return null;
        }
        // The for file must hold exactly the running version name once trimmed.
        if (versionName == null || !versionName.equals(read(new File(build, FOR_FILE)))) {
            return null;
        }
        String stamp = stamp(context);
        // The stamp includes the install's last update time, so any app update makes the stored
        // stamp differ and the build is skipped.
        if (stamp == null || !stamp.equals(read(new File(build, APK_FILE)))) {
            return null;
        }
        if (!profileAllowsBuild(context.getFilesDir(), build, profile)) {
            return null;
        }
        // Count startup attempts; a build that keeps failing to start is set aside.
        File triesFile = new File(build, TRIES_FILE);
        String text = read(triesFile);
        int tries = 0;
        if (text != null && !text.isEmpty()) {
            try {
                // An unparsable counter counts as already at the limit, so the build is set aside
                // rather than loaded.
                tries = Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
                tries = TRIES;
            }
        }
        if (tries >= TRIES) {
            setAside(
                    dir,
                    "The custom native-mod build closed twice during startup, so Meridian started without it."
            );
            return null;
        }
        // The count is written before the library is returned, so a crash while it loads still
        // counts; a failed write is ignored.
        write(triesFile, Integer.toString(tries + 1));
        return canonicalLibrary;
    }

    private static boolean profileAllowsBuild(File root, File build, String profile) {
        // Profile "vanilla" reads its records from the files root, others from profiles/<profile>;
        // the profile already matched a pattern that allows no separators.
        File profileDirectory = "vanilla".equals(profile) ? root : new File(new File(root, "profiles"), profile);
        Set<String> disabled = new HashSet<>();
        String records = read(new File(profileDirectory, "horizon-mods.txt"));
        if (records != null) {
            // A line such as "mod.map : false" disables id "map"; lines without a colon, without
            // the mod. prefix or with any other value are ignored.
            for (String line : records.split("\\r?\\n")) {
                int colon = line.indexOf(':');
                if (colon >= 0 && "false".equals(line.substring(colon + 1).trim())) {
                    String key = line.substring(0, colon).trim();
                    if (key.startsWith("mod.")) {
                        disabled.add(key.substring(4));
                    }
                }
            }
        }
        String manifestText = read(new File(build, "manifest.json"));
        if (manifestText == null) {
            return false;
        }
        try {
            // A missing mods array, a non-object entry or an entry without an id throws
            // JSONException, which refuses the build.
            JSONArray mods = new JSONObject(manifestText).getJSONArray("mods");
            for (int index = 0; index < mods.length(); index++) {
                if (disabled.contains(mods.getJSONObject(index).getString("id"))) {
                    return false;
                }
            }
            // A manifest with an empty mod list is refused too.
            return mods.length() > 0;
        } catch (JSONException exception) {
            return false;
        }
    }

    static String stamp(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // API 28 and above gives the long version code; older releases fall back to the int
            // field.
            long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            // For example, lastUpdateTime 5000 and version 42 give "5000:42".
            return Long.toString(packageInfo.lastUpdateTime) + ":" + Long.toString(version);
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
    }

    /**
     * Deleting current first makes later choose calls stop at validKey; removing the tries file
     * restarts counting if the build is selected again; a non-empty notice goes both into the
     * build and the native directory.
     */
    static void setAside(File dir, String notice) {
        File current = new File(dir, "current");
        String key = read(current);
        current.delete();
        if (validKey(key)) {
            File build = new File(dir, key);
            new File(build, TRIES_FILE).delete();
            if (notice != null && !notice.isEmpty()) {
                write(new File(build, NOTICE_FILE), notice);
            }
        }
        if (notice != null && !notice.isEmpty()) {
            write(new File(dir, NOTICE_FILE), notice);
        }
    }

    /**
     * The native-level notice wins over the one stored in the current build.
     */
    static String notice(Context context) {
        File dir = nativeDir(context);
        String notice = read(new File(dir, NOTICE_FILE));
        if (notice != null && !notice.isEmpty()) {
            return notice;
        }
        String key = read(new File(dir, "current"));
        if (!validKey(key)) {
            return null;
        }
        notice = read(new File(new File(dir, key), NOTICE_FILE));
        return notice == null || notice.isEmpty() ? null : notice;
    }

    private static String read(File file) {
        try {
            // Content is trimmed, so a trailing newline is ignored; any IO error, a missing file
            // included, gives null.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException exception) {
            return null;
        }
    }

    private static void write(File file, String value) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked; a failed write surfaces only as a later read
                // returning null or old content.
                parent.mkdirs();
            }
            Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
