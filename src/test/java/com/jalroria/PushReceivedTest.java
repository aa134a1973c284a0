/*
 * Robolectric tests of the push path. Each test delivers a push to the messaging service as an
 * intent, waits for the service to stop itself and reads the notifications posted; some tests then
 * tap one to see which screen the app goes to. A DVR named Shop is stored before every test so
 * that a push can name a registered DVR.
 */
package com.jalroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.Properties;
import com.jalroria.hellocctvp1.DVRVueMain;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.ResultNotification;
import com.jalroria.hellocctvp1.Screens;
import com.jalroria.hellocctvp1.Splash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** A received push: which pushes post a notification, and where tapping one leads. */
@RunWith(RobolectricTestRunner.class)
public class PushReceivedTest {
    private Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the manager's static instance makes getInstance open a fresh one against this
        // test's application; the event message count is reset as well.
        ReflectionHelpers.setStaticField(EncryptionDBManager.class, "instance", null);
        Properties.noti_eventmsgcnt = 0;
        EncryptionDBManager.getInstance(app).addDvrInfo(app.getString(R.string.legacy), "Shop", "127.0.0.1", "9000",
                "admin", "1234", "1", "", "1", "", "0", "127.0.0.1");
    }

    /** Starts the messaging service with a push, as the platform does; the notifications posted once it is done. */
    private List<Notification> deliver(String... pairs) throws InterruptedException {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments come as key, value pairs, so an odd count fails on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Polls every 20 ms for up to 250 rounds, about five seconds, until the service has
        // stopped itself; if it never stops, the wait simply ends.
        for (int i = 0; i < 250 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns every notification posted in this test so far, so a second call in the same test
        // also returns those from the first call.
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps the notification: the activity it opens, and the one that activity goes on to. */
    private String tap(Notification notification) throws Exception {
        // Sending the content intent starts the activity it names. That activity must be
        // ResultNotification and must already be finishing, having started the next screen.
        notification.contentIntent.send();
        Activity opened = Screens.open(shadowOf(app).getNextStartedActivity());
        assertTrue(opened instanceof ResultNotification);
        assertTrue(opened.isFinishing());
        return shadowOf(opened).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void dataPushPostsANotificationThatStartsTheApp() throws Exception {
        List<Notification> posted = deliver("Host", "Shop", "Event", "Motion CH1");
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        System.out.println("[notification] " + n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TITLE) + " "
                + n.extras.get(Notification.EXTRA_TEXT));
        // The title comes from the Host extra, and the text is the Event extra in brackets, so
        // "Motion CH1" becomes "[Motion CH1]".
        assertEquals("channel-01", n.getChannelId());
        assertEquals("Shop", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("[Motion CH1]", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With no running task of the app, the tap leads to the splash screen.
        assertEquals(Splash.class.getName(), tap(n));
    }

    @Test
    public void notificationPushNotifiesOnlyWhenItsBodyNamesARegisteredDvr() throws Exception {
        // Warehouse is not stored, so that push posts nothing; the second push names Shop and
        // posts one notification, with Shop as its text.
        assertEquals(0, deliver("gcm.notification.title", "Alarm", "gcm.notification.body", "Warehouse").size());
        List<Notification> posted = deliver("gcm.notification.title", "Alarm", "gcm.notification.body", "Shop");
        assertEquals(1, posted.size());
        assertEquals("Shop", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushWithoutExtrasIsHandledOnce() throws Exception {
        // Even with no extras, exactly one notification results.
        assertEquals(1, deliver().size());
    }

    @Test
    public void tapWhileTheAppRunsBringsItToTheMainScreen() throws Exception {
        // A fake running task whose base activity is the main screen makes the app look already
        // open.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, DVRVueMain.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
        List<Notification> posted = deliver("Host", "Shop", "Event", "Sensor CH2");
        assertEquals(DVRVueMain.class.getName(), tap(posted.get(0)));
    }
}
