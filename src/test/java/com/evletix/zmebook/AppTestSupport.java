/*
 * Base for the Robolectric tests: the stub server starts once per class, and before each test the
 * app's permissions are granted, its storage directory is wiped and its static singletons are
 * cleared, so each test starts like a fresh install in a fresh process. The helpers run the main
 * looper until a condition holds, read the latest toast, open the main WebView screen with its JS
 * bridge, and read the last URL loaded into that WebView, which is where the app's answers to the
 * page show up.
 */
package com.evletix.zmebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.evletix.zmebook.activity.webview.JsBridge;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.model.UserData;
import com.evletix.zmebook.model.VersionItem;
import com.evletix.zmebook.util.DeviceInfo;
import com.evletix.zmebook.util.StoragePaths;
import com.evletix.zmebook.util.qq.QQHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The app installed as Android installs it, with the replacement server of stubs/ answering. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startFromProperties();
    }

    @Before
    public void installApp() throws Exception {
        // Granted up front so the app takes the paths of a phone whose user allowed these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
        // a new phone and a new process: no files of the app's, its singletons empty
        delete(new File(StoragePaths.appDir));
        VersionItem.versionItem = null;
        WebviewToShowActivity.webView = null;
        // Private fields are set by reflection; a renamed field makes setup fail with
        // NoSuchFieldException.
        setStatic(UserData.class, "instance", null);
        setStatic(QQHelper.class, "openApi", null);
        setStatic(QQHelper.class, "tencent", null);
        setStatic(DeviceInfo.class, "instance", null);
    }

    /**
     * Depth-first because File.delete fails on a non-empty directory; a missing file gives null
     * from listFiles and false from delete, both ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds with 50 ms sleeps give the 10 s bound; each round first runs the main
        // looper's queued tasks, and the sleep leaves time to background threads such as network
        // calls.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // One last check after the loop, so the assertion fails with "timed out" only if the
        // condition is still false.
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    /** The main screen as the splash opens it, and the JS bridge that its page calls. */
    protected static JsBridge openMainScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewToShowActivity.class);
        intent.putExtra("showurl", "");
        intent.putExtra("titlename", "");
        Robolectric.buildActivity(WebviewToShowActivity.class, intent).setup();
        return (JsBridge) shadowOf(WebviewToShowActivity.webView).getJavascriptInterface("");
    }

    /** What the app last handed to the page's resCallback; empty when there is none. */
    protected static JSONObject pageResult() {
        String call = String.valueOf(lastPageCall());
        try {
            // Takes the text between the first '(' and the last ')', e.g. the object in
            // javascript:resCallback({...}); with no page call the text is "null", substring(0,
            // -1) throws, and an empty object comes back.
            return new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    protected static String lastPageCall() {
        return WebviewToShowActivity.webView == null ? null : shadowOf(WebviewToShowActivity.webView).getLastLoadedUrl();
    }
}
