package com.jalroria.hellocctvp1.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalroria.RegistrationIntentService;
import com.jalroria.common.ContentListInfo;
import com.jalroria.common.DvrInfo;
import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.NotiDBManager;
import com.jalroria.common.NotificationInfo;
import com.jalroria.common.Properties;
import com.jalroria.hellocctvp1.DVRVueMain;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.Screens;
import com.jalroria.hellocctvp1.dvrlist.DvrDetail;
import com.jalroria.hellocctvp1.dvrlist.DvrList;
import com.jalroria.hellocctvp1.dvrlist.EditDvrContents;
import com.jalroria.hellocctvp1.frag.FragNotificationList;
import com.jalroria.hellocctvp1.frag.FragNotificationSetup;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The notification jobs with the stand-in DVR at 127.0.0.1: push setup, the notification list and
 * deleting from it; and the rule the setup rests on, the event mask made from the check boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * The four push check boxes in the order of their bits in the mask, so BOXES[i] is the box for
     * the i-th event type.
     */
    private static final int[] BOXES = {R.id.cboxnotisensor, R.id.cboxnotimotion, R.id.cboxnotivideoloss, R.id.cboxnotisystem};
    private Application app;

    @Before
    public void reset() {
        // The static singletons below outlive a test, so they are cleared so that getInstance
        // builds them anew against this test's application.
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(EncryptionDBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NotiDBManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "instance", null);
        // An empty id makes the setup and list screens start the token registration service, which
        // runStartedService then runs; a known id skips it.
        FragNotificationSetup.regId = "";
        FragNotificationList.regId = "";
        Properties.m_bGDAFDADeviceCheck = false;
        // openSetup waits for this port to turn non-zero, so it must start at 0.
        Properties.m_iConnectPort = 0;
        EncryptionDBManager.getInstance(app).addDvrInfo(app.getString(R.string.legacy), "Shop", "127.0.0.1", "9000",
                "admin", "1234", "0", "", "1", "", "0", "127.0.0.1");
    }

    /** Passes time until the screen's progress dialog is gone, as a user waits for it. */
    private static void waitForLoad() {
        // This is bounded to 500 turns of 20 ms, about 10 s, so a screen that never loads fails on
        // the assertions instead of hanging.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Screens.settle(20);
        }
    }

    /** Runs the service the screen started (the token registration) as the platform would; then the load. */
    private static void runStartedService(Activity from) {
        // This takes the queued service intent off the activity, so a second call needs a new
        // startService.
        Intent started = shadowOf(from).getNextStartedService();
        RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class, started)
                .create().startCommand(0, 1).get();
        // The IntentService stops itself once its work is done; the wait is capped at 250 x 20 ms.
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Screens.settle(20);
        }
        // The result of the registration is handled on the main thread first, and only then does
        // the load dialog show.
        Screens.settle(100);
        waitForLoad();
    }

    /** The user leaves the screen: it is paused, stopped and destroyed. */
    private static void leave(Activity activity) {
        // Only the Activity is at hand here, so the controller that drives its lifecycle is read
        // from its shadow.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().stop().destroy();
    }

    /** Presses a view as a user can: once it is enabled (the bars lock their buttons for a moment after a press). */
    private static void press(Activity activity, int id) {
        View view = activity.findViewById(id);
        // This waits up to 100 x 20 ms for the button to be enabled again; a click on a disabled
        // view does nothing.
        for (int i = 0; i < 100 && !view.isEnabled(); i++) {
            Screens.settle(20);
        }
        view.performClick();
    }

    private static Activity enterPassword(Activity from, String password) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.etuserpwd)).setText(password);
        prompt.findViewById(R.id.btnConnect).performClick();
        return Screens.follow(from);
    }

    /** As DvrList opens the DVR's detail screen; then its push button and the password prompt. */
    private Activity openSetup() {
        // This is the DVR added in reset.
        DvrInfo dvr = EncryptionDBManager.getInstance(app).getAllDvrs().get(0);
        Activity detail = Screens.open(new Intent(app, DvrDetail.class).putExtra("DvrInfo", dvr));
        // The push button needs the port, so this waits up to about 5 s for it.
        for (int i = 0; i < 250 && Properties.m_iConnectPort == 0; i++) {
            Screens.settle(20); // the detail screen's sysinfo probe sets the port the app connects to
        }
        detail.findViewById(R.id.btnnotisetup).performClick();
        return enterPassword(detail, "1234");
    }

    private static List<String> checked(Activity setup) {
        List<String> out = new ArrayList<>();
        for (int id : BOXES) {
            CheckBox box = setup.findViewById(id);
            if (box.isChecked()) {
                out.add(box.getText().toString());
            }
        }
        return out;
    }

    /** The list's rows: icon, channel, channel name and time. */
    private List<String> rows(Activity list) {
        ListView view = list.findViewById(R.id.CommonList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            ContentListInfo row = (ContentListInfo) view.getAdapter().getItem(i);
            // Each row reads "icon|channel|name|time", for example "event_motion_icon|CH\n2|Camera
            // 2|2026-1-2\n3:4:6".
            out.add(app.getResources().getResourceEntryName(row.getItem7()) + "|" + row.getItem1() + "|"
                    + row.getItem2() + "|" + row.getItem3());
        }
        return out;
    }

    /** The list's fragment, whose refresh the screen's activity calls. */
    private static FragNotificationList list(Activity notis) {
        return (FragNotificationList) notis.getFragmentManager().findFragmentById(R.id.llFragment);
    }

    /** Whether the list's refresh has asked the DVR and sleeps until the answer is handled. */
    private static boolean refreshWaits() {
        // The refresh runs off the main thread, so its state can only be seen from the thread
        // stacks.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String frames = Arrays.toString(stack);
            // A stack whose top frame is Thread.sleep and which holds the task's doInBackground
            // means the task is sleeping there. The "java.base/" prefix is how Java 9 and later
            // print frames of module classes.
            if (frames.startsWith("[java.base/java.lang.Thread.sleep") && frames.contains("RefreshNotiTask.doInBackground")) {
                return true;
            }
        }
        return false;
    }

    private List<String> storedTimes() {
        List<String> out = new ArrayList<>();
        for (NotificationInfo info : NotiDBManager.getInstance(app).getAllNotis()) {
            // These come in the database's order, which the assertions below show as newest first.
            out.add(info.NotiDateTime);
        }
        return out;
    }

    @Test
    public void pushSetupRegistersTheCheckedEventsWithTheDvr() {
        Activity setup = openSetup();
        runStartedService(setup);
        Screens.print(setup);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.emptyList(), checked(setup));
        // The boxes start unchecked, so each click checks its box, and the test expects the setup
        // to be saved at once.
        setup.findViewById(R.id.cboxnotimotion).performClick();
        setup.findViewById(R.id.cboxnotisystem).performClick();
        Screens.settle(500);
        leave(setup);

        // On reopening, the boxes come back from the stored setup and are not left as they were on
        // screen.
        setup = openSetup();
        waitForLoad();
        assertEquals(Arrays.asList("Motion", "System event"), checked(setup));
        leave(setup);

        DvrList list = Screens.open(new Intent(app, DvrList.class));
        press(list, 16384);
        // While the DVR has events registered, picking it shows a caution to reset the push setup
        // and opens no screen, unlike in checkBoxesMakeTheMask.
        shadowOf((ListView) list.findViewById(R.id.CommonList)).performItemClick(0);
        AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.doresetpushsetup, "Shop"), shadowOf(caution).getMessage().toString());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** Each box toggles its event's bit, System the panic bits; all boxes off frees the DVR for editing. */
    @Test
    public void checkBoxesMakeTheMask() {
        Activity setup = openSetup();
        runStartedService(setup);
        List<String> masks = new ArrayList<>();
        // Each box is toggled on in turn and then off in turn, with System going on and off in the
        // middle.
        for (int i : new int[] {0, 1, 2, 3, 3, 0, 1, 2}) {
            setup.findViewById(BOXES[i]).performClick();
            masks.add(EncryptionDBManager.getInstance(app).getAllDvrs().get(0).setNoti);
        }
        // Sensor gives 1, with Motion 3, with Video loss 7. System sets every bit, giving -1, and
        // taking it off gives back 7. Then 7-1=6, 6-2=4, and 4-4=0.
        assertEquals(Arrays.asList("1", "3", "7", "-1", "7", "6", "4", "0"), masks);
        Screens.settle(500);
        leave(setup);

        DvrList list = Screens.open(new Intent(app, DvrList.class));
        press(list, 16384);
        shadowOf((ListView) list.findViewById(R.id.CommonList)).performItemClick(0);
        // With the mask back at "0", the same pick opens the edit screen.
        assertEquals(EditDvrContents.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationListShowsTheDvrsEventsOnce() {
        Activity setup = openSetup();
        runStartedService(setup);
        for (int id : BOXES) {
            setup.findViewById(id).performClick();
        }
        Screens.settle(500);
        leave(setup);

        Activity main = Screens.open(new Intent(app, DVRVueMain.class));
        main.findViewById(R.id.btnnotidvrlist).performClick();
        Activity dvrs = Screens.follow(main);
        Screens.print(dvrs);
        shadowOf((ListView) dvrs.findViewById(R.id.CommonList)).performItemClick(0);
        Activity notis = enterPassword(dvrs, "1234");
        runStartedService(notis);
        Screens.print(notis);
        List<String> rows = rows(notis);
        assertFalse(rows.isEmpty());
        // One row per stored event: nothing is shown twice or left out.
        assertEquals(rows.size(), storedTimes().size());
        for (String row : rows) {
            // Group 2 is the channel digit, and \2 makes the camera name carry the same number.
            // (?s) lets the system row's time span its newline.
            assertTrue(row, row.matches("(?s)event_(sensor|motion|videoloss)_icon\\|CH\n(\\d)\\|Camera \\2\\|\\d+-\\d+-\\d+\n\\d+:\\d+:\\d+"
                    + "|event_emergency_icon\\|\\|System event\\|.*"));
        }
        list(notis).refreshNotiList();
        waitForLoad();
        // A refresh must not add the events again.
        assertEquals(rows, rows(notis));
        leave(notis);

        shadowOf((ListView) dvrs.findViewById(R.id.CommonList)).performItemClick(0);
        notis = enterPassword(dvrs, "1234");
        waitForLoad();
        // When the list is opened again it shows the stored events, with no duplicates.
        assertEquals(rows, rows(notis));
    }

    /** The list of the DVR's stored events, given as event type and channel, a second apart from 3:4:5 on. */
    private Activity listOf(int... typeAndChannel) {
        // Pairs (type, channel) are stored at 3:4:5, 3:4:6 and so on. The shown rows put channel+1
        // after "CH", so (2, 1) is shown as "event_motion_icon|CH\n2|Camera 2".
        for (int i = 0; i < typeAndChannel.length; i += 2) {
            NotiDBManager.getInstance(app).addNotiInfo("127.0.0.1", "9000", typeAndChannel[i], typeAndChannel[i + 1],
                    "2026-1-2\n3:4:" + (5 + i / 2));
        }
        DvrInfo dvr = EncryptionDBManager.getInstance(app).getAllDvrs().get(0);
        Activity notis = Screens.open(new Intent(app, NotificationList.class).putExtra("DvrInfo", dvr));
        runStartedService(notis);
        return notis;
    }

    /** Delete mode, the given row checked, and the deletion confirmed. */
    private static void deleteRow(Activity notis, int row) {
        press(notis, 16384);
        shadowOf((ListView) notis.findViewById(R.id.CommonList)).performItemClick(row);
        press(notis, 16387);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(100);
    }

    @Test
    public void deleteRemovesCheckedRowsFromListAndDatabase() {
        // The stored events are sensor CH1 at 3:4:5, motion CH2 at 3:4:6 and video loss CH3 at
        // 3:4:7. Newest first, row 0 is the video loss.
        Activity notis = listOf(1, 0, 2, 1, 4, 2);
        assertEquals(3, rows(notis).size());

        deleteRow(notis, 0);
        Screens.print(notis);
        assertEquals(Arrays.asList("event_motion_icon|CH\n2|Camera 2|2026-1-2\n3:4:6",
                "event_sensor_icon|CH\n1|Camera 1|2026-1-2\n3:4:5"), rows(notis));
        assertEquals(Arrays.asList("2026-1-2\n3:4:6", "2026-1-2\n3:4:5"), storedTimes());

        press(notis, 16384);
        press(notis, R.id.llselectall);
        press(notis, 16387);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(100);
        assertEquals(Collections.emptyList(), rows(notis));
        assertEquals(Collections.emptyList(), storedTimes());
    }

    /** A stored event of type 0 shows no row; checking the row after it deletes that row's event. */
    @Test
    public void deleteWithAStoredType0EventRemovesTheCheckedRow() {
        // The type-0 event at 3:4:6 gets no row, so row 0 is video loss at 3:4:7 and row 1 is
        // sensor at 3:4:5.
        Activity notis = listOf(1, 0, 0, 0, 4, 2);
        assertEquals(2, rows(notis).size());

        deleteRow(notis, 1);
        assertEquals(Arrays.asList("event_videoloss_icon|CH\n3|Camera 3|2026-1-2\n3:4:7"), rows(notis));
        // The row index is the shown row, so the sensor event goes and the type-0 event stays in
        // the database.
        assertEquals(Arrays.asList("2026-1-2\n3:4:7", "2026-1-2\n3:4:6"), storedTimes());
    }

    /** A DVR stored with only its P2P contents, no address or port: the failed sysinfo fetch sets no port. */
    @Test
    public void listOfAP2POnlyDvr() {
        EncryptionDBManager db = EncryptionDBManager.getInstance(app);
        db.addDvrInfo(app.getString(R.string.cdeseries), "Cam", "", "", "admin", "pw", "1", "", "1", "P2P-0001", "0", "");
        // The port is set to a non-zero value first, so the wait below can tell when the screen
        // sets it again.
        Properties.m_iConnectPort = 9000;
        Activity notis = Screens.open(new Intent(app, NotificationList.class).putExtra("DvrInfo", db.getAllDvrs().get(0)));
        for (int i = 0; i < 250 && Properties.m_iConnectPort == 9000; i++) {
            Screens.settle(20);
        }
        Screens.print(notis);
        assertEquals(0, Properties.m_iConnectPort);
    }

    /** The user leaves the list before the token comes, and again while a refresh is ending. */
    @Test
    public void leavingTheListMidwayEndsItsWork() throws Exception {
        DvrInfo dvr = EncryptionDBManager.getInstance(app).getAllDvrs().get(0);
        Activity notis = Screens.open(new Intent(app, NotificationList.class).putExtra("DvrInfo", dvr));
        leave(notis);
        // The service is run after the destroy, and the test passes if handling the token on a
        // destroyed list throws nothing.
        runStartedService(notis); // the token comes after the list is gone

        notis = Screens.open(new Intent(app, NotificationList.class).putExtra("DvrInfo", dvr));
        runStartedService(notis);
        list(notis).refreshNotiList();
        // This waits up to about 5 s of real time until the refresh task is sleeping on the DVR's
        // answer.
        for (int i = 0; i < 250 && !refreshWaits(); i++) {
            Thread.sleep(20); // the main thread does not run meanwhile, so the DVR's answer waits for it
        }
        leave(notis);
        // What the task does after the screen is gone runs here.
        Screens.settle(200);
    }

    /** The DVR's web page names its protocol port; the list, with the token known from before, connects there. */
    @Test
    public void listConnectsAtThePortTheDvrsSysinfoNames() throws Exception {
        NotiDBManager.getInstance(app).addNotiInfo("127.0.0.1", "9000", 2, 1, "2026-1-2\n3:4:6");
        CountDownLatch shown = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/sysinfo.xml", exchange -> {
            byte[] xml = "<sysinfo><systemmodel name=\"FD08X\"/><specificprotocol port=\"9000\"/></sysinfo>"
                    .getBytes(StandardCharsets.UTF_8);
            try {
                // If the page answered before the screen was up, the test could not see the screen
                // wait for it.
                shown.await(2, TimeUnit.SECONDS); // the page answers once the screen is up, within the app's 5 s
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
            exchange.close();
        });
        web.start();
        try {
            DvrInfo dvr = EncryptionDBManager.getInstance(app).getAllDvrs().get(0);
            // The DVR's web port is pointed at this server, while the sysinfo names 9000 as the
            // port to connect to.
            dvr.DvrPort = String.valueOf(web.getAddress().getPort());
            // With a token set here, no registration service starts, so the list loads straight
            // after the sysinfo fetch.
            FragNotificationList.regId = FirebaseInstanceId.getInstance().getToken();
            Activity notis = Screens.open(new Intent(app, NotificationList.class).putExtra("DvrInfo", dvr));
            Screens.settle(300);
            shown.countDown();
            waitForLoad();
            assertEquals(Arrays.asList("event_motion_icon|CH\n2|Camera 2|2026-1-2\n3:4:6"), rows(notis));
        } finally {
            // This releases a handler still waiting if an assertion above failed, so stop(0) is
            // not held up by it.
            shown.countDown();
            web.stop(0);
        }
    }
}
