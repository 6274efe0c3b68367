package br.com.ixnorex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import br.com.ixnorex.mobile.domain.ManageCache;
import br.com.ixnorex.mobile.utils.ObjectSerializer;

import backend.StubServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.freshStart();
    }

    static ActivityController<SplashActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    static Intent next(final SplashActivity splash) throws Exception {
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartOnHotspotDownloadsDetectsPublisherAndOpensLogin() throws Exception {
        Phone.joinWifi("CLUBE WIFI Padaria");

        Intent next = next(launch().get());

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        ManageCache cache = ManageCache.getInstance(Phone.context());
        assertFalse(cache.isEmpty());
        assertFalse(cache.get("updateTime").isEmpty());
        assertEquals(1, new JSONObject(cache.get("currentPublisher")).getInt("id"));
        JSONArray media = new JSONArray(cache.get("mediaToShow"));
        assertEquals(3, media.length());
        assertEquals(StubServer.BASE + "/img/ad102.png", media.getJSONObject(2).getString("url"));
        assertEquals(Arrays.asList(101, 101, 102), ObjectSerializer.deserialize(cache.get("adsId")));
        assertEquals(Arrays.asList(101, 101, 101, 102), ObjectSerializer.deserialize(cache.get("adsIdWeight")));
        assertEquals("T-guest-0001", cache.get("mikrotikUsername"));
        assertEquals(StubServer.BASE + "/login", cache.get("mikrotikLoginUrl"));
        assertNotNull(cache.get("mikrotikStatus"));
    }
}
