// Stand-in for Firebase's token refresh service, whose push service can't be reached here: a plain
// Service whose onTokenRefresh does nothing until overridden. The system's part, calling it, is
// what the tests do.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
