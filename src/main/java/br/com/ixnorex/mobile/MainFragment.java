/*
 * Shows the home screen: a publisher image and a pager of cached ads opened at a weighted random
 * ad, or one ad alone when the host activity was started with the CLUBEWIFI_NOTIFY action and an
 * adId extra. A button shows whether internet access is released, based on the answer of
 * network.checkMikrotikConnection; when access is not released, tapping the button calls
 * network.mikrotikLogin. initMain runs once from onCreateView, after the views it touches are
 * looked up, and again on every onResume. Ad data is read from the ManageCache keys
 * "currentPublisher", "mediaToShow", "adsIdWeight" and "adsId", which must already be stored.
 */
package br.com.ixnorex.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import br.com.ixnorex.mobile.domain.ManageCache;
import br.com.ixnorex.mobile.domain.NetworkConnection;
import br.com.ixnorex.mobile.domain.Wifi;
import br.com.ixnorex.mobile.utils.ObjectSerializer;
import br.com.ixnorex.mobile.utils.ValidateFields;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rey.material.widget.ProgressView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {

    AdsAdapter mAdapter;
    ViewPager mPager;
    CirclePageIndicator mIndicator;

    private ImageView placeImg;
    private ImageView imageView;
    private ProgressView loader;

    private ManageCache cache;
    private SessionManagement session;
    private Wifi wifi;
    private NetworkConnection network;
    private Button btnReleaseAccess;

    /**
     * Ad id taken from the notification intent's adId extra; 0 shows the pager instead of a single
     * ad.
     */
    private int currentAd;

    public MainFragment() {

    }

    @Override
    public void onResume(){
        super.onResume();
        // Repeats the connection check so the button matches the access state each time the screen
        // comes back to the front.
        initMain();
    }

    /**
     * Sets the button from the connection check. On a registered network the button is shown,
     * either as a label-only released state or as a login trigger. On any other network it is
     * hidden and the placeholder image is shown. Each branch sets or clears the click listener, so
     * a listener left from an earlier run cannot fire.
     */
    private void initMain (){
        network.checkMikrotikConnection(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An answer that comes after the screen has gone has nothing left to update.
                if (!isAdded()) {
                    return;
                }
                if ( wifi.isRegisteredNetwork() ){
                    btnReleaseAccess.setVisibility(View.VISIBLE);
                    if (ValidateFields.isInternetReleased(response)) {
                        // The released state has no background and no click action, so the button
                        // acts only as a label.
                        btnReleaseAccess.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        btnReleaseAccess.setText(Html.fromHtml("internet<br /><b>LIBERADA</b>"));
                        btnReleaseAccess.setOnClickListener(null);
                    }else{
                        btnReleaseAccess.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swaps the button for the loader while the login request runs.
                                btnReleaseAccess.setVisibility(View.GONE);
                                loader.setVisibility(View.VISIBLE);
                                network.mikrotikLogin(new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // Waits 2000 ms before showing the released state, after
                                        // the login response has arrived, if the screen is still
                                        // there.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isAdded()) {
                                                    return;
                                                }
                                                btnReleaseAccess.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                                btnReleaseAccess.setText(Html.fromHtml("internet<br /><b>LIBERADA</b>"));
                                                btnReleaseAccess.setOnClickListener(null);
                                                loader.setVisibility(View.GONE);
                                                btnReleaseAccess.setVisibility(View.VISIBLE);
                                            }
                                        }, 2000L);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed login brings the button back with its click
                                        // listener still set, so the user can try again.
                                        loader.setVisibility(View.GONE);
                                        btnReleaseAccess.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                    }
                }else{
                    // INVISIBLE keeps the button's space in the layout, unlike GONE.
                    btnReleaseAccess.setVisibility(View.INVISIBLE);
                    btnReleaseAccess.setOnClickListener(null);
                    // Replaces whatever image is in placeImg with the bundled gratis drawable.
                    Picasso.with(getActivity()).load(R.drawable.gratis).into(placeImg);
                }
            }
        }, new Response.ErrorListener() {
            // A failed check leaves the button as the layout defines it.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // These helpers must be set before initMain runs, because its callbacks use network and
        // wifi.
        session = SessionManagement.getInstance(getActivity());
        cache = ManageCache.getInstance(getActivity());
        wifi = new Wifi(getActivity());
        network = NetworkConnection.getInstance(getActivity());

        ArrayList<Integer> mUrlsWeight;
        ArrayList<Integer> mUrlsId;
        JSONArray mediaDisplay = null;
        int ad=0;

        placeImg = (ImageView) v.findViewById(R.id.placeImg);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        loader = (ProgressView) v.findViewById(R.id.loader);
        btnReleaseAccess = (Button) v.findViewById(R.id.btnReleaseAccess);

        // Comes after the view lookups because its callbacks write to btnReleaseAccess, loader and
        // placeImg.
        initMain();

        // Any parse or deserialization failure skips the rest of this block. In that case
        // mediaDisplay may stay null and ad stays 0 when the adapter and pager are set up below.
        try {
            JSONObject publisher = new JSONObject(cache.get("currentPublisher"));
            // A publisher id of 0 gets the bundled gratis image instead of a remote one.
            if(publisher.getInt("id") == 0){
                Picasso.with(getActivity()).load(R.drawable.gratis).into(placeImg);
            }else {
                Picasso.with(getActivity()).load(publisher.getString("image")).into(placeImg);
                publisher.getString("default_image");
            }
            mediaDisplay = new JSONArray(cache.get("mediaToShow"));
            // adsIdWeight and adsId are stored serialized with ObjectSerializer, not as JSON.
            mUrlsWeight = (ArrayList<Integer>) ObjectSerializer.deserialize(cache.get("adsIdWeight"));
            mUrlsId = (ArrayList<Integer>) ObjectSerializer.deserialize(cache.get("adsId"));
            // The weight list holds ad ids repeated by weight, so picking a uniform index favours
            // heavier ads. For example, [7, 7, 9] picks id 7 two times in three. An empty list
            // (a publisher with no ad to show) leaves ad at 0 and the pager empty.
            if (!mUrlsWeight.isEmpty()) {
                int randomNumber = new Random().nextInt(mUrlsWeight.size());
                System.out.println("RANDON: "+randomNumber);
                ad = mUrlsWeight.get(randomNumber);
                // Turns the picked ad id into a pager position, which is the id's index in adsId.
                // For example, with adsId [9, 7] and id 7 picked, the pager opens at position 1.
                // So adsId has to list ids in the order the adapter shows the pages.
                ad = mUrlsId.indexOf(ad);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        mAdapter = new AdsAdapter(getFragmentManager());
        mAdapter.setAds(mediaDisplay);

        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(ad); // Get random media index and set current view to it

        mIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        // RegisterActivity forwards its own intent's action and adId to MainActivity, so a
        // notification opened before login still reaches this check.
        Intent it = getActivity().getIntent();
        if(it.getAction() != null){
            if(it.getAction().equals("CLUBEWIFI_NOTIFY")){
                if(it.hasExtra("adId")) {
                    // adId arrives as a string. A non-numeric value makes parseInt throw, and
                    // nothing here catches it.
                    currentAd = Integer.parseInt(it.getStringExtra("adId"));
                    if (currentAd != 0) {
                        // While a single ad is shown, the pager and its indicator are hidden.
                        // imageView becomes visible only once Picasso loads the image, so a failed
                        // load shows neither.
                        mPager.setVisibility(View.GONE);
                        mIndicator.setVisibility(View.GONE);
                        JSONObject notifiedAd = cache.getAd(currentAd);
                        try {
                            // An ad that is not cached reads as one without media.
                            JSONArray media = (notifiedAd == null ? new JSONObject() : notifiedAd).getJSONArray("media");
                            // Only the first media entry is shown. An empty array throws
                            // JSONException, which brings the pager back below.
                            JSONObject objMedia = media.getJSONObject(0);
                            Picasso.with(getActivity()).load(objMedia.getString("url")).into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    imageView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError() {

                                }
                            });
                            // optString gives an empty string when "link" is absent.
                            final String url = objMedia.optString("link");
                            // An empty or missing link leaves the image without a click action.
                            if (!url.isEmpty()) {
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the link in whatever app handles ACTION_VIEW for
                                        // that URI.
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        startActivity(i);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // Without media to show, the pager comes back.
                            e.printStackTrace();
                            mPager.setVisibility(View.VISIBLE);
                            mIndicator.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // An adId of 0 keeps the pager and indicator shown.
                        mPager.setVisibility(View.VISIBLE);
                        mIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        return v;
    }
}
