package br.com.ixnorex.mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.ixnorex.mobile.R;
import br.com.ixnorex.mobile.SplashActivity;

import com.google.android.gms.gcm.GcmListenerService;

public class PushListenerService extends GcmListenerService {

    private static final String TAG = "PushListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        String message = data.getString("message");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "AdId: " + data.getString("adId"));

        if (from.startsWith("/topics/")) {
            // Topic messages get no special handling.
        }

        sendNotification(data);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     */
    private void sendNotification(Bundle bundle) {

        String message = bundle.getString("message");
        String adId = bundle.getString("adId");

        Intent notifyIntent = new Intent(this,SplashActivity.class);

        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.setAction("CLUBEWIFI_NOTIFY");

        // Without an adId the extra is left off, and the splash screen receives only the custom
        // action.
        if(adId != null) {
            notifyIntent.putExtra("adId", adId);
        }

        // Request code 0 is used for every message; FLAG_UPDATE_CURRENT puts this message's adId
        // into the pending intent. FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pIntent = PendingIntent.getActivity(this,0,notifyIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle("Clube do WIFI")
                .setContentText(message)
                .setContentIntent(pIntent);

        Notification notification = builder.build();

        // Tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Because every message reuses id 0, this limits sound and vibration to the first post of
        // that notification.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0 means each new message replaces the previous notification instead of
        // stacking.
        notificationManager.notify(0,notification);


    }
}
