/*
 * Builds one page of the ads pager as a bare ImageView for a single media object. newInstance
 * packs the media JSON into the fragment arguments as text. onCreateView parses that text back and
 * starts loading the "url" image over a placeholder. When "link" is non-empty, it also makes the
 * image open that link through an ACTION_VIEW intent.
 */
package br.com.ixnorex.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the ads pager: the image of one media item, which opens its link when it has one.
 */
public class AdFragment extends Fragment {

    public static AdFragment newInstance(JSONObject media) {
        AdFragment fragment = new AdFragment();
        Bundle args = new Bundle();
        // A Bundle cannot hold a JSONObject, so the media travels as its JSON text. Stored as
        // fragment arguments, it is still there when the system re-creates the fragment.
        args.putString("media", media.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        // This placeholder shows until Picasso's load finishes, and it stays if "url" is missing.
        imageView.setImageResource(R.drawable.gratis);

        try {
            JSONObject media = new JSONObject(getArguments().getString("media"));
            Picasso.with(getActivity()).load(media.getString("url")).into(imageView);

            // optString returns "" when "link" is absent, so a missing link and an empty one both
            // leave the image without a click listener. MainActivityTest counts exactly that.
            final String url = media.optString("link");
            if (!url.isEmpty()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
            }
        } catch (JSONException e) {
            // A malformed media object still yields a view: the placeholder, with no remote
            // picture and no link.
            e.printStackTrace();
        }
        return imageView;
    }
}
