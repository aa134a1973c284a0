/*
 * A pass-through activity. Each time it resumes, it clears the notification event count and
 * forwards to DVRVueMain if Utils.isOnBaseClass reports the base activity running, or to Splash
 * otherwise, then finishes itself.
 */
package com.jalroria.hellocctvp1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalroria.common.NLog;
import com.jalroria.common.Properties;
import com.jalroria.common.Utils;

public class ResultNotification extends Activity{

    private static final String logTag = ResultNotification.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {

        Properties.noti_eventmsgcnt = 0;
        Intent next;

        boolean running = Utils.isOnBaseClass(ResultNotification.this, Properties.pakageName, Properties.baseClassName);

        if (running) {
            NLog.d(logTag, "ResultNotification com.hellocctv.drnetmobile is running > DVRVueMain call");
            next = new Intent(ResultNotification.this, DVRVueMain.class);
        } else {
            NLog.d(logTag, "ResultNotification com.hellocctv.drnetmobile is not running > Splash call... ");
            next = new Intent(ResultNotification.this, Splash.class);
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and drops the
        // activities above it instead of stacking a new copy.
        next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(next);
        finish();
        super.onResume();
    }
}
