/*
 * Lists the cached publishers in a ListView, each tagged with its distance from the device when a
 * location fix is available. onCreate reads one last-known location and then parses the JSON
 * string cached under "publishers". It adds "distance" and "metrical" to each publisher object,
 * sorts the list by distance and hands the mutated objects to HotspotAdapter. getProviderName
 * picks the location provider before any distance is computed. The map menu action swaps this
 * screen for the map screen.
 */
package br.com.ixnorex.mobile;

import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import br.com.ixnorex.mobile.domain.DefaultActivity;
import br.com.ixnorex.mobile.domain.HotspotAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotspotListActivity extends DefaultActivity {

    private ListView list;
    private HotspotAdapter adapter;
    private LocationManager mLocationManager;
    private Location myCurrentLocation;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_list);

        // Kept as a field, but only onCreate uses it for one last-known lookup; no updates are
        // requested.
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Last known fix from the provider chosen below; null when no provider is enabled or no fix
        // exists, and it is read once here, not updated later.
        String provider = getProviderName();
        myCurrentLocation = provider == null ? null : mLocationManager.getLastKnownLocation(provider);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setIcon(R.mipmap.logo_white);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        list = (ListView) findViewById(R.id.listHotspots);
        try {
            // Any JSONException here, from the cache string or from a single publisher, skips the
            // rest of the block, so no adapter is set and the list stays empty.
            JSONArray publishers = new JSONArray(cache.get("publishers"));
            final ArrayList<JSONObject> listPublishers = new ArrayList<>();

            // Each publisher object is mutated in place with "distance" and "metrical" before it
            // goes to the adapter; without a location it gets neither, and the list keeps the
            // cache's order.
            for (int i = 0; i < publishers.length(); i++) {
                JSONObject publisher = publishers.getJSONObject(i);

                // The provider string is only a label; the Location serves as a lat/lng holder for
                // distanceTo.
                Location loc = new Location("Publisher");
                // Every publisher needs an "address" object with numeric "lat" and "lng"; one
                // missing key fails the whole list.
                loc.setLatitude(publisher.getJSONObject("address").getDouble("lat"));
                loc.setLongitude(publisher.getJSONObject("address").getDouble("lng"));

                if (myCurrentLocation != null) {
                    // distanceTo returns meters.
                    float dist = myCurrentLocation.distanceTo(loc);
                    String metrical = "m";
                    // Only the unit label changes; the stored value stays in meters, so 1500 m is
                    // stored as 1500.0 with "km".
                    if (dist >= 1000) {
                        metrical = "km";
                    }

                    publisher.put("distance", dist);
                    publisher.put("metrical", metrical);
                }

                listPublishers.add(publisher);
            }

            // Ordering by distance
            Collections.sort(listPublishers, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject p1, JSONObject p2) {
                    // If either object lacks "distance", which happens whenever there is no fix,
                    // get throws, the exception is caught and the pair compares as equal.
                    int compare = 0;
                    try {
                        // put() widened the float to a double, so get() returns a Double; the
                        // cast to double relies on that boxed type.
                        Double arg1 = (double) p1.get("distance");
                        Double arg2 = (double) p2.get("distance");
                        compare = arg1.compareTo(arg2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return compare;
                }
            });
            adapter = new HotspotAdapter(this, listPublishers);
            list.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for an enabled provider that is low power, coarse and free. getBestProvider with true
     * only considers enabled providers and returns null when none is enabled, which onCreate
     * handles.
     */
    public String getProviderName() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        return locationManager.getBestProvider(criteria, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing after the map screen starts means Back from the map does not return to this
        // list.
        if (item.getItemId() == R.id.action_map) {
            Intent it = new Intent(this, GoogleMapsWebViewActivity.class);
            startActivity(it);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
