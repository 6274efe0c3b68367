/*
 * Holds process-wide state for the app: whether any screen is visible, the activity last resumed,
 * and one analytics tracker per TrackerName. DefaultActivity sets the visibility flag in its
 * onResume and onPause and records itself as current on resume. getTracker creates a tracker on
 * the first request for a name and caches it in a map, so later calls for that name return the
 * same instance.
 */
package br.com.ixnorex.mobile.domain;

import android.app.Activity;
import android.app.Application;

import br.com.ixnorex.mobile.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class App extends Application {
    public static final String APP_TAG = "IxnoRex";
    private static final String PROPERTY_ID = "UA-00000000-0";
    private static boolean activityVisible; // Whether an activity of the app is currently visible
    /**
     * Only replaced on resume and never cleared on pause, so it can refer to an activity that is
     * no longer shown.
     */
    private Activity mCurrentActivity = null;

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so that two concurrent first calls cannot each create a tracker for the same
     * name. APP_TRACKER is built from the property id and GLOBAL_TRACKER from its XML file. The
     * last branch is reached only by a null trackerId.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = null;

            if (trackerId == TrackerName.APP_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            } else {
                tracker = analytics.newTracker(R.xml.analytics_global_config);
            }

            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }
}
