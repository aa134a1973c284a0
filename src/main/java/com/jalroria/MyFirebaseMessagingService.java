/*
 * Receives Firebase Cloud Messaging deliveries. handleIntent sees each raw intent first: it wakes
 * and vibrates the device for non-dismiss intents that carry extras, and it lets the base service
 * dispatch the message on to onMessageReceived. That method takes Host and Event from the data
 * payload, or the title and body of a notification payload. It then decides whether to post a
 * local notification, partly by checking the event text against the DVR names stored by
 * EncryptionDBManager.
 */
package com.jalroria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import com.jalroria.common.DvrInfo;
import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

    /**
     * Vibrates for 500 ms and, only when the screen is off, turns it on with a full wake lock that
     * causes wakeup plus a partial lock for the CPU; both are acquired with a 2000 ms timeout, so
     * they release themselves without an explicit release call.
     */
    private void wakeScreen() {
        // Vibrate device
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(500); //milliseconds

        // Turn on device
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = false;

        // isInteractive exists from API 20; older releases only offer isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive(); // check if screen is on
        } else {
            isScreenOn = pm.isScreenOn(); // check if screen is on
        }

        if (isScreenOn == false) {
            PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MH24_SCREENLOCK");
            wl.acquire(2000); // set timeout
            PowerManager.WakeLock wl_cpu = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK");
            wl_cpu.acquire(2000);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // The base handling runs first for every intent with extras, so the branches below add
        // work on top of it; an intent without extras is handed to it once, below.
        if(intent.getExtras() != null)
            super.handleIntent(intent);

        // Any exception in this block, such as one from an intent with extras but a null action,
        // is caught and printed, so the base handling already done above is unaffected.
        try {
            // With no extras the intent is handed to the base class here.
            if(intent.getExtras() == null){
                super.handleIntent(intent);
            }else if(intent.getAction().equals("com.google.firebase.messaging.NOTIFICATION_DISMISS")){
                System.out.println("dismiss calling");
            }else {
                System.out.println("not dismiss calling");
                wakeScreen();

                RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");

                // Each extra is copied into the builder as a string and logged, key by key; an
                // extra whose value is null throws on toString and ends the loop through the catch
                // below.
                for(String key : intent.getExtras().keySet()) {
                    builder.addData(key, intent.getExtras().get(key).toString());
                    System.out.println("key = " + key + " value = " + intent.getExtras().get(key));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Raw map from the payload; a missing key gives null, so a message without Event still
        // yields the text "[null]" after the bracketing below.
        Map data = remoteMessage.getData();

        System.out.println("push receive message #1 = " + remoteMessage.getFrom());
        System.out.println("push receive message #2 = " + remoteMessage.getData());
        if(remoteMessage.getNotification() != null){
            System.out.println("push receive message #3 = " + remoteMessage.getNotification().getBody());
        }

        String data_host = (String)data.get("Host");
        String data_event = (String)data.get("Event");

        // Example: a data-only event Motion becomes "[Motion]", which is both the shown text and
        // the value compared against DVR names.
        data_event = "[" + data_event + "]";

        System.out.println("data_host = " + data_host + ", data_event = " + data_event);

        boolean shouldNotify;

        // Data-only messages are always shown; for a notification payload the title and body
        // replace host and event, and the message is shown only if the DVR check below matches.
        if(remoteMessage.getNotification() == null){ //data
            shouldNotify = true; //notification 이 없을때 즉, data 만 왔을때 이다.
        }else{ //notification
            data_host = remoteMessage.getNotification().getTitle();
            data_event = remoteMessage.getNotification().getBody();
            shouldNotify = false;
        }

        // Loaded for every message, including data-only ones that are shown whatever the match.
        ArrayList<DvrInfo> arrDvrInfo = EncryptionDBManager.getInstance(this).getAllDvrs();

        // a notification body matching a registered DVR name is shown as well
        if(arrDvrInfo.size() > 0 && data_event != null && !data_event.equals("")){
            // Example: a notification whose body is "Office" is shown when a stored DVR is named
            // exactly "Office"; the comparison is case-sensitive and stops at the first match.
            for(DvrInfo info : arrDvrInfo){
                if(info.DvrName.equals(data_event)){
                    shouldNotify = true;
                    break;
                }
            }
        }

        if(shouldNotify){
            // The current time truncated to int is the id, so messages arriving at different
            // milliseconds get separate notifications instead of replacing one another.
            int notificationId = (int) System.currentTimeMillis();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // From API 26 a notification must be posted to an existing channel, so the
            // high-importance channel with lights, vibration pattern and private lock-screen
            // visibility is registered before each post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "channel-01";
                String channelName = "Channel Name";

                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel = new NotificationChannel(
                        channelId, channelName, importance);
                channel.setDescription("channel description");
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 100, 200});
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                notificationManager.createNotificationChannel(channel);
            }

            // The title and text come from Host and Event for data messages, or from the
            // notification title and body otherwise.
            Notification notification = Utils.setNotification(this, data_host, data_event, 1207959552, Properties.noti_event_type);

            notificationManager.notify(notificationId, notification);
        }
    }
}
