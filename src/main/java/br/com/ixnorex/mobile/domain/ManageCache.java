/*
 * Wraps one SharedPreferences file as a string key-value cache, reached through a single lazily
 * created instance. Callers store raw JSON array text under keys such as "publishers",
 * "advertisers", "ads" and "advertising". The lookup methods reparse that text on every call and
 * scan it linearly. addSpacesToCache turns the publishers array into Space objects and replaces
 * the static list Wifi.REGISTERED_SPACES.
 */
package br.com.ixnorex.mobile.domain;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.ixnorex.mobile.domain.models.Space;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageCache {

    Context _context;
    int PRIVATE_MODE = 0;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    private static ManageCache instance;

    private static final String PREF_NAME = "ClubeWIFIPref";

    private ManageCache(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * The first caller's context is kept for the life of the process, and contexts passed later
     * are ignored.
     */
    public static ManageCache getInstance(Context context) {
        if(instance == null) {
            instance = new ManageCache(context);
        }
        return instance;
    }

    public void add(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored by the time add returns.
        editor.commit();
    }

    public String get(String key) {
        // A missing key reads as an empty string, which is how isEmpty detects absent data.
        return pref.getString(key, "");
    }

    public Boolean isEmpty() {
        // True when any one of the four keys is missing, so the cache counts as filled only once
        // all four are stored.
        return get("publishers").isEmpty()
                || get("advertisers").isEmpty()
                || get("ads").isEmpty()
                || get("advertising").isEmpty();
    }

    public Boolean isExpired() {
        // 'Z' is a quoted literal rather than a zone, so the time is read in the device's default
        // time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Date now = new Date();
        Date updatedTime = null;

        try {
            updatedTime = format.parse(get("updateTime"));
            // updateTime acts as an expiry moment: the cache is expired once now reaches or passes
            // it. Missing or unparseable text throws ParseException and yields false.
            if(now.compareTo(updatedTime) >= 0) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public JSONArray getAdsByPublisher(int publisherUID) {
        try {
            // Returns the ads array of the first advertising entry whose publisherId matches. It
            // returns null when nothing matches or the stored text fails to parse.
            JSONArray adv = new JSONArray(get("advertising"));
            for(int i = 0; i < adv.length(); i++) {
                JSONObject item = adv.getJSONObject(i);
                if (publisherUID == item.getInt("publisherId")) {
                    return item.getJSONArray("ads");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getAd(int adUID) {
        try {
            JSONArray ads = new JSONArray(get("ads"));
            for(int i = 0; i < ads.length(); i++) {
                JSONObject jsonObject = ads.getJSONObject(i);
                if (adUID == jsonObject.getInt("id")) {
                    return jsonObject;
                }
            }
        } catch (JSONException e) {
            // A parse failure gives the same null as an id that was not found.
            return null;
        }
        return null;
    }

    public void addSpacesToCache(JSONArray publishers) throws JSONException {
        ArrayList<Space> allSpaces = new ArrayList<Space>();
        for (int i =0; i < publishers.length(); i++) {

            JSONObject publisher = publishers.getJSONObject(i);
            JSONArray spaces = publisher.getJSONArray("spaces");
            for (int j = 0; j < spaces.length(); j++) {
                JSONObject  space = spaces.getJSONObject(j);
                // Each space needs id, type and wifi.SSID, and the publisher id is read as a
                // string. A missing key throws out of the method before the assignment below.
                Space sp = new Space(space.getInt("id"), space.getString("type"), space.getJSONObject("wifi").getString("SSID"), publisher.getString("id"));
                allSpaces.add(sp);
            }
        }
        // The list is replaced whole, and only after every publisher and space parsed.
        Wifi.REGISTERED_SPACES = allSpaces;
    }
}
