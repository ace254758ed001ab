/*
 * Firebase messaging service: incoming messages go only to the base handler, while each new
 * registration token is stored in default shared preferences, from where MainActivity sends it as
 * fcmid on landing loads.
 */
package com.torlato.tech.android;

import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SmsServ extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    // Keep the token that FCM hands us, under the name that MainActivity.GetFcmId reads
    @Override
    public void onNewToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("registration_id", token).apply();
    }
}
