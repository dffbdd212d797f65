/*
 * Boots the app under Robolectric with native graphics and follows every activity it starts until
 * none appears for a while, then saves the last one as an image. The run refuses to begin without
 * a backend address.
 */
package com.norveren.business;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does (README): the manifest's launcher activity, then each screen it opens, until the
 * screen settles; writes a PNG of it to the path of -Dscreen (default target/screen.png). The address setting
 * -Dnorveren.server points it at a running backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (System.getProperty("norveren.server") == null) {
            throw new IllegalStateException("start the backend replacement and give -Dnorveren.server=http://127.0.0.1:PORT");
        }
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The manifest's launcher intent names the first activity. Its class is loaded by
        // reflection, and asSubclass requires it to be an Activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity screen = Phone.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        // Ends after 30 idle(100) rounds in a row with no new activity. Each new start moves
        // screen to it and sets quiet to 0; the loop's increment then makes that 1, leaving 29
        // more quiet rounds.
        for (int quiet = 0; quiet < 30; quiet++) {
            Phone.idle(100);
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                screen = Phone.next();
                quiet = 0;
            }
        }
        Phone.idle(1000);
        File png = new File(System.getProperty("screen", "target/screen.png"));
        Phone.shot(screen, png);
        System.out.println("screen " + screen.getClass().getSimpleName() + " written to " + png.getAbsolutePath());
    }
}
