/*
 * Handles incoming data messages that carry a ticket id and a plate. When MainActivity is visible,
 * the values go over EventBus. Otherwise a system notification is built, and tapping it reopens
 * MainActivity with the same values as extras, which onCreate reads and initHybrid later passes to
 * the page.
 */
package com.lorsalia.mytargafleet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class FleetFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MTF FirebaseMessaging";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived");
        String idTicket = remoteMessage.getData().get("idTicket");
        String plate = remoteMessage.getData().get("plate");

        // isInForeground is a static flag that MainActivity sets true in onStart and onResume and
        // false in onPause and onStop; the message's title and body are used only on the
        // notification branch.
        if (MainActivity.isInForeground) {
            EventBus.getDefault().post(new NotificationReceivedEvent(idTicket, plate));
        } else {
            sendNotification(idTicket, plate, remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
        }

    }

    private void sendNotification(String idTicket, String plate, String title, String body) {
        Log.i(TAG, "sendNotification");
        Random random = new Random();
        // One random int serves as both the PendingIntent request code and the notification id, so
        // separate notifications keep separate tap intents with their own extras.
        int ID = random.nextInt();

        int smallIconResId = R.drawable.status_bar_icon;

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("idTicket", idTicket);
        intent.putExtra("plate", plate);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, ID, intent, PendingIntent.FLAG_ONE_SHOT);

        // BigTextStyle shows the whole body when expanded, setDefaults(0) turns off default sound,
        // vibration and lights, and auto-cancel removes the notification on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIconResId)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setDefaults(0);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID, builder.build());
    }

}
