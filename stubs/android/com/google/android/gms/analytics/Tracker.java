/*
 * Stand-in for Google Analytics' Tracker (Play services, not served here): it takes the fields and
 * hits it is given, and nothing leaves the phone.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker(String trackingId) {
    }

    public void set(String key, String value) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
