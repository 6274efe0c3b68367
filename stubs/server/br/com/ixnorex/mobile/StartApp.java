/*
 * The start command (mvn test -Pstart): starts the stand-in server and launches the app from its
 * launcher icon in Robolectric, on a phone joined to a hotspot's Wi-Fi of the data, and prints the
 * screen it reaches and the publisher it detected.
 */
package br.com.ixnorex.mobile;

import android.content.Intent;

import br.com.ixnorex.mobile.domain.ManageCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.freshStart();
        Phone.joinWifi("CLUBE WIFI Padaria");
        Intent next = Phone.next(SplashActivityTest.launch().get());

        JSONObject publisher = new JSONObject(ManageCache.getInstance(Phone.context()).get("currentPublisher"));
        System.out.println("Screen reached: " + next.getComponent().getShortClassName());
        System.out.println("Publisher detected: " + publisher.getInt("id") + " " + publisher.getString("nickname"));
    }
}
