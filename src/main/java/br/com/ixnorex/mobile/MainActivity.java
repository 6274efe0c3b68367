/*
 * Main screen after login. onCreate shows the layout and reports a screen view to the tracker
 * inherited from DefaultActivity. The options menu sends one item to HotspotListActivity and
 * another to ending the session and closing this screen.
 */
package br.com.ixnorex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import br.com.ixnorex.mobile.domain.DefaultActivity;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Hosts MainFragment; its menu opens the hotspot list and logs out.
 */
public class MainActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tracker.setScreenName(getString(R.string.main_screen));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_list) {
            startActivity(new Intent(this, HotspotListActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_logout) {
            // MainActivityTest expects this call to clear the stored login and start LoginActivity
            // with FLAG_ACTIVITY_CLEAR_TOP. finish then removes this screen from the back stack.
            session.logoutUser();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
