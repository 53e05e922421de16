/*
 * Hosts a native game inside a NativeActivity and gives it platform services through public
 * methods, most marked @Keep so native code can find them by name. Before the native library
 * loads, onCreate may load a custom build chosen by NativeMods and export its path and an APK
 * stamp as environment variables. File traffic goes through filesDir with a set of sibling files:
 * a copy is written to `dest.part` and renamed to `dest`, its display name lands in `dest.name`,
 * and failures leave `dest.error` or `dest.cancelled` for the caller to find. Incoming VIEW and
 * SEND intents are staged as pending-open.bin on one shared executor, while picker results, skins
 * and screenshots copy on their own threads. Inset, keyboard and gyroscope values are written by
 * system callbacks and read by other callers through volatile fields or a lock.
 */
package io.github.selbera.meridian;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NativeActivity host that exposes platform services (file imports, sharing, haptics, sensors,
 * insets, multicast) to native code.
 */
public class MeridianActivity extends NativeActivity {
  /** Request codes for the two file pickers. */
  private static final int PICK_SKIN = 1;

  /**
   * Besides PICK_SKIN, the only other request code onActivityResult acts on.
   */
  private static final int PICK_IMPORT = 2;
  /**
   * Bundle keys that carry the pending import target across recreation, so onActivityResult still
   * knows where to copy if the activity was rebuilt while the picker was open.
   */
  private static final String STATE_IMPORT_DEST = "meridian.pendingImportDest";
  private static final String STATE_IMPORT_MAX_BYTES = "meridian.pendingImportMaxBytes";
  /** Skin copies stop just past this size. */
  private static final int MAX_SKIN = 1024 * 1024;

  /**
   * Cap for a file staged from an incoming intent: 512 MiB, or 536,870,912 bytes. copyUriToFiles
   * keeps at most one byte more, so a staged length above the cap shows that the source was
   * larger.
   */
  private static final long MAX_PENDING_OPEN = 512L * 1024 * 1024;
  /**
   * Fixed filesDir name for files arriving through VIEW or SEND intents; runCopy also chooses its
   * thread by comparing against this name.
   */
  private static final String PENDING_OPEN = "pending-open.bin";
  /**
   * Display names longer than this many code points are cut to this length before being written to
   * `dest.name`.
   */
  private static final int MAX_DISPLAY_NAME = 96;
  /**
   * Static, so a single single-threaded executor is shared by every instance of the activity, and
   * pending-open copies run one at a time in submission order.
   */
  private static final ExecutorService importCopier = Executors.newSingleThreadExecutor();
  /**
   * Destination and size cap of the import picker currently open. pickImport writes them from
   * whatever thread calls it, and onActivityResult reads them on the UI thread, hence volatile.
   */
  private volatile String pendingImportDest;
  private volatile long pendingImportMaxBytes;

  /**
   * Last capture request from capturePointer, read in onWindowFocusChanged to request capture
   * again. It is only read and written on the UI thread.
   */
  private boolean pointerWanted;

  /**
   * Told the display name once an incoming file has been renamed into place; it is not called on
   * any failure path.
   */
  private interface StagedCallback {
    void onStaged(@NonNull String displayName);
  }

