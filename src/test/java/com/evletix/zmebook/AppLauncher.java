package com.evletix.zmebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evletix.zmebook.model.VersionItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command (not a test): the app started as Android starts it, with Robolectric as
 * Android and stubs/ answering for the servers (AppTestSupport installs the app and starts the server).
 * It prints the screens that open, the VersionItem that the app received and the URL that the main
 * screen loads.
 */
public class AppLauncher extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("screen: " + splash.getClass().getName());
        waitFor(() -> VersionItem.versionItem != null);
        System.out.println("versionCheck answered: " + VersionItem.versionItem);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("screen: " + main.getClass().getName() + " (splash finished: " + splash.isFinishing() + ")");
        System.out.println("main screen loads: " + lastPageCall());
    }
}
