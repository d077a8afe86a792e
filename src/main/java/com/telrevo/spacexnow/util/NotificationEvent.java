package com.telrevo.spacexnow.util;

/**
 * Posted on EventBus by FirebaseMessagingService for each push message. notification_id is the id
 * of the system notification, so a dialog can cancel it.
 */
public class NotificationEvent {
    public final int notification_id;
    public final String title;
    public final String service;
    public final String message;
    public final String url;

    public NotificationEvent(int notification_id, String title, String service, String message, String url) {
        this.notification_id = notification_id;
        this.title = title;
        this.service = service;
        this.message = message;
        this.url = url;
    }
}
