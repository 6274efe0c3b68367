/*
 * Robolectric tests of the hotspot list against the stub backend. Each test starts from a fresh
 * phone on a hotspot, optionally sets a location, builds HotspotListActivity and reads the rows
 * its adapter produces. They check nearest-first order and the distance text when a location
 * exists, and the rows when none does. They also check that the map action closes the list and
 * opens GoogleMapsWebViewActivity, whose generated page must hold one marker per publisher.
 */
package br.com.ixnorex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotspotListActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The returned stub server records request lines, which the tests poll to confirm image
        // fetches.
        server = Phone.freshStart();
        SplashActivityTest.startedOnHotspot();
    }

    /**
     * Reads the text of one TextView inside a row built by the adapter.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsThePublishersNearestFirstWithTheirDistance() throws Exception {
        // From this location the two publishers lie about half a kilometre and a few kilometres
        // away. The test expects whole metres below one kilometre ("498 m") and kilometres with
        // one decimal above it ("2.6 km").
        Phone.location(-23.5435, -46.6390);
        HotspotListActivity list = Robolectric.buildActivity(HotspotListActivity.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listHotspots);
        ListAdapter adapter = listView.getAdapter();
        assertEquals(2, adapter.getCount());

        // getView with a null convertView builds each row fresh, outside any on-screen layout.
        View first = adapter.getView(0, null, listView);
        assertEquals("Café Central", text(first, R.id.nickname));
        assertEquals("Rua Direita, 25", text(first, R.id.streetAddress));
        assertEquals("498 m", text(first, R.id.distance));
        View second = adapter.getView(1, null, listView);
        assertEquals("Padaria Pão Quente", text(second, R.id.nickname));
        assertEquals("2.6 km", text(second, R.id.distance));
        // Images load in the background, so the test polls until both row images have been
        // requested.
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests().contains("GET /img/cafe.png") && server.requests().contains("GET /img/padaria.png");
            }
        });
    }

    @Test
    public void withoutALocationTheListShowsThePublishersWithoutDistance() throws Exception {
        // Without a Phone.location call the list has no position to measure from. It then puts the
        // other publisher first and leaves the distance empty.
        HotspotListActivity list = Robolectric.buildActivity(HotspotListActivity.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listHotspots);
        assertEquals(2, listView.getAdapter().getCount());
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals("Padaria Pão Quente", text(first, R.id.nickname));
        assertEquals("", text(first, R.id.distance));
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests().contains("GET /img/padaria.png");
            }
        });
    }

    @Test
    public void mapActionClosesTheListAndMapsEachPublisher() throws Exception {
        Phone.location(-23.5435, -46.6390);
        HotspotListActivity list = Robolectric.buildActivity(HotspotListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_map);
        Intent map = shadowOf(list).getNextStartedActivity();
        assertEquals(GoogleMapsWebViewActivity.class.getName(), map.getComponent().getClassName());
        // Opening the map also finishes the list.
        assertTrue(list.isFinishing());

        GoogleMapsWebViewActivity activity = Robolectric.buildActivity(GoogleMapsWebViewActivity.class, map).setup().get();
        // The map activity's content view is the WebView itself, so it is the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("new google.maps.Marker({position: {lat: -23.561, lng: -46.656}, map: map, title: \"Padaria Pão Quente\"})"));
        assertTrue(page.contains("new google.maps.Marker({position: {lat: -23.548, lng: -46.639}, map: map, title: \"Café Central\"})"));
        // Counts occurrences: two markers split the page into three pieces, so 3 - 1 = 2, and no
        // publisher is drawn twice.
        assertEquals(2, page.split("new google.maps.Marker").length - 1);
    }
}
