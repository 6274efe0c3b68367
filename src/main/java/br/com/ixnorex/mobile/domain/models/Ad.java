package br.com.ixnorex.mobile.domain.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad of the cached "ads" list and its media items (url of the image, link of the target).
 */
public class Ad {

    private JSONArray media;

    public static Ad getFromJson(JSONObject json) throws JSONException {
        Ad ad = new Ad();
        // getJSONArray throws when "media" is missing or not an array, so every Ad built here has
        // non-null media.
        ad.media = json.getJSONArray("media");
        return ad;
    }

    public JSONArray getMedia() {
        return media;
    }
}
