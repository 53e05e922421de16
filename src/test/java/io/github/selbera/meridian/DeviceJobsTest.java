/*
 * Drives the resumed game activity, launched fresh before each test, and checks the device
 * services it offers the native game. Each test sets up a Robolectric shadow for one service,
 * calls the activity's method, and reads the effect back from that shadow. The services covered
 * are bars and insets, haptics, the gyroscope, refresh rate, pointer capture, restart, links,
 * clipboard, exit records, DNS and multicast. The restart test also drives RestartActivity and
 * borrows FileJobsTest.await to wait for its background work.
 */
package io.github.selbera.meridian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Jobs 1 and 9 to 17: the launch and the device services that the native game calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Replaced before every test, so no activity state carries from one test to the next.
     */
    private MeridianActivity activity;

    @Before
    public void launch() throws ClassNotFoundException {
        // Launch.launch resolves the manifest's launcher activity and takes it to resumed; the
        // cast holds only while that activity is MeridianActivity.
        activity = (MeridianActivity) Launch.launch();
    }

    private boolean barsHidden() {
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        // True only when none of the system-bar types is still requested visible; it checks what
        // the window asked for, not what is drawn.
        return (controller.getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == 0;
    }

    @Test
    public void launchResumesWithBarsHiddenAndInsetsFollowed() {
        assertTrue(activity.isResumed());
        assertTrue(barsHidden());
        // Swiping shows the bars only for a while, so they hide again on their own.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        // A cutout of left 1, top 2, right 3, bottom 4 and a keyboard 300 pixels tall; safeInsets
        // is expected in that same left, top, right, bottom order.
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        assertArrayEquals(new int[] {1, 2, 3, 4}, activity.safeInsets());
        assertEquals(300, activity.imeHeight());
        // Empty insets must zero both values, so each dispatch replaces what the last one reported
        // instead of keeping it.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertArrayEquals(new int[4], activity.safeInsets());
        assertEquals(0, activity.imeHeight());
    }

    private Vibrator vibrator() {
        return activity.getSystemService(VibratorManager.class).getDefaultVibrator();
    }

    @Test
    public void vibratePlaysTheWaveformOrOnePulseWithoutAmplitudeControl() {
        // With amplitude control the timings pass through unchanged: 0, 50, 30 and 50 ms.
        shadowOf(vibrator()).setHasAmplitudeControl(true);
        activity.vibrate(new long[] {0, 50, 30, 50}, new int[] {0, 255, 0, 128});
        assertArrayEquals(new long[] {0, 50, 30, 50}, shadowOf(vibrator()).getPattern());
        // Without amplitude control the waveform collapses to one pulse after no delay: 50 + 30 +
        // 50 = 130 ms, with the zero-amplitude 30 ms gap included.
        shadowOf(vibrator()).setHasAmplitudeControl(false);
        activity.vibrate(new long[] {0, 50, 30, 50}, new int[] {0, 255, 0, 128});
        assertArrayEquals(new long[] {0, 130}, shadowOf(vibrator()).getPattern());
    }

    @Test
    public void tickIsSkippedWhenHapticFeedbackIsOff() {
        // With the system haptic setting off, tick must not vibrate at all; turning it back on
        // shows the setting is read on each call.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        activity.tick();
        assertFalse(shadowOf(vibrator()).isVibrating());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        activity.tick();
        assertTrue(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void gyroscopeSumsTurnSkippingTheFirstSampleAndLongGaps() {
        // No gyroscope is registered yet, so turning it on reports false.
        assertFalse(activity.gyroscope(true));
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadow.addSensor(gyro);
        assertTrue(activity.gyroscope(true));
        long time = 1_000_000_000L;
        // The first sample only sets the start time, the 50 ms step counts, the 200 ms step is
        // taken as a gap and not counted, and the 10 ms step counts. Counted time is 0.06 s, so x
        // turn is 1 × 0.06 and y turn is 2 × 0.06.
        long[] steps = {0, 50_000_000L, 200_000_000L, 10_000_000L};
        for (long step : steps) {
            time += step;
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyro).setValues(new float[] {1, 2, 3}).setTimestamp(time).build());
        }
        // Set after the samples yet seen in the result: the third entry equals
        // Surface.ROTATION_90, which is 1, so the rotation is read when takeGyro is called.
        shadowOf(activity.getDisplay()).setRotation(Surface.ROTATION_90);
        assertArrayEquals(new float[] {0.06f, 0.12f, 1}, activity.takeGyro(), 1e-4f);
        // takeGyro empties the sums, so a second call with no new samples gives zero turn and the
        // same rotation.
        assertArrayEquals(new float[] {0, 0, 1}, activity.takeGyro(), 0);
        assertTrue(activity.gyroscope(false));
        // Turning the gyroscope off must leave no listener registered.
        assertTrue(shadow.getListeners().isEmpty());
    }

    @Test
    public void maxRefreshRateIsTheFastestModeOrSixty() {
        // With no modes reported the answer falls back to 60 Hz; with modes it is the highest rate
        // among them.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY);
        assertEquals(60f, activity.maxRefreshRate(), 0);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1080, 2400, 60f), new Display.Mode(2, 1080, 2400, 120f));
        assertEquals(120f, activity.maxRefreshRate(), 0);
    }

    /** Records the pointer capture that the window asks the system for. */
    @Implements(ViewRootImpl.class)
    public static class CapturingViewRoot extends ShadowViewRootImpl {
        /**
         * Null means no request since the test last cleared it; static because Robolectric creates
         * the shadow instance, so the test can only reach it through the class.
         */
        static Boolean requested;

        @Implementation
        protected void requestPointerCapture(boolean enabled) {
            requested = enabled;
        }
    }

    @Test
    @Config(shadows = CapturingViewRoot.class)
    public void regainingFocusHidesTheBarsAndRestoresPointerCapture() {
        // Capture is requested and the bars are shown, so the focus change has both to restore.
        activity.capturePointer(true);
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        CapturingViewRoot.requested = null;
        activity.onWindowFocusChanged(true);
        assertTrue(barsHidden());
        assertEquals(Boolean.TRUE, CapturingViewRoot.requested);
        // Once capture is released, regaining focus must make no capture request at all.
        activity.capturePointer(false);
        CapturingViewRoot.requested = null;
        activity.onWindowFocusChanged(true);
        assertNull(CapturingViewRoot.requested);
    }

    @Test
    public void restartWaitsForOrKillsTheOldProcessThenStartsAFreshTask() throws InterruptedException {
        // The game's pid is set to this JVM's own, a process that is surely alive; the restarter's
        // pid is then set one higher so the two differ, and the old pid must end up killed, which
        // ShadowProcess only records.
        int game = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(game);
        activity.restart();
        // Runs what restart posted to the main thread, after which the game must be finishing and
        // must have started RestartActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        ShadowProcess.setPid(game + 1);
        RestartActivity restarter = Robolectric.buildActivity(RestartActivity.class, restart).create().get();
        // The restarter's work finishes off the main thread, so this polls for up to about 5 s
        // while running its posts.
        FileJobsTest.await(restarter::isFinishing);
        assertTrue(ShadowProcess.wasKilled(game));
        Intent fresh = shadowOf(restarter).getNextStartedActivity();
        assertEquals(MeridianActivity.class.getName(), fresh.getComponent().getClassName());
        // The fresh game must start in a new task with the old task cleared, and carry no other
        // flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, fresh.getFlags());
    }

    @Test
    public void openLinkOpensHttpsOnly() {
        // Plain http is refused and starts nothing.
        assertFalse(activity.openLink("http://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.openLink("https://example.com/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
    }

    @Test
    public void copyTextPutsTheGameLogOnTheClipboard() {
        activity.copyText("line one");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Meridian game log", clipboard.getPrimaryClipDescription().getLabel());
        assertEquals("line one", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void exitReasonsGiveOneLinePerRecord() {
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        // Two exit records for this package, pids 10 and 11; each must give exactly one line in
        // the fixed key=value form.
        shadowOf(manager).addApplicationExitInfo(activity.getPackageName(), 10, ApplicationExitInfo.REASON_CRASH, 1);
        shadowOf(manager).addApplicationExitInfo(activity.getPackageName(), 11, ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        String[] lines = activity.exitReasons().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("time=\\d+ reason=\\d+ status=\\d+ importance=\\d+ description=.*"));
    }

    @Test
    public void dnsServersAreTheActiveNetworksOrNone() throws Exception {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getByName("192.0.2.53"));
        properties.addDnsServer(InetAddress.getByName("2001:db8::53"));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
        // The IPv6 server comes back in InetAddress's full form with every group written out, not
        // in the compressed form it was given in.
        assertArrayEquals(new String[] {"192.0.2.53", "2001:db8:0:0:0:0:0:53"}, activity.dnsServers());
        // With no active network the result is an empty array rather than null.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertArrayEquals(new String[0], activity.dnsServers());
    }

    @Test
    public void multicastHoldsThenReleasesTheLock() {
        // The lock is looked up through the application context's WifiManager; turning multicast
        // on must hold exactly one lock and turning it off must release it.
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        activity.multicast(true);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        activity.multicast(false);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }
}
