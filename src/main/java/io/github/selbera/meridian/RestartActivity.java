/*
 * Restarts the app: a background thread waits up to about 3 seconds (60 × 50 ms) for the process
 * whose pid came in the AFTER extra to exit, kills it if it is still alive, starts
 * MeridianActivity in a fresh task, then ends this activity without animation and kills its own
 * process.
 */
package io.github.selbera.meridian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;

public class RestartActivity extends Activity {
    static final String AFTER = "after";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int after = getIntent().getIntExtra(AFTER, 0);
        new Thread(() -> {
            for (int tries = 0; tries < 60 && alive(after); tries++) {
                SystemClock.sleep(50);
            }
            if (alive(after)) {
                Process.killProcess(after);
            }
            startActivity(new Intent(this, MeridianActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            runOnUiThread(() -> {
                finish();
                overridePendingTransition(0, 0);
                Process.killProcess(Process.myPid());
            });
        }).start();
    }

    private static boolean alive(int pid) {
        // A missing extra gives pid 0, which counts as not alive, so there is no wait and no kill.
        return pid > 0 && new File("/proc/" + pid).exists();
    }
}
