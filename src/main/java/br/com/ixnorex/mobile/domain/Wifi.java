package br.com.ixnorex.mobile.domain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;

import br.com.ixnorex.mobile.R;
import br.com.ixnorex.mobile.SplashActivity;
import br.com.ixnorex.mobile.domain.models.Space;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Classifies the device's current connectivity against registered spaces and drives notifications
 * and the captive-portal check.
 */
public class Wifi {

    /**
     * Populated by ManageCache.addSpacesToCache; null until the publishers list is first parsed.
     */
    public static List<Space> REGISTERED_SPACES;

    public static String CONNECTED = "connected";
    public static String CONNECTED_ANOTHER_WIFI = "connected_another_wifi";
    public static String NOT_CONNECTED = "not_connected";
    public static String WIFI_DISABLED = "wifi_disabled";
    public static String CONNECTED_ANOTHER_MOBILE = "connected_another_mobile";
    public static String NETWORK_FOUND = "network_found";

    private int NETWORK_NOTIFICATION_ID = 1;

    private Context _context;

    ManageCache cache;
    NetworkConnection network;

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private NetworkInfo networkInfo;
    private List<ScanResult> scanResults;

    private String action;
    private Intent _intent;

    public Wifi(Context ctx) {

        _context = ctx;
        cache = ManageCache.getInstance(_context);
        network = NetworkConnection.getInstance(_context);

        connectivityManager = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        wifiManager = (WifiManager) _context
                .getSystemService(Context.WIFI_SERVICE);

        // networkInfo starts as the Wi-Fi entry but is overwritten with the active network by
        // isMobileNetworkConnected, so later isWifi/isOnline calls read whichever was fetched
        // last.
        networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Verify if the phone's wifi is enabled
     *
     * @return <code>true</code> if enabled or <code>false</code> otherwise
     */
    public boolean checkWifiEnabled() {

        return wifiManager.isWifiEnabled();
    }

    public boolean isMobileNetworkConnected() {

        // Replaces the shared field, not only a local.
        networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isOnline() {
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isWifi() {
        // Unlike isOnline, this does not check for null.
        return networkInfo.isConnected();
    }

    /**
     * Verify if the connected network is a registered network
     *
     * @return <code>true</code> if is connected on registered network or <code>false</code> otherwise
     */
    public boolean isRegisteredNetwork() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android reports SSIDs in quotes; they are stripped before matching.
        String network = wifiInfo.getSSID().replace("\"", "");
        if (spacesContains(network) != null) {
            return true;
        } else {
            // Any SSID containing "CLUBE WIFI" also counts as registered, even without a cached
            // space.
            if (network.matches("(.*)(CLUBE WIFI)(.*)"))
                return true;
        }

        return false;
    }

    /**
     * Start checking all possible network status according to all networks states
     *
     * @return <code>List<String></code> return a list of network available status
     */
    public List<String> checkConnectivity() {
        List<String> response = new ArrayList<String>();
        // Resets networkInfo to Wi-Fi before the isWifi checks below.
        networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!checkWifiEnabled()) {
            response.add(WIFI_DISABLED);
            if (isMobileNetworkConnected())
                response.add(CONNECTED_ANOTHER_MOBILE);
        } else if (isWifi() && isRegisteredNetwork()) {
            response.add(CONNECTED);
        } else {
            // Scanned before isWifi runs again; in this branch networkInfo is still the Wi-Fi
            // entry.
            String networkName = searchRegisteredWifi();

            if (isWifi())
                response.add(CONNECTED_ANOTHER_WIFI);
            else if (isMobileNetworkConnected())
                response.add(CONNECTED_ANOTHER_MOBILE);
            else {
                response.add(NOT_CONNECTED);
            }
            // NETWORK_FOUND may be added next to any of the three states above.
            if (!networkName.isEmpty())
                response.add(NETWORK_FOUND);
        }

        return response;
    }

    /**
     * Checking if there is any space with <code>name</code> registered
     *
     * @param name The name of the space to be checked
     * @return the matching space, or <code>null</code> if none is found
     */
    public Space spacesContains(String name) {
        // Removes quotes so quoted and bare SSIDs compare equal.
        name = name.replace("\"", "");

        // Lazily rebuilds the space list from the cached publishers JSON when it was never set.
        if (REGISTERED_SPACES == null && !cache.isEmpty()) {
            try {
                cache.addSpacesToCache(new JSONArray(cache.get("publishers")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (REGISTERED_SPACES != null && REGISTERED_SPACES.size() > 0) {
            for (Space space : Wifi.REGISTERED_SPACES) {
                if (space.getName().equals(name)) {
                    return space;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Search if there is any registered network available nearby
     *
     * @return the SSID of a registered space or 'CLUBE WIFI' network found in the scan, or an empty
     * string otherwise
     */
    public String searchRegisteredWifi() {

        // Uses the last scan results held by the system; this does not start a new scan.
        scanResults = wifiManager.getScanResults();

        for (ScanResult sr : scanResults) {
            String s = sr.SSID;
            // Here the name must start with "CLUBE WIFI", stricter than the contains match in
            // isRegisteredNetwork.
            if (spacesContains(s) != null || s.matches("CLUBE WIFI(.*)")) {
                return s;
            }
        }

        return "";
    }

    public void scanNetworks() {

        // action must be set first through scanNetworks(Intent); it is dereferenced in both
        // branches.
        if (!checkConnectivity().contains(CONNECTED)) {

            String selectedNetwork = searchRegisteredWifi();

            if (!selectedNetwork.isEmpty()) {
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                    // The notification is only shown while no activity of the app is visible.
                    if (!App.isActivityVisible())
                        generateNotification(_context, selectedNetwork);

                }
            } else {
                clearNotification(_context);
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            if (!App.isActivityVisible()) {
                clearNotification(_context);

                // When already on a registered network, fetches the blocked page; a publisherId
                // meta tag there means the portal is intercepting, so the splash screen is opened.
                network.checkMikrotikConnection(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Document doc = Jsoup.parse(response);
                        String metaPublisherId = "";

                        if (doc.select("meta[name=publisherId]").first() != null)
                            metaPublisherId = doc.select("meta[name=publisherId]").first().attr("value");
                        if (!metaPublisherId.isEmpty()) {
                            Intent it = new Intent(_context, SplashActivity.class);
                            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            _context.startActivity(it);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

            }
        }
    }

    /**
     * Stores the received intent and its action, then checks the networks
     *
     * @param it the received intent
     */
    public void scanNetworks(Intent it) {
        this._intent = it;
        this.action = this._intent.getAction();
        this.scanNetworks();
    }

    /**
     * Connect to network with <code>networkSSID</code>
     *
     * @param networkSSID The network SSID to be connected
     * @return <code>true</code> connected network or <code>false</code> otherwise
     */
    public Boolean connectNetwork(String networkSSID) {
        WifiConfiguration conf = new WifiConfiguration();
        Boolean connected = false;

        // WifiConfiguration expects the SSID wrapped in double quotes.
        conf.SSID = "\"" + networkSSID + "\"";
        conf.priority = 50;
        conf.status = WifiConfiguration.Status.ENABLED;
        // KeyMgmt.NONE makes this an open-network profile; the cipher flags below do not supply a
        // key.
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        conf.allowedAuthAlgorithms.clear();
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); //If WiFi network is using WPA2-PSK - uses AES for protection
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP); //If WiFi network is using WPA-PSK - uses Temporal Key Integrity Protocol (TKIP) for protection
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);      //If WiFi network is using WEP
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);       //If WiFi network is using WPA-PSK - uses Temporal Key Integrity Protocol (TKIP) for protection
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);       //If WiFi network is using WPA2-PSK - uses AES for protection

        int netId = wifiManager.addNetwork(conf);
        wifiManager.saveConfiguration();

        // addNetwork returns -1 on failure; then the result stays false.
        if (netId != -1) {
            wifiManager.disconnect();
            // true makes the other configured networks disabled so the device joins this one.
            connected = wifiManager.enableNetwork(netId, true);
        }

        return connected;
    }

    public void clearNotification(Context ctx) {

        NotificationManager nMgr = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(NETWORK_NOTIFICATION_ID);
    }

    private void generateNotification(Context ctx, String networkSSID) {

        Intent notificationIntent = new Intent(ctx, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction("CLUBEWIFI_CONECT");
        notificationIntent.putExtra("networkSSID", networkSSID);

        // FLAG_UPDATE_CURRENT puts the new SSID into an existing matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

        builder.setContentTitle("Clube do WIFI").setContentText("Hotspot Clube do WIFI encontrado")
                .setSmallIcon(R.drawable.ic_stat_notification).setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();

        // AUTO_CANCEL removes the notification when it is tapped; ONLY_ALERT_ONCE keeps re-posts
        // with the same id silent.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;

        NotificationManager manager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        manager.notify(NETWORK_NOTIFICATION_ID, notification);
    }

    public NetworkInfo getActiveNetworkInfo() {

        return connectivityManager.getActiveNetworkInfo();
    }
}
