/*
 * Hosts the login fragment and acts on its three outcomes through OnLoginInteractionListener. It
 * sends a screen view to the tracker on creation. An unknown user's params go to registration, and
 * a timeout restarts this screen. A successful login moves to MainActivity and carries over the
 * launching action and ad id.
 */
package br.com.ixnorex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import br.com.ixnorex.mobile.domain.DefaultActivity;
import br.com.ixnorex.mobile.domain.ManageCache;
import br.com.ixnorex.mobile.domain.Publisher;

import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONObject;

public class LoginActivity extends DefaultActivity implements LoginActivityFragment.OnLoginInteractionListener {

    private ImageView logoView;
    private ManageCache cache;
    private Publisher currentPublisher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        tracker.setScreenName(getString(R.string.login_screen));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        cache = ManageCache.getInstance(this);
    }

    @Override
    public void onLoginInteraction(JSONObject params) {
        // The params are passed as a JSON string extra, so RegisterActivity has to parse them
        // back.
        Intent it = new Intent(this, RegisterActivity.class);
        it.putExtra("params", params.toString());
        startActivity(it);
        finish();
    }

    @Override
    public void onTimeout() {
        // Relaunches this activity with its own launching intent, so a forwarded action and "adId"
        // survive the retry.
        finish();
        startActivity(this.getIntent());
    }

    @Override
    public void onLoginSuccess() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK clears the activities above an existing MainActivity so it comes
        // up as the new top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Forward the action and ad id of the launching intent
        Intent it = getIntent();
        if (it.getAction() != null) {
            intent.setAction(it.getAction());
            if (it.hasExtra("adId"))
                intent.putExtra("adId", it.getStringExtra("adId"));
        }
        startActivity(intent);
        finish();
    }
}
