// Stands in for Firebase's FirebaseMessagingService: a Service that handles each intent it is started
// with off the main thread, turning a message intent's extras into a RemoteMessage for onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private static final String ACTION_DISMISS = "com.google.firebase.messaging.NOTIFICATION_DISMISS";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            handleIntent(intent);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void handleIntent(Intent intent) {
        if (ACTION_DISMISS.equals(intent.getAction())) {
            return;
        }
        // Every intent but a dismiss reaches onMessageReceived here; Firebase sends
        // deleted-message and send events to other callbacks.
        Bundle extras = intent.getExtras();
        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
