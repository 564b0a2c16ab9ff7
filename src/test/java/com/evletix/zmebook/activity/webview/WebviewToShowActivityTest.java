/*
 * Tests the main WebView screen opened with a showurl and urlparam: the URL it builds, the
 * progress bar, the error page, downloads handed to the system, loading deferred until the network
 * returns, and the back key. The shadow WebView records loads and lets the tests call its clients
 * and set canGoBack by hand.
 */
package com.evletix.zmebook.activity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evletix.zmebook.AppTestSupport;
import com.evletix.zmebook.R;
import com.evletix.zmebook.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

public class WebviewToShowActivityTest extends AppTestSupport {

    /**
     * setup runs create, start and resume; the controller is returned so a test can pause and
     * resume later.
     */
    static ActivityController<WebviewToShowActivity> open(String showurl, String urlparam) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewToShowActivity.class);
        intent.putExtra("showurl", showurl);
        intent.putExtra("urlparam", urlparam);
        return Robolectric.buildActivity(WebviewToShowActivity.class, intent).setup();
    }

    @Test
    public void loadsUrlWithParamAndTimeStampShowsProgressAndClearsFirstLaunch() {
        WebviewToShowActivity activity = open("http://h5.example/book?id=1", "channel=100047").get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.deal_url_webView));
        // The param joins the URL with '&' and is followed directly by a 13-digit millisecond time
        // stamp with no separator.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().matches("http://h5\\.example/book\\?id=1&channel=100047\\d{13}"));
        assertFalse(AppPreferences.getInstance().isFirstLaunch());

        ProgressBar progress = activity.findViewById(R.id.newsload_pro);
        // Progress below 100 sets the bar; 100 hides it.
        web.getWebChromeClient().onProgressChanged(WebviewToShowActivity.webView, 40);
        assertEquals(40, progress.getProgress());
        web.getWebChromeClient().onProgressChanged(WebviewToShowActivity.webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // A load error replaces the page with the error page from assets, loaded as data under
        // that base URL.
        web.getWebViewClient().onReceivedError(WebviewToShowActivity.webView, -2, "down", web.getLastLoadedUrl());
        assertEquals("file:///android_asset/error.html", web.getLastLoadDataWithBaseURL().baseUrl);

        // A download link is not fetched in the WebView but handed to an ACTION_VIEW intent with
        // the same URL.
        web.getDownloadListener().onDownloadStart("http://h5.example/app.apk", "", "", "application/vnd.android.package-archive", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://h5.example/app.apk", view.getDataString());
    }

    @Test
    public void withoutNetworkLoadsNothingUntilResumedOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The original network info is kept to put back later; with none active nothing loads and
        // the WebView is hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<WebviewToShowActivity> controller = open("http://h5.example/", null);
        ShadowWebView web = shadowOf(WebviewToShowActivity.webView);
        assertNull(web.getLastLoadedUrl());
        assertEquals(View.GONE, WebviewToShowActivity.webView.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Pausing and resuming is what retries the load once a network is back.
        controller.pause().resume();
        assertTrue(web.getLastLoadedUrl().startsWith("http://h5.example/"));
    }

    @Test
    public void backGoesBackInPageOrExitsWhenPressedTwice() {
        WebviewToShowActivity activity = open("http://h5.example/", null).get();
        ShadowWebView web = shadowOf(WebviewToShowActivity.webView);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the page has history, back goes back in it and the screen stays.
        web.setCanGoBack(true);
        activity.dispatchKeyEvent(back);
        assertEquals(1, web.getGoBackInvocations());
        // other keys go on to the window and the page
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        web.setCanGoBack(false);
        activity.dispatchKeyEvent(back);
        // Idling lets the toast show; the first press only warns, and a second press right after
        // finishes the screen and kills the process.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.clickexit), toastText());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
