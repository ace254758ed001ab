// Stand-in for Firebase Cloud Messaging's message, a Google cloud service that is not rebuilt here:
// SmsServ only passes it on.
package com.google.firebase.messaging;

/**
 * Unlike Firebase's RemoteMessage, carries no data, sender or notification.
 */
public class RemoteMessage {
}
