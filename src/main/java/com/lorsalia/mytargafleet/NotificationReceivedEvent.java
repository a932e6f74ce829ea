/*
 * Carries a ticket id and plate from a received push message to EventBus subscribers; either is
 * null when the message lacks that key.
 */
package com.lorsalia.mytargafleet;

public class NotificationReceivedEvent {
    public final String idTicket;
    public final String plate;

    public NotificationReceivedEvent(String idTicket, String plate) {
        this.idTicket = idTicket;
        this.plate = plate;
    }
}
