package com.evletix.zmebook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.model.VersionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The README's start command (not a test): the app started as Android starts it, with Robolectric as
 * Android and stubs/ answering for the servers. It prints the screens that open, the VersionItem
 * that the app received and the URL that the main screen loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer.startFromProperties();
        Application app = RuntimeEnvironment.getApplication();
        // as an install does: the permissions that the manifest asks for are granted
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("screen: " + splash.getClass().getName());
        for (int i = 0; i < 200 && VersionItem.versionItem == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("versionCheck answered: " + VersionItem.versionItem);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("screen: " + main.getClass().getName() + " (splash finished: " + splash.isFinishing() + ")");
        System.out.println("main screen loads: " + shadowOf(WebviewToShowActivity.webView).getLastLoadedUrl());
    }
}
