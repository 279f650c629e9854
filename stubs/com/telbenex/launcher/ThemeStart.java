/*
 * The start: opens ThemeActivity under Robolectric, with the stand-in launcher at the
 * versionCode given as -Dlauncher=N (none: not installed), and prints what the screen shows.
 * mvn -B -q test -Dtest=ThemeStart -Dlauncher=60000
 */
package com.telbenex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.ThemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeStart {

    @Test
    public void start() {
        String versionCode = System.getProperty("launcher", "");
        if (!versionCode.isEmpty()) {
            StandInLauncher.install(RuntimeEnvironment.getApplication(), Integer.parseInt(versionCode));
        }
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("button: " + ((TextView) activity.findViewById(R.id.theme_controll)).getText());
        System.out.println("thumbnails: " + ((ViewGroup) activity.findViewById(R.id.thumbs)).getChildCount());
        System.out.println("install tip: " + (activity.findViewById(R.id.install_tip).isShown() ? "shown" : "hidden"));
    }
}
