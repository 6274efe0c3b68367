/*
 * Stand-in for Google Cloud Messaging (Play services, not served here): the token scope.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