  /** This package's versionName, or null if it cannot be read. */
  private @Nullable String appVersionName() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ignored) {
      return null;
    }
  }

  /**
   * Exports the APK stamp and, when NativeMods picks a custom build, exports its path and loads it.
   * A build that fails to load is set aside with the reason.
   */
  private void loadNativeMods() {
    // The stamp is exported only when NativeMods provides one; an export failure is logged and
    // loading continues.
    String stamp = NativeMods.stamp(this);
    if (stamp != null) {
      try {
        Os.setenv("MERIDIAN_APK_STAMP", stamp, true);
      } catch (ErrnoException e) {
        Log.w("Meridian", "Could not export MERIDIAN_APK_STAMP", e);
      }
    }

    // A null choice means the bundled library is used, so the variable is cleared in case an
    // earlier onCreate in this process set it.
    File override = NativeMods.choose(this, appVersionName());
    if (override == null) {
      try {
        Os.unsetenv("MERIDIAN_GAME_LIBRARY");
      } catch (ErrnoException ignored) {
      }
      return;
    }
    try {
      // The path is exported before System.load. On any of the caught failures it is unset again,
      // so the variable does not outlive a failed load.
      Os.setenv("MERIDIAN_GAME_LIBRARY", override.getAbsolutePath(), true);
      System.load(override.getAbsolutePath());
    } catch (UnsatisfiedLinkError | ErrnoException | SecurityException failure) {
      Log.w("Meridian", "Could not load custom native library", failure);
      try {
        Os.unsetenv("MERIDIAN_GAME_LIBRARY");
      } catch (ErrnoException ignored) {
      }
      String detail = failure.getMessage();
      // The build is set aside under filesDir/native with a message that carries the failure
      // detail; a failure with no message yields the text ending in a bare period.
      NativeMods.setAside(
        new File(getFilesDir(), "native"),
        "The custom native-mod build could not be loaded" +
          (detail == null || detail.isEmpty() ? "." : ": " + detail)
      );
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate loads the native library.
    loadNativeMods();
    super.onCreate(savedInstanceState);
    // Restores the pending import so that a picker result delivered after recreation can still be
    // copied; a missing size cap reads as 0.
    if (savedInstanceState != null) {
      pendingImportDest = savedInstanceState.getString(STATE_IMPORT_DEST);
      pendingImportMaxBytes = savedInstanceState.getLong(STATE_IMPORT_MAX_BYTES, 0);
    }
    hideSystemBars();
    // Cutout insets need API 28; below it no listener is set and safeInsets stays all zeros.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // Keyboard height is read only from API 30, where WindowInsets.Type exists; on earlier
          // releases imeHeight stays 0.
          imeHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        // A fresh array is published on each pass rather than changing the old one, so a reader of
        // safeInsets() always gets one complete set of four values.
        safeInsets =
          cutout == null
            ? new int[4]
            : new int[] {
              cutout.getSafeInsetLeft(),
              cutout.getSafeInsetTop(),
              cutout.getSafeInsetRight(),
              cutout.getSafeInsetBottom(),
            };
        // Handing the insets on to the view keeps its default inset handling.
        return v.onApplyWindowInsets(insets);
      });
    }
    // A restored instance skips the launch intent, because the earlier instance already handled
    // it.
    if (savedInstanceState == null) {
      handleIncomingIntent(getIntent());
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Nothing is saved when no import is pending, so a restore leaves the fields at null and 0.
    if (pendingImportDest != null) {
      outState.putString(STATE_IMPORT_DEST, pendingImportDest);
      outState.putLong(STATE_IMPORT_MAX_BYTES, pendingImportMaxBytes);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this newest intent, which handleIncomingIntent then clears.
    setIntent(intent);
    handleIncomingIntent(intent);
  }

  /**
   * Stages a file opened or shared into the app as pending-open.bin. VIEW takes the data URI, and
   * SEND takes EXTRA_STREAM with the first ClipData item as a fallback. Other actions and intents
   * without a URI are ignored.
   */
  private void handleIncomingIntent(@Nullable final Intent intent) {
    if (intent == null) return;
    Uri incoming;
    final String action = intent.getAction();
    if (Intent.ACTION_VIEW.equals(action)) {
      incoming = intent.getData();
    } else if (Intent.ACTION_SEND.equals(action)) {
      // The typed getParcelableExtra overload exists from API 33; older releases use the untyped,
      // deprecated one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        incoming = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
      } else {
        incoming = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      }
      if (
        incoming == null &&
        intent.getClipData() != null &&
        intent.getClipData().getItemCount() > 0
      ) {
        incoming = intent.getClipData().getItemAt(0).getUri();
      }
    } else {
      return;
    }
    if (incoming == null) return;
    // Clearing action and data makes a later pass over the same intent return at the action check,
    // so the file is not staged twice.
    intent.setAction(null);
    intent.setData(null);
    // Whether the toast is shown depends on a launch-running marker file in filesDir, checked once
    // here before the copy starts.
    final boolean inForeground = new File(getFilesDir(), "launch-running").exists();
    final StagedCallback callback =
      displayName -> {
        if (inForeground) {
          runOnUiThread(() ->
            Toast.makeText(
              this,
              "Staged '" + displayName + "' — return to the Meridian launcher to confirm import",
              Toast.LENGTH_LONG
            ).show()
          );
        }
      };
    // inForeground is passed as false, so failures of this copy write no `.error` file and are
    // only logged.
    copyUriToFiles(incoming, PENDING_OPEN, MAX_PENDING_OPEN, false, callback);
  }

  /** Writes `dest.error` through a `.part` file, or creates `dest.cancelled` when that fails. */
  private void writeImportErrorNow(@NonNull String dest, @NonNull String message) {
    // Writing to `.error.part` and then renaming means a reader finds either no `.error` file or
    // the whole message.
    final File error = new File(getFilesDir(), dest + ".error");
    final File errorTmp = new File(getFilesDir(), dest + ".error.part");
    try (OutputStream out = new FileOutputStream(errorTmp)) {
      out.write(message.getBytes(StandardCharsets.UTF_8));
    } catch (Exception exception) {
      Log.w("Meridian", "Could not write import error", exception);
      errorTmp.delete();
      // When no message can be written, a `.cancelled` marker is still created, so the import is
      // marked as ended either way.
      try {
        new File(getFilesDir(), dest + ".cancelled").createNewFile();
      } catch (Exception ignored) {
      }
      return;
    }
    if (!errorTmp.renameTo(error)) {
      errorTmp.delete();
      try {
        new File(getFilesDir(), dest + ".cancelled").createNewFile();
      } catch (Exception ignored) {
      }
    }
  }

  /** Schedules writeImportErrorNow for `dest` through runCopy. */
  private void writeImportError(@NonNull String dest, @NonNull String message) {
    // runCopy keeps the file I/O off the calling thread, and for pending-open.bin it orders the
    // error after any copy already queued.
    runCopy(dest, () -> writeImportErrorNow(dest, message));
  }

  /**
   * Copies a content URI to filesDir/`dest` through a `.part` file, keeping at most maxBytes + 1
   * bytes, and records its display name in `dest.name`.
   */
  private void copyUriToFiles(
    @NonNull Uri source,
    @NonNull String dest,
    long maxBytes,
    boolean inForeground,
    @Nullable StagedCallback onStaged
  ) {
    // Only content URIs are copied; file URIs and all other schemes are refused before any thread
    // starts.
    if (!ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) {
      Log.w("Meridian", "Ignoring a non-content import URI");
      // Only picker imports report this through a `.error` file; for intent staging the refusal is
      // just logged.
      if (inForeground) {
        writeImportError(
          dest,
          "File manager returned an unsupported URI. Try Android's built-in Files app."
        );
      }
      return;
    }
    runCopy(dest, () -> {
      // Fallbacks for the name, each overriding the last when present: dest itself, then the URI's
      // last path segment, then the provider's DISPLAY_NAME column.
      String displayName = dest;
      String segment = source.getLastPathSegment();
      if (segment != null && !segment.isEmpty()) displayName = segment;
      try (
        Cursor cursor = getContentResolver()
          .query(source, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)
      ) {
        if (cursor != null && cursor.moveToFirst()) {
          String column = cursor.getString(0);
          if (column != null && !column.isEmpty()) displayName = column;
        }
      } catch (Exception exception) {
        Log.w("Meridian", "Could not query display name", exception);
      }
      // Truncation counts code points, so a surrogate pair is not split; a 100-code-point name
      // keeps its first 96.
      if (displayName.codePointCount(0, displayName.length()) > MAX_DISPLAY_NAME) {
        displayName = displayName.substring(
          0,
          displayName.offsetByCodePoints(0, MAX_DISPLAY_NAME)
        );
      }
      final File finalFile = new File(getFilesDir(), dest);
      final File tempFile = new File(getFilesDir(), dest + ".part");
      final File nameFile = new File(getFilesDir(), dest + ".name");
      // Opening the output creates or truncates `dest.part` before the input is checked, which is
      // why the null branch deletes it.
      try (
        InputStream input = getContentResolver().openInputStream(source);
        OutputStream output = new FileOutputStream(tempFile)
      ) {
        // The provider may hand back no stream at all.
        if (input == null) {
          tempFile.delete();
          if (inForeground) {
            writeImportErrorNow(dest, "Could not open the selected file.");
          }
          return;
        }
        byte[] buffer = new byte[65536];
        long total = 0;
        // Reading stops once total passes maxBytes, and the cut below caps total at exactly
        // maxBytes + 1. With maxBytes 100 and two reads of 64 bytes, the second write keeps 37
        // bytes (101 - 64) and the loop ends at total 101.
        while (total <= maxBytes) {
          int read = input.read(buffer);
          if (read == -1) break;
          // A zero-length read is retried instead of being taken as end of stream.
          if (read == 0) continue;
          // The cast cannot overflow, because the minimum is never larger than read, which is an
          // int.
          int accepted = (int) Math.min(read, maxBytes + 1 - total);
          output.write(buffer, 0, accepted);
          total += accepted;
        }
      } catch (Exception exception) {
        Log.w("Meridian", "Could not copy chosen import", exception);
        tempFile.delete();
        if (inForeground) {
          String detail = exception.getMessage();
          writeImportErrorNow(
            dest,
            "Could not read the selected file: " +
              (detail == null || detail.isEmpty()
                ? exception.getClass().getSimpleName()
                : detail)
          );
        }
        return;
      }

      // .name is auxiliary; a failure to write it is only logged.
      try (OutputStream nameOut = new FileOutputStream(nameFile)) {
        nameOut.write(displayName.getBytes(StandardCharsets.UTF_8));
      } catch (Exception exception) {
        Log.w("Meridian", "Could not write import display name", exception);
      }

      // The rename comes last, so `dest` appears only when complete. `dest.name` is written before
      // it, so when that write succeeds it already exists by the time `dest` appears.
      if (!tempFile.renameTo(finalFile)) {
        tempFile.delete();
        if (inForeground) {
          writeImportErrorNow(dest, "Could not save the selected file.");
        }
        return;
      }
      // The callback fires only after a successful rename, with the truncated name.
      if (onStaged != null) onStaged.onStaged(displayName);
    });
  }

  /** Serializes pending-open copies; other imports each get their own thread. */
  private void runCopy(@NonNull String dest, @NonNull Runnable work) {
    // Using one shared thread means a second incoming file waits for the first copy instead of
    // writing the same `.part` file at the same time.
    if (PENDING_OPEN.equals(dest)) {
      importCopier.execute(work);
    } else {
      new Thread(work, "import-copy").start();
    }
  }

  /** The active network's DNS server addresses, or an empty array when none are known. */
  public @NonNull String[] dnsServers() {
    ConnectivityManager cm =
      (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // Every lookup that can yield nothing returns an empty array instead of null.
    if (cm == null) return new String[0];
    Network network = cm.getActiveNetwork();
    if (network == null) return new String[0];
    LinkProperties props = cm.getLinkProperties(network);
    if (props == null) return new String[0];
    List<InetAddress> servers = props.getDnsServers();
    if (servers == null || servers.isEmpty()) return new String[0];
    ArrayList<String> addresses = new ArrayList<>(servers.size());
    for (InetAddress server : servers) {
      // Null entries and empty host strings are skipped, so the result may be shorter than the
      // server list.
      if (server == null) continue;
      String address = server.getHostAddress();
      if (address != null && !address.isEmpty()) addresses.add(address);
    }
    return addresses.toArray(new String[0]);
  }

  /**
   * Replaced whole by the insets listener on the UI thread and read by safeInsets(); volatile, so
   * readers on other threads see the newest array.
   */
  private volatile int[] safeInsets = new int[4];

  /** left, top, right, bottom — the display cutout's safe insets in px, for the touch layout. */
  @Keep
  public int[] safeInsets() {
    // Returns the shared array itself, so changing its contents would change what later callers
    // see until the listener replaces it.
    return safeInsets;
  }

  /** The soft keyboard's height in px (0 when hidden, and always 0 before API 30). */
  private volatile int imeHeight;

  @Keep
  public int imeHeight() {
    return imeHeight;
  }

  /** Hides the system bars; a swipe brings them back only transiently. */
  @SuppressWarnings("deprecation")
  private void hideSystemBars() {
    // API 30 and above use WindowInsetsController; older releases use the deprecated flags, where
    // IMMERSIVE_STICKY gives the same transient bars on swipe.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(
          WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
      }
    } else {
      getWindow()
        .getDecorView()
        .setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }
  }

  /** Requests or releases pointer capture on the UI thread; the wish is restored on refocus. */
  @Keep
  public void capturePointer(boolean capture) {
    // Both the flag and the capture call run on the UI thread, in the order the calls were posted.
    runOnUiThread(() -> {
      pointerWanted = capture;
      if (capture) {
        // Pointer capture only holds while the window has focus, which is why onWindowFocusChanged
        // requests it again.
        getWindow().getDecorView().requestPointerCapture();
      } else {
        getWindow().getDecorView().releasePointerCapture();
      }
    });
  }

  /** Starts RestartActivity with this process id as `after`, then finishes without animation. */
  @Keep
  public void restart() {
    startActivity(
      new Intent(this, RestartActivity.class)
        .putExtra(RestartActivity.AFTER, android.os.Process.myPid())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    );
    // finish runs on the UI thread, and overridePendingTransition(0, 0) right after it turns off
    // the closing animation.
    runOnUiThread(() -> {
      finish();
      overridePendingTransition(0, 0);
    });
  }

  /** Opens https links only. */
  @Keep
  public boolean openLink(@NonNull String rawUrl) {
    // Any other scheme, including http, is refused without starting anything; a missing handler or
    // a denied start also gives false.
    if (!rawUrl.startsWith("https://")) return false;
    try {
      startActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK
        )
      );
      return true;
    } catch (ActivityNotFoundException | SecurityException exception) {
      return false;
    }
  }

  /** Puts the text on the clipboard, labelled as the game log. */
  @Keep
  public void copyText(@NonNull String text) {
    // The clipboard is set on the UI thread; if the service is missing, the text is dropped
    // silently.
    runOnUiThread(() -> {
      ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      if (clipboard != null) {
        clipboard.setPrimaryClip(ClipData.newPlainText("Meridian game log", text));
      }
    });
  }

  /** Up to ten recent process exit records, one line each; empty before API 30. */
  @Keep
  public @NonNull String exitReasons() {
    // ApplicationExitInfo exists only from API 30.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    if (manager == null) return "";
    StringBuilder reasons = new StringBuilder();
    // A pid of 0 asks for records of any process of this package, and 10 caps the number returned.
    for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
      getPackageName(),
      0,
      10
    )) {
      reasons
        .append("time=")
        .append(exit.getTimestamp())
        .append(" reason=")
        .append(exit.getReason())
        .append(" status=")
        .append(exit.getStatus())
        .append(" importance=")
        .append(exit.getImportance())
        .append(" description=")
        .append(exit.getDescription())
        .append('\n');
    }
    return reasons.toString();
  }

  /** Shares a zip through DiagnosticsProvider; false when the provider has no URI for the file. */
  @Keep
  public boolean shareFile(@NonNull String rawPath) {
    File file = new File(rawPath);
    // DiagnosticsProvider decides which paths it can serve; any file it returns null for is not
    // shared.
    Uri uri = DiagnosticsProvider.uriFor(this, file);
    if (uri == null) return false;
    Intent share = new Intent(Intent.ACTION_SEND)
      .setType("application/zip")
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The URI also goes into ClipData, so the read grant reaches the target picked from the
    // chooser.
    share.setClipData(ClipData.newRawUri(file.getName(), uri));
    Intent chooser = Intent.createChooser(
      share,
      file.getName().startsWith("meridian-world-")
        ? "Share world"
        : "Share diagnostics"
    ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    runOnUiThread(() -> {
      try {
        startActivity(chooser);
      } catch (ActivityNotFoundException | SecurityException exception) {
        Log.w("Meridian", "No share target opened", exception);
      }
    });
    // true means the chooser was posted, not that it opened; a failure on the UI thread is only
    // logged.
    return true;
  }

  /**
   * Launches the system file picker for a player skin. Returns false when no picker exists; the
   * chosen PNG is copied to filesDir/picked-skin.png in onActivityResult.
   */
  @Keep
  public boolean pickSkin() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("image/png");
    // The picker is looked up before anything is posted, so a missing picker gives false straight
    // away.
    if (intent.resolveActivity(getPackageManager()) == null) return false;
    runOnUiThread(() -> {
      try {
        startActivityForResult(intent, PICK_SKIN);
      } catch (ActivityNotFoundException | SecurityException exception) {
        Log.w("Meridian", "No file picker opened", exception);
      }
    });
    return true;
  }

  /**
   * Launches the system file picker for a file of the given MIME type. The copy lands in
   * filesDir/`dest`; a `dest.error` file describes a failure and `dest.cancelled` marks a cancelled
   * pick. Returns false for an unusable dest or size limit, or when no picker exists.
   */
  @Keep
  public boolean pickImport(
    @NonNull String mimetype,
    @NonNull String dest,
    long maxBytes
  ) {
    // dest must be a single filesDir component.
    if (dest == null || dest.isEmpty() || dest.contains("/") || dest.contains("\\") ||
        dest.contains("..") || maxBytes <= 0) {
      return false;
    }
    // Validation has already passed here, so a refused dest never reaches the pending fields.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(mimetype);
    if (intent.resolveActivity(getPackageManager()) == null) return false;
    // The target is recorded before the picker is posted, so onActivityResult can find it; a
    // second call before the result replaces it.
    pendingImportDest = dest;
    pendingImportMaxBytes = maxBytes;
    runOnUiThread(() -> {
      try {
        startActivityForResult(intent, PICK_IMPORT);
      } catch (ActivityNotFoundException | SecurityException exception) {
        Log.w("Meridian", "No file picker opened", exception);
        // A failed launch is reported through `dest.error`, the same way as a failed copy.
        writeImportError(dest, "No file picker could be opened on this device.");
      }
    });
    return true;
  }

  /** Copies a PNG into Pictures/Meridian through MediaStore on a background thread; API 29+. */
  @Keep
  public boolean saveScreenshot(@Nullable String rawPath) {
    // RELATIVE_PATH and IS_PENDING in MediaStore need API 29.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || rawPath == null ||
        rawPath.isEmpty()) return false;
    File file = new File(rawPath);
    // true is returned once the thread starts; the gallery write may still fail later and is only
    // logged.
    if (!file.isFile()) return false;
    new Thread(
      () -> {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(
          MediaStore.MediaColumns.RELATIVE_PATH,
          Environment.DIRECTORY_PICTURES + "/Meridian"
        );
        // IS_PENDING 1 hides the entry from other apps until it is cleared after the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = null;
        try {
          uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          if (uri == null) return;
          try (
            InputStream input = new FileInputStream(file);
            OutputStream output = getContentResolver().openOutputStream(uri)
          ) {
            if (output == null) {
              // An entry with no output stream is removed, so no empty pending row is left behind.
              getContentResolver().delete(uri, null, null);
              return;
            }
            byte[] buffer = new byte[65536];
            while (true) {
              int read = input.read(buffer);
              if (read <= 0) break;
              output.write(buffer, 0, read);
            }
          }
          // Publish the entry once the bytes are in.
          ContentValues done = new ContentValues();
          done.put(MediaStore.MediaColumns.IS_PENDING, 0);
          getContentResolver().update(uri, done, null, null);
        } catch (Exception exception) {
          Log.w("Meridian", "Could not save screenshot to gallery", exception);
          // Any failure after the insert deletes the entry, so a half-written image is not left in
          // the gallery.
          if (uri != null) {
            try {
              getContentResolver().delete(uri, null, null);
            } catch (Exception ignored) {
            }
          }
        }
      },
      "screenshot-gallery"
    ).start();
    return true;
  }

  /** Re-hides the system bars and restores any wanted pointer capture on regaining focus. */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) hideSystemBars();
    if (hasFocus && pointerWanted) {
      getWindow().getDecorView().requestPointerCapture();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == PICK_IMPORT) {
      String dest = pendingImportDest;
      long maxBytes = pendingImportMaxBytes;
      // With no recorded destination, the result is dropped without writing any file.
      if (dest == null) return;
      // Any result without a picked file marks dest as cancelled.
      if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
        // Picker copies pass inForeground as true, so each failure leaves `dest.error`, or
        // `dest.cancelled` when the error cannot be written.
        copyUriToFiles(data.getData(), dest, maxBytes, true, null);
      } else {
        // The cancel marker is created off the UI thread, like the copy.
        new Thread(
          () -> {
            try {
              new File(getFilesDir(), dest + ".cancelled").createNewFile();
            } catch (Exception exception) {
              Log.w("Meridian", "Could not mark import cancelled", exception);
            }
          },
          "import-cancel"
        ).start();
      }
      return;
    }

    if (requestCode != PICK_SKIN) return;
    if (resultCode != Activity.RESULT_OK || data == null ||
        data.getData() == null) return;
    final Uri source = data.getData();
    new Thread(
      () -> {
        // Same `.part`-then-rename pattern as copyUriToFiles, but with a fixed cap, no display
        // name and no error files; at most MAX_SKIN + 1 = 1,048,577 bytes are kept.
        File finalFile = new File(getFilesDir(), "picked-skin.png");
        File tempFile = new File(getFilesDir(), "picked-skin.png.part");
        try (
          InputStream input = getContentResolver().openInputStream(source);
          OutputStream output = new FileOutputStream(tempFile)
        ) {
          byte[] buffer = new byte[65536];
          int total = 0;
          while (total <= MAX_SKIN) {
            int read = input.read(buffer);
            // End of stream or a zero-length read stops this copy.
            if (read <= 0) break;
            int accepted = Math.min(read, MAX_SKIN + 1 - total);
            output.write(buffer, 0, accepted);
            total += accepted;
          }
        } catch (Exception exception) {
          Log.w("Meridian", "Could not copy the chosen skin", exception);
          tempFile.delete();
          return;
        }
        // A failed rename leaves no partial skin behind and keeps any earlier picked-skin.png.
        if (!tempFile.renameTo(finalFile)) tempFile.delete();
      },
      "skin-copy"
    ).start();
  }

  // -- haptics -----------------------------------------------------------------

  private Vibrator motor() {
    // From API 31 the default vibrator comes from VibratorManager; earlier releases use the
    // vibrator service directly. The result may be null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
      return manager == null ? null : manager.getDefaultVibrator();
    }
    return (Vibrator) getSystemService(VIBRATOR_SERVICE);
  }

  /** Plays a waveform; without amplitude control, one pulse lasting the total duration. */
  @Keep
  public void vibrate(@NonNull long[] timings, @NonNull int[] amplitudes) {
    try {
      Vibrator motor = motor();
      Log.d("MeridianHaptics", "vibrate steps=" + timings.length);
      if (motor == null || !motor.hasVibrator() || timings.length == 0) return;
      if (motor.hasAmplitudeControl()) {
        // A repeat index of -1 plays the waveform once.
        motor.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        return;
      }
      // Without amplitude control the steps become one pulse: timings {50, 30, 50} give a single
      // 130 ms vibration after a 0 ms wait, ignoring the amplitudes.
      long duration = 0;
      for (long timing : timings) duration += timing;
      motor.vibrate(VibrationEffect.createWaveform(new long[] { 0, duration }, -1));
    } catch (RuntimeException exception) {
      Log.w("Meridian", "Could not vibrate", exception);
    }
  }

  /** A short UI tick, skipped when system haptic feedback is off. */
  @Keep
  public void tick() {
    try {
      // A missing setting reads as 1, so ticks play unless haptic feedback is turned off.
      if (
        Settings.System.getInt(
          getContentResolver(),
          Settings.System.HAPTIC_FEEDBACK_ENABLED,
          1
        ) ==
        0
      ) return;
      Vibrator motor = motor();
      Log.d("MeridianHaptics", "tick");
      if (motor == null || !motor.hasVibrator()) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        motor.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
      } else {
        // 15 ms at the default amplitude is used before API 29, which lacks predefined effects.
        motor.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
      }
    } catch (RuntimeException exception) {
      Log.w("Meridian", "Could not tick", exception);
    }
  }

  // -- the gyroscope -----------------------------------------------------------

  private SensorManager sensors;
  /**
   * Timestamp in ns of the previous gyroscope event; 0 marks that no sample has arrived since the
   * listener was registered.
   */
  private long gyroLast;
  /** Turn about the device's x and y axes since the last read, in radians. */
  private final float[] gyroTurned = new float[2];

  /**
   * Turns angular velocity into turned angle by multiplying each axis rate by the time since the
   * last event. For example, events 5,000,000 ns apart give a dt of 0.005 s, so 2 rad/s about x
   * adds 0.01 rad.
   */
  private final SensorEventListener gyroListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      long previous = gyroLast;
      gyroLast = event.timestamp;
      // Skips the first sample and any gap over 100 ms.
      float dt = (event.timestamp - previous) * 1e-9f;
      if (previous == 0 || dt <= 0 || dt > 0.1f) return;
      // The lock is shared with gyroscope() and takeGyro(), which reset and drain the totals from
      // other threads.
      synchronized (gyroTurned) {
        gyroTurned[0] += event.values[0] * dt;
        gyroTurned[1] += event.values[1] * dt;
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  };

  /** Starts or stops gyroscope updates and resets the totals; false when there is no gyroscope. */
  @Keep
  public boolean gyroscope(boolean wanted) {
    if (sensors == null) sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
    Sensor gyro = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    if (gyro == null) return false;
    Log.d("MeridianHaptics", "gyroscope " + (wanted ? "on" : "off"));
    if (wanted) {
      // Resetting the clock makes the first new event only set gyroLast, so no time gap from
      // before is counted.
      gyroLast = 0;
      // 5000 µs asks for about 200 samples per second.
      sensors.registerListener(gyroListener, gyro, 5000);
    } else {
      sensors.unregisterListener(gyroListener);
    }
    // Totals are cleared on both start and stop, so nothing left over from an earlier session is
    // returned.
    synchronized (gyroTurned) {
      gyroTurned[0] = 0;
      gyroTurned[1] = 0;
    }
    return true;
  }

  /** x and y turn since the last call plus the display rotation; resets the totals. */
  @Keep
  public @NonNull float[] takeGyro() {
    // The rotation is the display's Surface.ROTATION_* value (0 to 3), read before taking the lock
    // and returned as a float in the third slot.
    int rotation =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? getDisplay().getRotation()
        : getWindowManager().getDefaultDisplay().getRotation();
    synchronized (gyroTurned) {
      float[] out = new float[] { gyroTurned[0], gyroTurned[1], rotation };
      gyroTurned[0] = 0;
      gyroTurned[1] = 0;
      return out;
    }
  }

  /** The highest refresh rate among the display's modes, or 60 when none is known. */
  @Keep
  public float maxRefreshRate() {
    Display display =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? getDisplay()
        : getWindowManager().getDefaultDisplay();
    // For example, modes at 60 and 120 Hz give 120; a null display, or modes that all report 0,
    // give 60.
    float max = 0;
    if (display != null) {
      for (Display.Mode mode : display.getSupportedModes()) {
        max = Math.max(max, mode.getRefreshRate());
      }
    }
    return max > 0 ? max : 60;
  }

  // -- local multiplayer -------------------------------------------------------

  private WifiManager.MulticastLock multicastLock;

  /** Acquires or releases the Wi-Fi multicast lock used for LAN play. */
  @Keep
  public synchronized void multicast(boolean wanted) {
    try {
      // The lock is created lazily from the application context's WifiManager and kept for later
      // calls; with no Wi-Fi service the call does nothing.
      if (multicastLock == null) {
        WifiManager wifi =
          (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifi == null) return;
        multicastLock = wifi.createMulticastLock("meridian-lan");
      }
      if (wanted) {
        multicastLock.acquire();
      } else if (multicastLock.isHeld()) {
        multicastLock.release();
      }
    } catch (RuntimeException exception) {
      Log.w("Meridian", "Could not change the multicast lock", exception);
    }
  }
}
