/*
 * Feeds a list view from a list of JSON hotspot records. The row count is the list size, and each
 * row is built from the list_item layout and filled with the record's nickname, street address, an
 * optional distance and a thumbnail that Picasso loads asynchronously. Item and id lookups both
 * return the position itself, not the record.
 */
package br.com.ixnorex.mobile.domain;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ixnorex.mobile.R;
import br.com.ixnorex.mobile.utils.ConversionUtils;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HotspotAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<JSONObject> data;
    /**
     * Static, so each new adapter replaces the inflater shared by every instance.
     */
    private static LayoutInflater inflater = null;
    private ManageCache cache;

    public HotspotAdapter(Activity _context, ArrayList<JSONObject> _data) {

        context = _context;
        data = _data;
        cache = ManageCache.getInstance(_context);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the boxed position, not the JSONObject, so callers needing the record must index
        // data themselves.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row and does not use convertView; the null parent means the row
        // is not attached here.
        View vi = inflater.inflate(R.layout.list_item, null);

        TextView nickname = (TextView) vi.findViewById(R.id.nickname); // title
        TextView streetAddress = (TextView) vi.findViewById(R.id.streetAddress); // description
        TextView distance = (TextView) vi.findViewById(R.id.distance); // meters or km
        ImageView thumbnail_image = (ImageView) vi.findViewById(R.id.thumbnail_image); // thumb image

        // A missing key throws JSONException and jumps to the catch. Fields set before it keep
        // their text, later ones such as the thumbnail stay unset, and the row is still returned.
        try {
            JSONObject hotspot = data.get(position);
            nickname.setText(hotspot.getString("nickname"));
            streetAddress.setText(hotspot.getJSONObject("address").getString("streetAddress"));
            // The distance is in meters; a "km" one is converted with
            // ConversionUtils.metersToKilometers, and the "metrical" unit follows after a space.
            // With no known location there is no distance, and the field stays empty.
            if (hotspot.has("distance")) {
                String metrical = hotspot.getString("metrical");
                double meters = hotspot.getDouble("distance");
                // For example, with metrical "m" and a distance of 1234.6, Math.round gives 1235
                // and the text becomes "1235 m".
                String shown = metrical.equals("km") ? ConversionUtils.metersToKilometers(meters) + "" : Math.round(meters) + "";
                distance.setText(shown + " " + metrical);
            }
            // Picasso fetches the image URL in the background and sets it on the ImageView when it
            // arrives.
            Picasso.with(context)
                    .load(hotspot.getString("image"))
                    .into(thumbnail_image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vi;
    }
}
