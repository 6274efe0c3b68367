/*
 * Robolectric tests of MainActivity on a publisher's hotspot with a logged-in user, against the
 * stub backend. They cover the ads pager and its links, and the release button that logs in at the
 * hotspot gateway. They also cover gateway failure, the already-released and off-hotspot states,
 * and gateway answers that arrive after the screen is gone. The rest cover a publisher with no ad
 * to show, pushed ads, and the menu with logout and a new login. The helpers poll the request log
 * and the button state, since the work runs in the background.
 */
package br.com.ixnorex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import br.com.ixnorex.mobile.domain.ManageCache;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;

    /** Started on the hotspot of publisher 1, logged in. */
    @Before
    public void setUp() throws Exception {
        server = Phone.freshStart();
        SplashActivityTest.startedOnHotspot();
        SplashActivityTest.loggedIn();
    }

    /**
     * Polls until the stub server has logged exactly this request line.
     */
    private void waitForRequest(final String request) throws Exception {
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests().contains(request);
            }
        });
    }

    /**
     * Checks both visibility and text, because the button can be hidden or still showing other
     * text while a check is under way.
     */
    private static void waitForText(final Button button, final String text) throws Exception {
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.getVisibility() == View.VISIBLE && button.getText().toString().contains(text);
            }
        });
    }

    @Test
    public void pagerShowsEachMediaOfThePublisherAndOpensItsLink() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Three media across publisher 1's ads, with one page for each.
        assertEquals(3, pager.getAdapter().getCount());
        // Either end page is accepted as the starting page.
        assertTrue(pager.getCurrentItem() == 0 || pager.getCurrentItem() == 2);
        // Waits for the first image fetch before moving the pager.
        waitForRequest("GET /img/padaria.png");

        // On the middle page, the pager's default off-screen limit of one keeps both neighbours
        // created. The fragments of all three pages are therefore present for the loop below.
        pager.setCurrentItem(1);
        Phone.idleFor(100);
        for (String image : new String[] {"ad101a", "ad101b", "ad102"}) {
            waitForRequest("GET /img/" + image + ".png");
        }
        int linked = 0;
        // Each AdFragment must have a click listener exactly when its media has a non-empty link.
        // Clicking it must start ACTION_VIEW on that link.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof AdFragment) {
                String link = new JSONObject(page.getArguments().getString("media")).getString("link");
                assertEquals(!link.isEmpty(), page.getView().hasOnClickListeners());
                if (!link.isEmpty()) {
                    page.getView().performClick();
                    Intent browser = shadowOf(main).getNextStartedActivity();
                    assertEquals(Intent.ACTION_VIEW, browser.getAction());
                    assertEquals(link, browser.getDataString());
                    linked++;
                }
            }
        }
        // Two of the three media carry links.
        assertEquals(2, linked);
    }

    @Test
    public void releaseButtonLogsInAtTheGatewayThenShowsReleased() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Button release = (Button) main.findViewById(R.id.btnReleaseAccess);
        // The button may become visible before its listener is attached, so the test waits for
        // both.
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return release.getVisibility() == View.VISIBLE && release.hasOnClickListeners();
            }
        });

        release.performClick();
        waitForText(release, "LIBERADA");

        // The gateway login posts the guest username, with dst set to the stub's base URL.
        assertTrue(server.requests().contains("POST /login?username=T-guest-0001&dst=" + StubServer.BASE + "/"));
        // Once released, the button no longer reacts to clicks, and the loader is hidden again.
        assertFalse(release.hasOnClickListeners());
        assertEquals(View.GONE, main.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void failedGatewayLoginBringsTheButtonBackForAnotherTry() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Button release = (Button) main.findViewById(R.id.btnReleaseAccess);
        waitForText(release, main.getString(R.string.release_access));
        // Stopping the server makes the gateway login fail.
        server.stop();

        release.performClick();
        // The loader appears as soon as the click is handled.
        assertEquals(View.VISIBLE, main.findViewById(R.id.loader).getVisibility());
        // After the failure the button offers release again and the loader is gone, so the second
        // attempt below can succeed.
        waitForText(release, main.getString(R.string.release_access));
        assertEquals(View.GONE, main.findViewById(R.id.loader).getVisibility());

        server.start();
        release.performClick();
        waitForText(release, "LIBERADA");
    }

    @Test
    public void releaseButtonShowsReleasedAtOnceOrHidesOffTheHotspots() throws Exception {
        // When the stub reports access already released, the button shows LIBERADA without any
        // click.
        server.setReleased(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button release = (Button) main.findViewById(R.id.btnReleaseAccess);
        waitForText(release, "LIBERADA");
        assertFalse(release.hasOnClickListeners());

        // On a Wi-Fi that is not a hotspot the button stays invisible and inert. The idle gives
        // background checks time to finish.
        Phone.joinWifi("Casa");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        release = (Button) main.findViewById(R.id.btnReleaseAccess);
        Phone.idleFor(500);
        assertEquals(View.INVISIBLE, release.getVisibility());
        assertFalse(release.hasOnClickListeners());
    }

    @Test
    public void gatewayAnswersThatComeAfterMainClosedAreLeftAlone() throws Exception {
        server.setReleased(true);
        ActivityController<MainActivity> controller;
        // The activity is created and destroyed while this thread holds the stub server's monitor.
        // The idle afterwards lets any pending answer reach the destroyed screen, which must not
        // crash.
        synchronized (server) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.pause().stop().destroy();
        }
        Phone.idleFor(500);

        // Second round: a release click whose gateway answer can arrive after destroy. The main
        // looper gets three seconds to deliver it.
        server.setReleased(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Button release = (Button) controller.get().findViewById(R.id.btnReleaseAccess);
        waitForText(release, controller.get().getString(R.string.release_access));
        release.performClick();
        waitForRequest("POST /login?username=T-guest-0001&dst=" + StubServer.BASE + "/");
        Phone.idleFor(300);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void hotspotOfAPublisherWithNoAdToShowOpensAnEmptyPagerAndReleases() throws Exception {
        // Replaces the "advertising" entry for publisher 1 with a single ad of weight 0, which the
        // test expects to leave the pager empty.
        ManageCache.getInstance(Phone.context()).add("advertising", new JSONArray().put(new JSONObject().put("publisherId", 1)
                .put("ads", new JSONArray().put(new JSONObject().put("adId", 101).put("weight", 0)))).toString());
        // Built from the Intent that the splash screen starts, as on a normal start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Phone.next(SplashActivityTest.launch().get())).setup().get();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());

        Button release = (Button) main.findViewById(R.id.btnReleaseAccess);
        waitForText(release, main.getString(R.string.release_access));
        release.performClick();
        // Release still works when no ad is shown.
        waitForText(release, "LIBERADA");
    }

    private MainActivity pushed(String adId) {
        // A notification-style intent with the "CLUBEWIFI_NOTIFY" action and an adId string extra.
        Intent intent = new Intent(Phone.context(), MainActivity.class).setAction("CLUBEWIFI_NOTIFY").putExtra("adId", adId);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void pushedAdShowsAloneAndOpensItsLink() throws Exception {
        // Ad 103 replaces the pager: its single image shows once loaded, the pager and indicator
        // are gone, and a click opens its link.
        MainActivity main = pushed("103");
        final View ad = main.findViewById(R.id.imageView);
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(server.requests().contains("GET /img/ad103.png"));
        assertEquals(View.GONE, main.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.indicator).getVisibility());
        ad.performClick();
        assertEquals("http://letras.example/cafe", shadowOf(main).getNextStartedActivity().getDataString());

        // adId "0" keeps the pager and hides the single image.
        main = pushed("0");
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imageView).getVisibility());

        // adId "999" also shows the pager together with its indicator.
        main = pushed("999");
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.indicator).getVisibility());
    }

    @Test
    public void menuOpensHotspotListAndLogsOutThenMainWorksAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list item starts HotspotListActivity.
        shadowOf(main).clickMenuItem(R.id.action_list);
        assertEquals(HotspotListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logout finishes the screen, clears the session and starts LoginActivity from the
        // application with FLAG_ACTIVITY_CLEAR_TOP.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertTrue(main.isFinishing());
        assertFalse(SessionManagement.getInstance(Phone.context()).isLoggedIn());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Logging in again from that intent brings back a main screen with the same three pages.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        LoginActivityTest.type(again, R.id.usernameField, "ana@example.com");
        LoginActivityTest.type(again, R.id.passwordField, "segredo1");
        again.findViewById(R.id.btnLogin).performClick();
        Intent next = Phone.next(again);
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
