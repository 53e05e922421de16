// Stand-in for the native game: Meridian's engine, libmeridian.so, is not rebuilt here. Under
// Robolectric this shadow of android.app.NativeActivity replaces the loading of the native library
// with a plain View where the game's surface would be; the game's calls into MeridianActivity are
// made by the runs and tests themselves.
package io.github.selbera.meridian;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity game;

    @Implementation
    protected void onCreate(Bundle state) {
        // Skips NativeActivity.onCreate, which on Android loads the library named in manifest
        // meta-data and takes the window's surface and input queue.
        reflector(ActivityReflector.class, game).onCreate(state);
        game.setContentView(new View(game));
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle state);
    }
}
