/*
 * Draws every cached publisher as a marker on a map page held in a WebView. onCreate reads the
 * "publishers" JSON from the inherited cache and turns each entry's address lat/lng and nickname
 * into one line of JavaScript. Those lines are spliced into an inline HTML page. The Maps script
 * loads asynchronously and then calls initMap, which builds the map, adds the markers to a bounds
 * box and fits the view to that box.
 */
package br.com.ixnorex.mobile;

import android.os.Bundle;
import android.webkit.WebView;

import br.com.ixnorex.mobile.domain.DefaultActivity;

import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the cached publishers as markers on a Google map in a WebView.
 */
public class GoogleMapsWebViewActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // The page is driven entirely by script, so without JavaScript the map div would stay
        // empty.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        tracker.setScreenName(getString(R.string.map_screen));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        StringBuilder markers = new StringBuilder();
        try {
            // If an entry lacks a field, the loop stops at that entry with a JSONException. The
            // markers already appended are still placed on the map.
            JSONArray publishers = new JSONArray(cache.get("publishers"));
            for (int i = 0; i < publishers.length(); i++) {
                JSONObject publisher = publishers.getJSONObject(i);
                JSONObject address = publisher.getJSONObject("address");
                // Each appended line has the form bounds.extend(new google.maps.Marker({position:
                // {lat: -23.561, lng: -46.656}, map: map, title: "..."}).getPosition()); so every
                // marker both appears and widens the bounds. JSONObject.quote wraps the nickname
                // in double quotes with escapes, which is also a valid JavaScript string literal.
                markers.append("bounds.extend(new google.maps.Marker({position: {lat: ").append(address.getDouble("lat"))
                        .append(", lng: ").append(address.getDouble("lng"))
                        .append("}, map: map, title: ").append(JSONObject.quote(publisher.getString("nickname")))
                        .append("}).getPosition());\n");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\" />"
                + "<style>html, body, #map { height: 100%; margin: 0; }</style></head>"
                + "<body><div id=\"map\"></div><script>\n"
                + "function initMap() {\n"
                + "var map = new google.maps.Map(document.getElementById('map'));\n"
                + "var bounds = new google.maps.LatLngBounds();\n"
                + markers
                + "map.fitBounds(bounds);\n"
                + "}\n</script>"
                + "<script async src=\"https://maps.googleapis.com/maps/api/js?callback=initMap\"></script>"
                + "</body></html>";
        // Using the Maps origin as the base URL gives the inline page that origin rather than a
        // blank one when it loads the script.
        webView.loadDataWithBaseURL("https://maps.googleapis.com/", html, "text/html", "UTF-8", null);
    }
}
