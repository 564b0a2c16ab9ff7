/*
 * Checks NetworkUtil.getNetworkType against a shadowed ConnectivityManager: connected Wi-Fi gives
 * "WIFI" even while mobile is also connected, connected mobile alone gives "GPRS", and anything
 * else gives "Unknown". "Unknown" also comes back, with Wi-Fi connected, once the package no
 * longer requests ACCESS_NETWORK_STATE, so the permission is checked before any network.
 */
package com.evletix.zmebook.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evletix.zmebook.AppTestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkUtilTest extends AppTestSupport {

    /**
     * Builds an available NetworkInfo of the given type with subtype 0, whose detailed state is
     * CONNECTED for a connected state and DISCONNECTED for every other state.
     */
    private static NetworkInfo network(int type, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }

    @Test
    public void networkTypeIsWifiBeforeMobileElseUnknown() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", NetworkUtil.getNetworkType());

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        assertEquals("GPRS", NetworkUtil.getNetworkType());
        // a device without Wi-Fi
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // A missing Wi-Fi entry falls through to the mobile check instead of failing.
        assertEquals("GPRS", NetworkUtil.getNetworkType());

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
        // Now Wi-Fi is absent and mobile is disconnected, so neither branch matches.
        assertEquals("Unknown", NetworkUtil.getNetworkType());

        // Wi-Fi is reconnected first so that the last "Unknown" can only come from the missing
        // permission.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        // a package that does not ask for ACCESS_NETWORK_STATE
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).requestedPermissions = new String[0];
        assertEquals("Unknown", NetworkUtil.getNetworkType());
    }
}
