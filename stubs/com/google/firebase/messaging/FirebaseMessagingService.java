// Stand-in for Firebase's messaging service, whose push service can't be reached here: a plain
// Service whose onMessageReceived does nothing until overridden. The system's part, calling it, is
// what the tests do.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
