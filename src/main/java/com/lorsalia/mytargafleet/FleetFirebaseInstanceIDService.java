/*
 * Passes a refreshed Firebase registration token to the default EventBus as a
 * PushTokenReceivedEvent, so a registered subscriber (MainActivity, while started) can forward it
 * to the web page.
 */
package com.lorsalia.mytargafleet;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.greenrobot.eventbus.EventBus;

public class FleetFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MTF FirebaseInstanceId";

    @Override
    public void onTokenRefresh() {
        Log.i(TAG, "onTokenRefresh");
        String token = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        Log.i(TAG, "sendRegistrationToServer");
        // If no subscriber is registered at this moment, nothing stores the token for later.
        EventBus.getDefault().post(new PushTokenReceivedEvent(token));
    }

}
