package com.evletix.zmebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.evletix.zmebook.R;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.model.UserData;
import com.evletix.zmebook.model.VersionItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartAppActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.startFromProperties();
    }

    @Test
    public void launchChecksVersionThenOpensMainScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<StartAppActivity> controller = Robolectric.buildActivity(StartAppActivity.class).setup();
        StartAppActivity activity = controller.get();
        ImageView splash = activity.findViewById(R.id.starticon);
        assertNotNull(splash);
        for (int i = 0; i < 100 && VersionItem.versionItem == null; i++) {
            Thread.sleep(100);
        }
        System.out.println("versionItem " + VersionItem.versionItem);
        assertNotNull(VersionItem.versionItem.update);
        assertEquals(VersionItem.versionItem.pid, UserData.getInstance().pid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewToShowActivity.class.getName(), next.getComponent().getClassName());
    }
}
