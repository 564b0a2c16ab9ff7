/*
 * Tests the splash screen as Android launches it: it shows the bundled startup image, ignores
 * back, waits for the version check to fill VersionItem, copies its pid into UserData, saves the
 * start URL and start image, and only after two seconds of looper time opens the main screen and
 * finishes. A second test shows that a saved image replaces the bundled one once the first launch
 * is over.
 */
package com.evletix.zmebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.evletix.zmebook.AppTestSupport;
import com.evletix.zmebook.R;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.model.UserData;
import com.evletix.zmebook.model.VersionItem;
import com.evletix.zmebook.util.AppPreferences;
import com.evletix.zmebook.util.StoragePaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class StartAppActivityTest extends AppTestSupport {

    @Test
    public void launchChecksVersionKeepsPidLoadsStartImageAndOpensMainScreen() throws Exception {
        // the launcher activity that the manifest names
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(StartAppActivity.class.getName(), launch.getComponent().getClassName());
        StartAppActivity activity = Robolectric.buildActivity(StartAppActivity.class, launch).setup().get();
        ImageView splash = activity.findViewById(R.id.starticon);
        assertEquals(R.drawable.startup, shadowOf(splash.getBackground()).getCreatedFromResId());
        // onKeyDown returning true means the back key was consumed, so the splash cannot be left
        // early.
        assertTrue("the back key does nothing", activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        waitFor(() -> VersionItem.versionItem != null);
        assertEquals("1.1", VersionItem.versionItem.update.version);
        assertEquals(VersionItem.versionItem.pid, UserData.getInstance().pid);
        // The start URL reaches the preferences later than VersionItem is set, so it is awaited on
        // its own before the image file is checked.
        waitFor(() -> VersionItem.versionItem.starturl.equals(AppPreferences.getInstance().getStartupUrl()));
        assertTrue(new File(StoragePaths.START_IMAGE_FILE).isFile());

        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Nothing starts before the delay; idleFor moves the looper clock two seconds so the
        // delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewToShowActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedStartImageShowsOnceNotFirstLaunch() throws Exception {
        File image = new File(StoragePaths.START_IMAGE_FILE);
        // installApp removed the app directory, so its parents must be made again.
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(java.nio.file.Files.readAllBytes(new File("stubs/data/files/start.png").toPath()));
        }
        // The test sets both the file and a cleared first-launch flag; the splash then shows
        // something other than the bundled drawable.
        AppPreferences.getInstance().setFirstLaunch(false);
        ImageView splash = Robolectric.buildActivity(StartAppActivity.class).setup().get().findViewById(R.id.starticon);
        assertNotEquals(R.drawable.startup, shadowOf(splash.getBackground()).getCreatedFromResId());
    }
}
