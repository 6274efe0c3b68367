/*
 * Passes each received broadcast intent to a new Wifi helper, built from the receiving context,
 * which scans the networks the intent reports.
 */
package br.com.ixnorex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.ixnorex.mobile.domain.Wifi;

public class WifiReceiver extends BroadcastReceiver {
    private Wifi wifi;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.wifi = new Wifi(context);
        wifi.scanNetworks(intent);
    }
}
