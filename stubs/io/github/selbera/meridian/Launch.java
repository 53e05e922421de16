// The start: does the home screen's part under Robolectric. It finds the launcher activity in the
// manifest, starts it to resumed with the native game's stand-in, and prints what runs.
package io.github.selbera.meridian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Starts the activity that the manifest gives for this intent, to resumed, as Android would. */
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        intent.setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                .setup();
    }

    /** Starts the launcher activity, as the home screen does. */
    static ActivityController<? extends Activity> launcher() throws ClassNotFoundException {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static Activity launch() throws ClassNotFoundException {
        return launcher().get();
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity activity = launch();
        System.out.println("Running " + activity.getComponentName().flattenToShortString()
                + (activity.isResumed() ? " (resumed)" : ""));
    }
}
