/*
 * Handles push messages and shows a notification for each one, unless it names a recipient that
 * differs from the account id stored in the notifications preferences.
 */
package com.lanbezo.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ClickrMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String,String> data = message.getData();
        String signedInAccount = getSharedPreferences("notifications", MODE_PRIVATE).getString("account_id", "");
        if (data.get("recipient") != null && !data.get("recipient").equals(signedInAccount)) return;
        NotificationDelivery.show(this, data.get("id"), data.get("title"), data.get("body"), data.get("link"), data.get("type"), data.get("avatar"));
    }
}
