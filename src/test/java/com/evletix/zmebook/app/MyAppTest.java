/*
 * Checks app start-up and push clicks under Robolectric: the crash handler becomes the default
 * uncaught-exception handler, a push message without custom text starts nothing, and one carrying
 * a URL starts the web-view screen, which loads that URL with a channel parameter appended.
 */
package com.evletix.zmebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evletix.zmebook.AppTestSupport;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.util.CrashHandler;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MyAppTest extends AppTestSupport {

    @Test
    public void pushClickOpensMainScreenWithChannelAndEmptyOneIsIgnored() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        UMessage empty = new UMessage();
        app.clickHandler.dealWithCustomAction(app, empty);
        assertNull(shadowOf(app).getNextStartedActivity());

        UMessage message = new UMessage();
        message.custom = "http://h5.example/notice";
        app.clickHandler.dealWithCustomAction(app, message);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewToShowActivity.class.getName(), intent.getComponent().getClassName());
        // The push is handled with the application as context, and starting an activity from a
        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Robolectric.buildActivity(WebviewToShowActivity.class, intent).setup();
        // The pattern expects 100047 followed by exactly 13 digits, for example
        // channel=1000471700000000000.
        assertTrue(lastPageCall(), lastPageCall().matches("http://h5\\.example/notice\\?channel=100047\\d{13}"));
    }
}
