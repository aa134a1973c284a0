/*
 * Fetches the Firebase instance token on the IntentService worker thread and reports progress
 * through two in-app local broadcasts: REGISTRATION_GENERATING before the lookup and
 * REGISTRATION_COMPLETE after it, carrying the token under the "token" extra.
 */
package com.jalroria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationGenerating = new Intent(QuickStartPreferences.REGISTRATION_GENERATING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationGenerating);

        // getToken returns null while no token has been generated yet, and that null is still sent
        // in the completion broadcast, so receivers must check it.
        String token = FirebaseInstanceId.getInstance().getToken();

        System.out.println("MyFirebaseInstanceIDService onTokenRefresh calling. token received = " + (token != null));

        Intent registrationComplete = new Intent(QuickStartPreferences.REGISTRATION_COMPLETE);
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
