/*
 * Tests SplashActivity's start-up on a Robolectric phone against the local server: what it caches,
 * which publisher it picks, which dialog each connection state gets and where each button leads.
 * It also covers retrying after a failed check and leaving the splash while it joins a hotspot.
 * Each test reshapes the phone through Phone, launches the splash as the launcher would and waits
 * with Phone.next for the screen it opens. The static helpers launch, startedOnHotspot, loggedIn,
 * backendRequests, title and click are also used by the other test classes.
 */
package br.com.ixnorex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import br.com.ixnorex.mobile.domain.ManageCache;
import br.com.ixnorex.mobile.utils.ObjectSerializer;

import backend.StubServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.freshStart();
    }

    static ActivityController<SplashActivity> launch() {
        // The same action and category the home-screen icon sends; setup() takes the activity
        // through create, start and resume.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    /** The phone on the hotspot of publisher 1, after the app's first start there. */
    static void startedOnHotspot() throws Exception {
        // The splash's first run here fills the cache, so later tests start from a phone that
        // already has it.
        Phone.joinWifi("CLUBE WIFI Padaria");
        Phone.next(launch().get());
    }

    static void loggedIn() throws Exception {
        // Creates the session directly, with no request to the server.
        SessionManagement.getInstance(Phone.context()).createLoginSession(new JSONObject("{\"id\": 7, \"username\": \"ana@example.com\"}"));
    }

    /** Requests that reached the backend (not the gateway nor the images). */
    static int backendRequests(StubServer server) {
        int count = 0;
        for (String request : server.requests()) {
            // Only entries with " /api/" count: "POST /api/auth ..." adds one, while "GET
            // /blocked" or "GET /img/ad102.png" add none.
            count += request.contains(" /api/") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void firstStartOnHotspotDownloadsDetectsPublisherAndOpensLogin() throws Exception {
        Phone.joinWifi("CLUBE WIFI Padaria");

        Intent next = Phone.next(launch().get());

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        ManageCache cache = ManageCache.getInstance(Phone.context());
        assertFalse(cache.isEmpty());
        assertFalse(cache.get("updateTime").isEmpty());
        assertEquals(1, new JSONObject(cache.get("currentPublisher")).getInt("id"));
        JSONArray media = new JSONArray(cache.get("mediaToShow"));
        assertEquals(3, media.length());
        assertEquals(StubServer.BASE + "/img/ad102.png", media.getJSONObject(2).getString("url"));
        // The comparison relies on List.equals, so the deserialized value must be a List of
        // Integers in this exact order.
        assertEquals(Arrays.asList(101, 101, 102), ObjectSerializer.deserialize(cache.get("adsId")));
        assertEquals(Arrays.asList(101, 101, 101, 102), ObjectSerializer.deserialize(cache.get("adsIdWeight")));
        assertEquals("T-guest-0001", cache.get("mikrotikUsername"));
        assertEquals(StubServer.BASE + "/login", cache.get("mikrotikLoginUrl"));
        assertNotNull(cache.get("mikrotikStatus"));
    }

    @Test
    public void startLoggedInOpensMainAndLaterStartClosesFromCache() throws Exception {
        Phone.joinWifi("CLUBE WIFI Padaria");
        loggedIn();
        assertEquals(MainActivity.class.getName(), Phone.next(launch().get()).getComponent().getClassName());
        // Resetting before the second launch means the checks below see only that launch's
        // requests.
        server.reset();

        Intent next = Phone.next(launch().get());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.requests().contains("GET /blocked"));
        assertEquals(0, backendRequests(server));
    }

    @Test
    public void publisherIsZeroOffTheHotspotsOrTheOneOfTheConnectedSsid() throws Exception {
        server.setReleased(true);
        Phone.joinWifi("Casa");
        SplashActivity splash = launch().get();
        // Off the hotspots a dialog comes up first; its positive button lets the start go on.
        click(ShadowDialog.getLatestDialog(), com.rey.material.app.Dialog.ACTION_POSITIVE);
        Phone.next(splash);
        ManageCache cache = ManageCache.getInstance(Phone.context());
        assertEquals(0, new JSONObject(cache.get("currentPublisher")).getInt("id"));
        assertEquals(4, new JSONArray(cache.get("mediaToShow")).length());
        assertEquals(Arrays.asList(101, 101, 101, 102, 103, 103), ObjectSerializer.deserialize(cache.get("adsIdWeight")));

        // A second launch on another SSID must replace the cached publisher and its ad list.
        Phone.joinWifi("CafeCentral");
        Phone.next(launch().get());
        assertEquals(2, new JSONObject(cache.get("currentPublisher")).getInt("id"));
        assertEquals(Arrays.asList(103, 103), ObjectSerializer.deserialize(cache.get("adsIdWeight")));
    }

    static String title(Dialog dialog) {
        // The title is read through the dialog library's TITLE view id, not through an Android
        // API.
        return ((TextView) dialog.findViewById(com.rey.material.app.Dialog.TITLE)).getText().toString();
    }

    static void click(Dialog dialog, int action) {
        View button = dialog.findViewById(action);
        button.performClick();
    }

    /** The dialog shown for a connection state, and whether its button goes on to the next screen. */
    private void assertDialog(int title, int action, boolean goesOn) throws Exception {
        SplashActivity splash = launch().get();
        // Relies on the dialog from this launch being the latest one, which the reset at the end
        // of each call keeps true.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(title), title(dialog));
        click(dialog, action);
        if (goesOn) {
            assertNotNull(Phone.next(splash));
        } else {
            // When the button should not go on, waiting 500 ms and seeing the splash still open
            // shows nothing is pending.
            Phone.idleFor(500);
            assertFalse(splash.isFinishing());
        }
        assertFalse(dialog.isShowing());
        // Clears recorded dialogs so the next call cannot pick up this one.
        ShadowDialog.reset();
    }

    @Test
    public void connectivityDialogsDoWhatTheirButtonsSay() throws Exception {
        // Each call launches a new splash on the current phone state; the scan set at the third
        // step stays in place for the later ones.
        Phone.noWifi(true);
        assertDialog(R.string.mobile_network_title, com.rey.material.app.Dialog.ACTION_POSITIVE, true);
        Phone.joinWifi("Casa");
        assertDialog(R.string.no_network_deteced_title, com.rey.material.app.Dialog.ACTION_POSITIVE, true);
        Phone.nearby("Casa", "CLUBE WIFI Padaria");
        assertDialog(R.string.network_detected_title, com.rey.material.app.Dialog.ACTION_NEGATIVE, true);
        Phone.noWifi(false);
        assertDialog(R.string.no_connection_short, com.rey.material.app.Dialog.ACTION_POSITIVE, false);
        Phone.wifiOff(true);
        assertDialog(R.string.no_wifi_title, com.rey.material.app.Dialog.ACTION_POSITIVE, true);
        Phone.wifiOff(false);
        assertDialog(R.string.no_wifi_title, com.rey.material.app.Dialog.ACTION_POSITIVE, false);
    }

    @Test
    public void connectJoinsTheHotspotNearbyAndChecksAgain() throws Exception {
        Phone.joinWifi("Casa");
        Phone.nearby("Casa", "CLUBE WIFI Padaria");
        SplashActivity splash = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.network_detected_title), title(dialog));

        click(dialog, com.rey.material.app.Dialog.ACTION_POSITIVE);
        // The positive button must add and enable the nearby hotspot before the phone is moved
        // onto it.
        WifiConfiguration joined = Phone.wifiManager().getConfiguredNetworks().get(0);
        assertEquals("\"CLUBE WIFI Padaria\"", joined.SSID);
        assertEquals(WifiConfiguration.Status.ENABLED, joined.status);
        Phone.joinWifi("CLUBE WIFI Padaria");
        // Six seconds of looper time let the splash's delayed check after joining run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(LoginActivity.class.getName(), Phone.next(splash).getComponent().getClassName());
        assertEquals(1, new JSONObject(ManageCache.getInstance(Phone.context()).get("currentPublisher")).getInt("id"));
    }

    /** Waits for the splash to give up and show its try-again button. */
    private static View tryAgainShown(SplashActivity splash) throws Exception {
        // The button is looked up once and polled until it becomes visible, when the splash gives
        // up.
        final View tryAgain = splash.findViewById(R.id.btnTryAgain);
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tryAgain.getVisibility() == View.VISIBLE;
            }
        });
        return tryAgain;
    }

    @Test
    public void failedHotspotCheckShowsTryAgainWhichGoesOnOnceTheServerIsBack() throws Exception {
        startedOnHotspot();
        // Stopped after the first start, so the cached hotspot check is the one that fails.
        server.stop();

        final SplashActivity splash = launch().get();
        View tryAgain = tryAgainShown(splash);
        // Loader hidden and the splash still open: it waits for the user instead of finishing.
        assertEquals(View.GONE, splash.findViewById(R.id.loader).getVisibility());
        assertFalse(splash.isFinishing());

        server.start();
        tryAgain.performClick();
        assertEquals(LoginActivity.class.getName(), Phone.next(splash).getComponent().getClassName());
    }

    @Test
    public void startThatFailedOnMobileDataGoesOnWhenOpenedAgainOnTheHotspot() throws Exception {
        server.stop();
        Phone.noWifi(true);
        SplashActivity first = launch().get();
        click(ShadowDialog.getLatestDialog(), com.rey.material.app.Dialog.ACTION_POSITIVE);
        tryAgainShown(first);
        // Restarted before the second launch, which opens on the hotspot instead of mobile data.
        server.start();

        Phone.joinWifi("CLUBE WIFI Padaria");
        assertEquals(LoginActivity.class.getName(), Phone.next(launch().get()).getComponent().getClassName());
    }

    @Test
    public void splashLeftWhileJoiningTheNotifiedHotspotChecksNothingLater() throws Exception {
        Phone.joinWifi("CLUBE WIFI Padaria");
        // networkSSID is the extra that makes the splash join the given network, as a hotspot
        // notification's tap does.
        Intent notified = new Intent(Phone.context(), SplashActivity.class).putExtra("networkSSID", "CLUBE WIFI Padaria");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, notified).setup();
        splash.get().onBackPressed();
        // The splash is taken through pause, stop and destroy after back is pressed.
        splash.pause().stop().destroy();

        // Seven seconds of looper time plus half a second of real polling cover any check
        // scheduled while joining; none may reach a backend endpoint after the splash is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Phone.idleFor(500);
        assertEquals(0, backendRequests(server));
    }
}
