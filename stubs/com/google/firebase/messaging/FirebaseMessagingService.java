// Stand-in for Firebase Cloud Messaging's service, a Google cloud service that is not rebuilt here:
// only the members SmsServ uses. Nothing delivers messages or tokens to it but its callers.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
