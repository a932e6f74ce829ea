/*
 * Carries a push registration token from the token service, or from MainActivity at startup, to
 * onPushTokenReceived.
 */
package com.lorsalia.mytargafleet;

public class PushTokenReceivedEvent {
    public final String token;

    public PushTokenReceivedEvent(String token) {
        this.token = token;
    }
}
