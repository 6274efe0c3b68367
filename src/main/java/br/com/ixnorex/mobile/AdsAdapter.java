/*
 * Feeds a ViewPager one AdFragment per entry of a JSON array of ads. setAds must be called before
 * the pager asks for a count or an item, since both read the array.
 */
package br.com.ixnorex.mobile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsAdapter extends FragmentPagerAdapter {

    private JSONArray ads;

    public AdsAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setAds(JSONArray ads) {
        this.ads = ads;
    }

    @Override
    public Fragment getItem(int position) {
        // An entry that cannot be read as an object falls back to this empty object.
        JSONObject media = new JSONObject();
        try {
            media = ads.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AdFragment.newInstance(media);
    }

    @Override
    public int getCount() {
        // The page count follows the array length, so an empty array shows no pages.
        return ads.length();
    }
}
