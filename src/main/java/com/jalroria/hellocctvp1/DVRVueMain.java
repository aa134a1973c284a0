/*
 * Launch point for the app's two lists. It shows the home layout, and its two buttons start either
 * the DVR list or the notification DVR list, with one shared listener choosing by view id.
 */
package com.jalroria.hellocctvp1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalroria.common.NLog;
import com.jalroria.hellocctvp1.dvrlist.DvrList;
import com.jalroria.hellocctvp1.notification.NotificationDvrList;

/**
 * Home screen: opens the DVR list and the notification DVR list.
 */
public class DVRVueMain extends Activity {

    private static final String logTag = DVRVueMain.class.getSimpleName();

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener, so the view id picks the screen; an id with no
            // case does nothing.
            switch (v.getId()) {
                case R.id.btndvrlist:
                    NLog.d(logTag, "DVRVueMain > DvrList call");
                    startActivity(new Intent(DVRVueMain.this, DvrList.class));
                    break;
                case R.id.btnnotidvrlist:
                    NLog.d(logTag, "DVRVueMain > NotificationDvrList call");
                    startActivity(new Intent(DVRVueMain.this, NotificationDvrList.class));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvrvuemain);

        // The buttons are wired only after setContentView, because they exist only once the layout
        // is inflated.
        findViewById(R.id.btndvrlist).setOnClickListener(clickListener);
        findViewById(R.id.btnnotidvrlist).setOnClickListener(clickListener);
    }
}
