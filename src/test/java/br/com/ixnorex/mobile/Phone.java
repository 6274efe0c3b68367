/*
 * Sets up the device the tests run on: resets app statics and the shared server, fakes Wi-Fi,
 * mobile data, scan results and location through Robolectric shadows, and drives the main looper
 * while waiting. freshStart must run before each test, since the server and the reflected
 * singletons outlive a single test. joinWifi, noWifi and wifiOff each rewrite the connectivity
 * state the app reads, and nearby replaces the scan list. waitUntil is the one polling loop; next
 * and idleFor build on it.
 */
package br.com.ixnorex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import br.com.ixnorex.mobile.domain.App;
import br.com.ixnorex.mobile.domain.ManageCache;
import br.com.ixnorex.mobile.domain.NetworkConnection;
import br.com.ixnorex.mobile.domain.Wifi;

import backend.StubServer;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's owner in the tests: a new app process, the device's network and location, and the
 * stand-in server on this machine.
 */
final class Phone {
    /**
     * One server for the whole JVM, started once and only reset afterwards, so a test that stops
     * it must start it again.
     */
    private static StubServer server;

    /** A new app process (its singletons and statics anew) and the server back to its data. */
    static StubServer freshStart() throws Exception {
        // Lazily started on the first test; later calls skip this and just reset.
        if (server == null) {
            server = new StubServer().start();
        }
        server.reset();
        // Nulling these statics makes the next getInstance build new objects against the current
        // test's application, instead of keeping ones bound to an earlier test's context.
        setStatic(ManageCache.class, "instance", null);
        setStatic(SessionManagement.class, "instance", null);
        setStatic(NetworkConnection.class, "instance", null);
        setStatic(SplashActivity.class, "totalRequestsCount", 3);
        setStatic(Picasso.class, "singleton", null);
        Wifi.REGISTERED_SPACES = null;
        App.activityPaused();
        // Empty scan results, so a test sees nearby networks only after it calls nearby itself.
        nearby();
        return server;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and throws
        // NoSuchFieldException if the field is renamed; the null receiver in set works because
        // every field reset here is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Joined to the Wi-Fi network ssid. */
    static void joinWifi(String ssid) {
        // The SSID goes into two places the app may read: WifiManager's connection info unquoted,
        // and the Wi-Fi NetworkInfo's extra info in double quotes as Android reports it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager()).setConnectionInfo(info);
        NetworkInfo network = network(ConnectivityManager.TYPE_WIFI, true);
        shadowOf(network).setExtraInfo("\"" + ssid + "\"");
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    /** Wi-Fi on but joined to nothing; mobile data on or off. */
    static void noWifi(boolean mobileData) {
        // Wi-Fi stays enabled here; only the active network changes, to mobile or to none, while
        // the Wi-Fi entry reads disconnected.
        shadowOf(connectivity()).setActiveNetworkInfo(mobileData ? network(ConnectivityManager.TYPE_MOBILE, true) : null);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
    }

    static void wifiOff(boolean mobileData) {
        // Unlike noWifi, the radio itself is turned off first, which is the state the no-Wi-Fi
        // dialog expects.
        wifiManager().setWifiEnabled(false);
        noWifi(mobileData);
    }

    /** Wi-Fi networks the last scan found. */
    static void nearby(String... ssids) {
        // Each result carries only its SSID; no arguments gives an empty list, and each call
        // replaces the previous scan.
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(wifiManager()).setScanResults(results);
    }

    static void location(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The same fix is set for every provider, so the app gets this location whichever provider
        // it asks.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
    }

    static WifiManager wifiManager() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo network(int type, boolean connected) {
        // State and DetailedState are kept in agreement; subtype 0 and isAvailable true in both
        // cases.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Lets the main thread run, as the phone would, until the condition holds (10 s at most). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, 10 s from now, checked only when the condition is
        // false, so a condition already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each round advances the looper's clock 10 ms and also sleeps 10 ms of real time, so
            // work on other threads such as server calls can progress; a full timeout is therefore
            // at most about a thousand rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to finish, and gives the screen it opened. */
    static Intent next(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Returns null when the activity finished without starting another screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the main thread run for a while. */
    static void idleFor(long millis) throws Exception {
        // The end is fixed before waiting, e.g. idleFor(300) runs about 30 rounds and so also
        // advances the looper about 300 ms; a value above 10000 ends in the timeout error.
        final long end = System.currentTimeMillis() + millis;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }
}
