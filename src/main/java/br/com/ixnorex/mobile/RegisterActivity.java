/*
 * Hosts RegisterActivityFragment. On creation it records a screen view with the tracker inherited
 * from DefaultActivity and passes the "params" JSON extra to the fragment's form. When the
 * fragment reports a finished registration through onRegisterInteraction, it opens MainActivity,
 * forwarding the notification action and adId, and then finishes itself.
 */
package br.com.ixnorex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import br.com.ixnorex.mobile.domain.DefaultActivity;
import br.com.ixnorex.mobile.domain.ManageCache;
import br.com.ixnorex.mobile.domain.Publisher;

import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends DefaultActivity implements RegisterActivityFragment.OnRegisterInteractionListener {

    private Publisher currentPublisher;
    private ImageView logoView;
    private ManageCache cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        tracker.setScreenName(getString(R.string.regiter_screen));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        cache = ManageCache.getInstance(this);
        Intent it = getIntent();

        JSONObject params;
        RegisterActivityFragment registerFrag;

        try {
            // LoginActivity always passes "params"; a malformed one is only logged, and the form is
            // left unfilled.
            params = new JSONObject(it.getStringExtra("params"));
            // Looked up by id in the layout just set. When the fragment is absent, the params are
            // not applied.
            registerFrag = (RegisterActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_register);
            if(registerFrag != null) {
                registerFrag.updateRegisterForm(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegisterInteraction() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity, and finish() closes
        // this screen either way.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent it = getIntent();
        if(it.getAction() != null){
            // Forwarded so MainFragment can recognise CLUBEWIFI_NOTIFY and show the ad named by
            // adId.
            intent.setAction(it.getAction());
            if(it.hasExtra("adId"))
                intent.putExtra("adId", it.getStringExtra("adId"));
        }
        startActivity(intent);
        finish();
    }
}
