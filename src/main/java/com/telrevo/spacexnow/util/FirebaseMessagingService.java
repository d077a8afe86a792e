/*
 * Handles each incoming push message. It reads the title, service, channel, message and url from
 * the data payload, then backdates two cache timestamps in shared preferences. Next it posts a
 * NotificationEvent on the default EventBus and shows a system notification. When service is
 * "Mission", tapping the notification opens MainActivity with the message as an extra; any other
 * service opens the url in whatever app handles ACTION_VIEW. Sound and vibration follow two stored
 * preference switches.
 */
package com.telrevo.spacexnow.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telrevo.spacexnow.MainActivity;
import com.telrevo.spacexnow.R;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The same preferences file supplies the cache keys written below and the sound and
        // vibrate switches read at the end.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "MyPreferences", MODE_PRIVATE);

        // All fields come from the data map only; a key absent from the payload yields null.
        String title = remoteMessage.getData().get("title");
        String service = remoteMessage.getData().get("service");
        String channelID = remoteMessage.getData().get("channel_id");
        String channelName = remoteMessage.getData().get("channel_name");
        String message = remoteMessage.getData().get("message");
        String url = remoteMessage.getData().get("url");

        // Hashing the current millisecond gives each message its own id, used both as the
        // notification id and as the PendingIntent request code. This stops a new message from
        // replacing an earlier notification or its tap target. Two messages in the same
        // millisecond would share an id.
        int id = ("SpaceXNow" + System.currentTimeMillis()).hashCode();

        PendingIntent contentIntent;

        long currentTime = System.currentTimeMillis() / 1000;
        // 3660 seconds is one hour and one minute. For example, with now at 1,000,000 both keys
        // are set to 996,340.
        long delay = 3660;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("upcomingCache", (currentTime - delay));
        editor.putLong("notificationsCache", (currentTime - delay));
        // apply writes the changes to disk asynchronously, so this call does not block.
        editor.apply();

        NotificationEvent event = new NotificationEvent(id, title, service, message, url);
        // Delivered only to subscribers registered with EventBus at this moment.
        EventBus.getDefault().post(event);

        // The comparison ignores case, so "mission" also takes this branch.
        if (service.equalsIgnoreCase("Mission")) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // If MainActivity is already in the task, any activities above it are cleared.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("notification", message);
            // The distinct request code keeps this PendingIntent, with its own message extra, from
            // matching one created for an earlier message.
            contentIntent = PendingIntent.getActivity(this, id, notificationIntent, 0);
        } else {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(url));
            contentIntent = PendingIntent.getActivity(this, id, notificationIntent, 0);
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later, a notification must name an existing channel. Creating a channel
        // whose id is already registered is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID);
        // Public visibility shows the full content on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        // Tapping the notification also dismisses it.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.mipmap.notification);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher));
        // The big text style lets a long message expand instead of being cut to one line.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        notificationBuilder.setContentIntent(contentIntent);

        // Both switches default to true. With both on, DEFAULT_ALL is set, which also includes the
        // default lights. With only one on, just that default is set; with neither on, no defaults
        // are set.
        if (prefs.getBoolean("soundSetting", true) && prefs.getBoolean("vibrateSetting", true)) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        } else if (prefs.getBoolean("soundSetting", true)) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (prefs.getBoolean("vibrateSetting", true)) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // Posting with an id already shown would replace that notification; the time-based id
        // normally keeps each one separate.
        notificationManager.notify(id, notificationBuilder.build());
    }
}
