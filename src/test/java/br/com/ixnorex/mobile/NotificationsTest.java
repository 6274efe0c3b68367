/*
 * Checks the app's notifications end to end on a Robolectric phone, with scan and connectivity
 * state from Phone and the local server reset before each test. Wi-Fi scan broadcasts post or
 * clear the hotspot notification, which the tests read under id 1. Push messages go through
 * PushListenerService and are read under id 0. Each test follows a notification's content intent
 * into SplashActivity and on to the screen it opens. The last test runs push-token registration
 * and checks the token sent at login and fetched again after a refresh.
 */
package br.com.ixnorex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import br.com.ixnorex.mobile.domain.ManageCache;
import br.com.ixnorex.mobile.services.PushInstanceIDListenerService;
import br.com.ixnorex.mobile.services.PushListenerService;
import br.com.ixnorex.mobile.services.RegistrationIntentService;

import backend.StubServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Server handle returned by Phone.freshStart; tests read its request log or slow its answers
     * through it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so caches, singletons and scan results left by one test never
        // reach the next.
        server = Phone.freshStart();
    }

    private static Notification notification(int id) {
        // Robolectric's shadow NotificationManager returns null for an id with nothing posted or
        // with the notification cancelled, which the assertNull checks rely on.
        NotificationManager manager = (NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** What tapping the notification starts. */
    private static Intent tap(Notification notification) {
        // The shadow of the PendingIntent hands back the Intent it wraps, so the test can start
        // that screen itself instead of sending the PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static void broadcast(String action) {
        Phone.context().sendBroadcast(new Intent(action));
        // Without idling the main looper, receivers registered on the main thread would not have
        // run yet when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hotspotNearbyNotifiesAndTheTapJoinsIt() throws Exception {
        // The phone is on a non-hotspot network with a hotspot SSID in the scan, which is the case
        // that should raise the notification.
        Phone.joinWifi("Casa");
        Phone.nearby("Casa", "CLUBE WIFI Centro");
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        Intent tapped = tap(notification(1));
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        // Setting up the splash with the tapped intent is what makes the app add and enable the
        // network; nothing is configured before this line.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
        WifiConfiguration joined = Phone.wifiManager().getConfiguredNetworks().get(0);
        // WifiConfiguration keeps a plain SSID wrapped in double quotes, so the expected value
        // carries them.
        assertEquals("\"CLUBE WIFI Centro\"", joined.SSID);
        assertEquals(WifiConfiguration.Status.ENABLED, joined.status);
        // KeyMgmt.NONE marks an open network with no password.
        assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        Phone.joinWifi("CLUBE WIFI Centro");
        // Moves main-looper time forward six seconds so any delayed check the splash scheduled
        // after the join can run before Phone.next waits for it to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(LoginActivity.class.getName(), Phone.next(splash).getComponent().getClassName());
    }

    @Test
    public void nothingNearbyClearsAndAShowingAppGetsNoNotification() throws Exception {
        Phone.joinWifi("Casa");
        Phone.nearby("CLUBE WIFI Centro");
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // First scan includes the hotspot, so notification 1 must exist before the test shows it
        // going away.
        assertNotNull(notification(1));

        Phone.nearby("Casa");
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // A scan without the hotspot must remove the notification, not leave the old one showing.
        assertNull(notification(1));

        // setup() leaves LoginActivity resumed, so the app is on screen when the next scan with
        // the hotspot arrives, and no notification may appear.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Phone.nearby("CLUBE WIFI Centro");
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        assertNull(notification(1));
    }

    @Test
    public void joiningAHotspotWithItsPortalOpensTheStart() throws Exception {
        Phone.joinWifi("CLUBE WIFI Padaria");
        broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // The activity start can follow background work, so the test polls instead of asserting
        // straight after the broadcast.
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place; getNextStartedActivity below
                // takes it.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pushedAdNotifiesAndTheTapDownloadsItThenShowsItAlone() throws Exception {
        SplashActivityTest.startedOnHotspot();
        SplashActivityTest.loggedIn();
        ManageCache cache = ManageCache.getInstance(Phone.context());
        JSONArray ads = new JSONArray(cache.get("ads"));
        // Drops the fourth cached ad and writes the list back; the assertion after it shows ad 104
        // is then absent, so the tap has to download it.
        ads.remove(3);
        cache.add("ads", ads.toString());
        assertNull(cache.getAd(104));

        // Extras as the push listener receives them; adId travels as a string, and the test
        // expects the same string on the intent that opens MainActivity.
        Intent message = new Intent().putExtra("from", "100000000001").putExtra("message", "Sorvete em dobro!").putExtra("adId", "104");
        // startCommand(0, 1) passes flags 0 and start id 1, running the listener once with this
        // message.
        Robolectric.buildService(PushListenerService.class, message).create().startCommand(0, 1);
        Notification notification = notification(0);
        assertEquals("Sorvete em dobro!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tapped = tap(notification);
        assertEquals("CLUBEWIFI_NOTIFY", tapped.getAction());

        // From here each server answer is delayed by 1000, so the checks below pass only if the
        // splash and MainActivity wait for their replies.
        server.setDelay(1000);
        Intent next = Phone.next(Robolectric.buildActivity(SplashActivity.class, tapped).setup().get());
        assertNotNull(cache.getAd(104));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("104", next.getStringExtra("adId"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.imageView).getVisibility() == View.VISIBLE;
            }
        });
        // The image request in the log shows MainActivity loaded ad 104's picture from the server
        // rather than finding it already cached.
        assertTrue(server.requests().contains("GET /img/ad104.png"));
    }

    @Test
    public void theTapOpensWhatTheLatestMessageOrScanNamed() throws Exception {
        for (String[] message : new String[][] {{"Primeira", "201"}, {"Segunda", "202"}}) {
            Intent data = new Intent().putExtra("from", "100000000001").putExtra("message", message[0]).putExtra("adId", message[1]);
            // Both messages are posted under the same notification id, so the second replaces the
            // first.
            Robolectric.buildService(PushListenerService.class, data).create().startCommand(0, 1);
        }
        assertEquals("Segunda", notification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("202", tap(notification(0)).getStringExtra("adId"));

        Phone.joinWifi("Casa");
        Phone.nearby("CLUBE WIFI Centro");
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        Phone.nearby("CLUBE WIFI Forte");
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // After two scans, the tap of notification 1 must join the SSID from the latest scan, not
        // the first.
        Robolectric.buildActivity(SplashActivity.class, tap(notification(1))).setup();
        assertEquals("\"CLUBE WIFI Forte\"", Phone.wifiManager().getConfiguredNetworks().get(0).SSID);
    }

    /** Runs the registration service the way the phone does once it was started. */
    private static void register(Intent started) throws Exception {
        // Fails fast if the phone started some other service in place of registration.
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Phone.context());
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // registration_id in the default preferences is the sign that the service finished
                // storing a token.
                return preferences.contains("registration_id");
            }
        });
    }

    @Test
    public void pushTokenIsKeptSentAtLoginAndFetchedAgainOnRefresh() throws Exception {
        // A one-element array lets the anonymous receiver set the flag, since a captured local
        // must be effectively final.
        final boolean[] complete = {false};
        LocalBroadcastManager.getInstance(Phone.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0] = true;
            }
        }, new IntentFilter("registrationComplete"));
        // Creating LoginActivity is what starts the registration service picked up on the next
        // line.
        Robolectric.buildActivity(LoginActivity.class).setup();
        register(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Phone.context());
        String token = preferences.getString("registration_id", "");
        assertFalse(token.isEmpty());
        assertTrue(preferences.getBoolean("sentTokenToServer", false));
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return complete[0];
            }
        });

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityTest.type(activity, R.id.usernameField, "ana@example.com");
        LoginActivityTest.type(activity, R.id.passwordField, "segredo1");
        activity.findViewById(R.id.btnLogin).performClick();
        Phone.next(activity);
        // The log holds method and path, here followed by the JSON body, so the token must arrive
        // as deviceToken next to the credentials.
        assertTrue(server.requests().contains("POST /api/auth " + new JSONObject()
                .put("username", "ana@example.com").put("password", "segredo1").put("deviceToken", token)));

        // Clearing all preferences forces the refreshed registration to fetch and store the token
        // again; equality with the earlier token shows the same one came back.
        preferences.edit().clear().commit();
        // get() returns the service instance so its shadow can report the service it started.
        PushInstanceIDListenerService refresh = Robolectric.buildService(PushInstanceIDListenerService.class).create().startCommand(0, 1).get();
        register(shadowOf(refresh).getNextStartedService());
        assertEquals(token, preferences.getString("registration_id", ""));
    }
}
