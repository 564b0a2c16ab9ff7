/*
 * Tests the update dialog as the app opens it: splash, then main screen, whose finished page
 * starts the dialog for a result under request code 273. The tests check the release details
 * shown, the APK download and install, reuse of an APK already on disk, failed downloads, cancel
 * for an optional and a forced update, and the dialog with no version info. The main activity and
 * the dialog's intent are kept in fields so a test can rebuild the dialog and pass its result
 * back.
 */
package com.evletix.zmebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.zmebook.AppTestSupport;
import com.evletix.zmebook.R;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.model.VersionItem;
import com.evletix.zmebook.util.StoragePaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class VersionUpdateDialogActivityTest extends AppTestSupport {

    /**
     * Set only by openFromMainScreen; tests that read them call it first.
     */
    private WebviewToShowActivity main;
    private Intent dialogIntent;

    /** Launch as the app does; the main screen, once its page has finished, opens the update dialog. */
    private VersionUpdateDialogActivity openFromMainScreen() throws Exception {
        StartAppActivity start = Robolectric.buildActivity(StartAppActivity.class).setup().get();
        waitFor(() -> VersionItem.versionItem != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main = Robolectric.buildActivity(WebviewToShowActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // The page load is not run, so its finish is played by calling the client's onPageFinished
        // directly; the dialog then starts after the looper clock moves on.
        shadowOf(WebviewToShowActivity.webView).getWebViewClient().onPageFinished(WebviewToShowActivity.webView, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowActivity.IntentForResult dialog = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(273, dialog.requestCode);
        dialogIntent = dialog.intent;
        return Robolectric.buildActivity(VersionUpdateDialogActivity.class, dialogIntent).setup().get();
    }

    @Test
    public void showsReleaseDownloadsApkAndInstallsIt() throws Exception {
        VersionUpdateDialogActivity dialog = openFromMainScreen();
        assertEquals("1.1", ((TextView) dialog.findViewById(R.id.info_name_tv)).getText().toString());
        assertEquals("修复已知问题", ((TextView) dialog.findViewById(R.id.info_memo_tv)).getText().toString());
        // The number is shown with two decimals.
        assertEquals("2.00", ((TextView) dialog.findViewById(R.id.info_num_tv)).getText().toString());
        ImageView icon = dialog.findViewById(R.id.info_icon_iv);
        waitFor(() -> icon.getDrawable() != null);

        dialog.findViewById(R.id.btn_ok).performClick();
        // The progress bar shows while the APK downloads, and the dialog finishes once the install
        // screen is started.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());
        waitFor(dialog::isFinishing);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.isFile());
        // The APK lands directly in the app directory.
        assertEquals(new File(StoragePaths.appDir), apk.getParentFile());

        // an APK already downloaded installs at once
        VersionUpdateDialogActivity again = Robolectric.buildActivity(VersionUpdateDialogActivity.class).setup().get();
        again.findViewById(R.id.btn_ok).performClick();
        assertTrue(again.isFinishing());
        assertEquals(install.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void failedDownloadSaysSoAndShowsOkAgain() throws Exception {
        VersionUpdateDialogActivity dialog = openFromMainScreen();
        // A download address that cannot be reached; the OK button comes back, the progress bar
        // hides and down_error is toasted.
        VersionItem.versionItem.update.apkurl = "http://127.0.0.1:1/app.apk";
        View ok = dialog.findViewById(R.id.btn_ok);
        ok.performClick();
        waitFor(() -> ok.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        assertEquals(dialog.getString(R.string.down_error), toastText());

        // an error page is no APK
        ShadowToast.reset();
        VersionItem.versionItem.update.apkurl = "http://api.reader.example/files/none.apk";
        ok.performClick();
        waitFor(() -> dialog.getString(R.string.down_error).equals(toastText()));
        // The file name is appDir, app_name and the version with ".apk", e.g. the name followed by
        // "1.1.apk"; an error page must not be left there.
        assertFalse(new File(StoragePaths.appDir + dialog.getString(R.string.app_name) + "1.1.apk").exists());
    }

    @Test
    public void cancelClosesMainScreenOnlyForForcedUpdate() throws Exception {
        VersionUpdateDialogActivity dialog = openFromMainScreen();
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(dialog.isFinishing());
        // Cancelling an optional update gives RESULT_CANCELED and leaves the main screen alone.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

        VersionItem.versionItem.update.update_type = "2";
        VersionUpdateDialogActivity forced = Robolectric.buildActivity(VersionUpdateDialogActivity.class, dialogIntent).setup().get();
        forced.findViewById(R.id.cancel).performClick();
        assertTrue(forced.isFinishing());
        // Robolectric does not route activity results, so the forced dialog's result is handed to
        // the main screen by hand, which then finishes.
        shadowOf(main).receiveResult(dialogIntent, shadowOf(forced).getResultCode(), shadowOf(forced).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutVersionInfoToastsAndCloses() {
        // installApp cleared VersionItem and no version check ran, so the dialog has nothing to
        // show.
        VersionUpdateDialogActivity dialog = Robolectric.buildActivity(VersionUpdateDialogActivity.class).setup().get();
        assertTrue(dialog.isFinishing());
        assertNotNull(toastText());
        assertEquals(dialog.getString(R.string.paramserror), toastText());
    }
}
