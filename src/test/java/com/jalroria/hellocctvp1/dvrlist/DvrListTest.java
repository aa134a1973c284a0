/*
 * Robolectric tests that drive the DVR list as a user would, from the home screen's button through
 * the soft-bar buttons, row taps and the edit and detail screens. They check both what the screens
 * show and what the database holds. Each test starts from an emptied table, and helpers seed rows,
 * press soft-bar slots, fill the form and answer dialogs. forward and back pause and resume the
 * list around a screen it started, delivering that screen's result by hand.
 */
package com.jalroria.hellocctvp1.dvrlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalroria.common.DvrInfo;
import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.Properties;
import com.jalroria.hellocctvp1.DVRVueMain;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/** The DVR list jobs from the home screen: add, a form mistake, edit, delete and the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class DvrListTest {
    /**
     * Slot numbers passed to softBar: edit, delete and add on the list, and the confirm button on
     * the edit form and in delete mode.
     */
    public static final int EDIT = 0, DELETE = 1, ADD = 2, YES = 3;
    private ActivityController<DvrList> listCtl;
    private DvrList list;

    @Before
    public void emptyList() {
        // Every stored row is deleted so that each test sees an empty list; the connect port is
        // zeroed because the detail tests wait on its value.
        for (DvrInfo d : db().getAllDvrs()) {
            db().deleteDvrInfo(d.pKey);
        }
        Properties.m_iConnectPort = 0;
    }

    public static EncryptionDBManager db() {
        return EncryptionDBManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Stores a DVR the way the add form does, with the given model and push state. */
    public static void seed(String name, int model, String port, String setNoti) {
        // The model argument is a string resource id, and its text is stored as the type, just as
        // the add form stores the model's name.
        String type = RuntimeEnvironment.getApplication().getString(model);
        db().addDvrInfo(type, name, "127.0.0.1", port, "admin", "pw", "1", "", "1", "", setNoti, "127.0.0.1");
    }

    /** Presses soft-bar button slot (0..4) and lets its 500 ms button lock pass. */
    public static void softBar(Activity activity, int slot) {
        // Slot buttons carry ids counted up from 16384, so slot 3 is 16384 + 3. The 600 ms settle
        // outlasts the 500 ms lock, so the next press is not swallowed.
        activity.findViewById(16384 + slot).performClick();
        Screens.settle(600);
    }

    public static void fill(Activity edit, String name, String address, String port) {
        ((EditText) edit.findViewById(R.id.etdvrname)).setText(name);
        ((EditText) edit.findViewById(R.id.etdvrip)).setText(address);
        ((EditText) edit.findViewById(R.id.etdvrport)).setText(port);
        ((EditText) edit.findViewById(R.id.etdvrid)).setText("admin");
    }

    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown or when the latest one is closed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.settle(100);
    }

    private void openList() {
        Activity main = Screens.open(new Intent(RuntimeEnvironment.getApplication(), DVRVueMain.class));
        main.findViewById(R.id.btndvrlist).performClick();
        // The list is built from the intent the home screen started, so it gets what a real tap
        // gives it. The controller is kept so the list can be paused, resumed and recreated.
        listCtl = Robolectric.buildActivity(DvrList.class, shadowOf(main).getNextStartedActivity()).setup();
        list = listCtl.get();
    }

    /** Opens what the list started (pausing the list), for the caller to return from with back(). */
    private <T extends Activity> T forward() {
        // Pausing first mirrors the list going to the background while the started screen is in
        // front.
        listCtl.pause();
        return Screens.follow(list);
    }

    /** Back on the list from a screen it started for a result, which gets what that screen set. */
    private void back(Activity from, Intent asked) {
        if (asked != null) {
            // Results are not passed between separately built activities here, so the started
            // screen's result code and intent are handed to the list by hand; add passes null and
            // sends nothing.
            shadowOf(list).receiveResult(asked, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        }
        listCtl.resume();
        Screens.settle(100);
    }

    private EditDvrContents editRow(int row) {
        // Edit mode comes first, so that tapping the row opens the edit form for that row.
        softBar(list, EDIT);
        tapRow(row);
        return forward();
    }

    private void tapRow(int row) {
        shadowOf((ListView) list.findViewById(R.id.CommonList)).performItemClick(row);
        Screens.settle(600);
    }

    private List<String> shown() {
        Screens.print(list);
        return Screens.texts(list);
    }

    private void add(String name, String address) {
        softBar(list, ADD);
        // The add form that opens is set to spinner position 3, the model stored as Legacy Series,
        // as addTwoDvrs checks; passing false selects it without animation.
        EditDvrContents edit = forward();
        ((Spinner) edit.findViewById(R.id.spdvrtype)).setSelection(3, false);
        fill(edit, name, address, "9000");
        ((EditText) edit.findViewById(R.id.etdvrpwd)).setText("pw");
        // One click leaves auto login checked, which is stored as "1".
        edit.findViewById(R.id.cbautologin).performClick();
        Screens.print(edit);
        softBar(edit, YES);
        assertTrue(edit.isFinishing());
        back(edit, null);
    }

    @Test
    public void addTwoDvrs() {
        openList();
        add("Shop", "127.0.0.1");
        add("Home", "127.0.0.2");
        List<String> texts = shown();
        // Indexes 2 to 5 skip the first two texts on the screen, and Home, added later, is
        // expected above Shop.
        assertEquals(Arrays.asList("Home", "127.0.0.2", "Shop", "127.0.0.1"), texts.subList(2, 6));
        DvrInfo shop = db().getAllDvrs().get(1);
        // These are the fields fixed by the add path: no channel setting, add/modify flag "1",
        // push "0" and the address repeated in DvrIpDp.
        assertEquals(Arrays.asList("Legacy Series", "9000", "admin", "pw", "1", "", "1", "0", "127.0.0.1"),
                Arrays.asList(shop.DvrType, shop.DvrPort, shop.DvrId, shop.DvrPwd, shop.AutoLogin, shop.SetChannel,
                        shop.isAddModify, shop.setNoti, shop.DvrIpDp));
    }

    /** A list kept by an older version of the app (database version 1 or 2) is shown and added to after the update. */
    @Test
    public void listFromAnOlderVersionIsUpgraded() {
        // Each pass builds the table by hand as version 1 (no P2P column) or version 2 (with it)
        // and tags the file with that version, so opening the file through the manager has to
        // bring it up to date.
        for (int version = 1; version <= 2; version++) {
            File file = RuntimeEnvironment.getApplication().getDatabasePath("dvrlist_encryption.db");
            SQLiteDatabase.deleteDatabase(file);
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE dvrlist_encryption(_id integer primary key autoincrement, dvr_type text, dvr_name text,"
                    + " dvr_ip text, dvr_port text, dvr_id text, dvr_password text, dvr_autologin text, dvr_setchannel text,"
                    + " dvr_addmodify text" + (version == 2 ? ", dvr_p2pcontents text)" : ")"));
            old.execSQL("INSERT INTO dvrlist_encryption(dvr_type, dvr_name, dvr_ip, dvr_port, dvr_id, dvr_password,"
                    + " dvr_autologin, dvr_setchannel, dvr_addmodify) VALUES('Legacy Series', 'Shop', '127.0.0.1', '9000',"
                    + " 'admin', 'pw', '1', '', '1')");
            old.setVersion(version);
            old.close();
            // Clearing the static instance makes the next getInstance open the hand-made file
            // instead of reusing an already open database.
            ReflectionHelpers.setStaticField(EncryptionDBManager.class, "instance", null);
            openList();
            add("Home", "127.0.0.2");
            assertEquals(Arrays.asList("Home", "127.0.0.2", "Shop", "127.0.0.1"), shown().subList(2, 6));
        }
    }

    /** Turned (the screen made again): the rows still open, and the list is on the screen once. */
    @Test
    public void turnedListStillOpensItsRows() {
        seed("Shop", R.string.legacy, "9000", "0");
        openList();
        // recreate destroys and rebuilds the activity as a rotation does, so the list reference is
        // taken again from the controller.
        listCtl.recreate();
        list = listCtl.get();
        Screens.settle(100);
        tapRow(0);
        assertTrue(forward() instanceof DvrDetail);
        // One back-stack entry shows that the list was put on the screen only once after the
        // rebuild.
        assertEquals(1, list.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void formMistakeKeepsTheFormOpen() {
        openList();
        softBar(list, ADD);
        EditDvrContents edit = forward();
        fill(edit, "Shop", "", "9000");
        softBar(edit, YES);
        System.out.println("[dialog] " + message());
        // The name is filled and the address is empty, so the form's second check is the first to
        // fail.
        assertEquals("Enter the DVR address.", message());
        assertFalse(edit.isFinishing());
        assertEquals(0, db().getAllDvrs().size());
    }

    @Test
    public void editRenamesTheRow() {
        seed("Shop", R.string.legacy, "9000", "0");
        openList();
        EditDvrContents edit = editRow(0);
        // The edit form is started for a result, and back hands this request to the list along
        // with the form's answer.
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        Screens.print(edit);
        ((EditText) edit.findViewById(R.id.etdvrname)).setText("Store");
        softBar(edit, YES);
        back(edit, asked);
        List<String> texts = shown();
        assertTrue(texts.containsAll(Arrays.asList("DVR List", "Store")));
        assertFalse(texts.contains("Shop"));
    }

    @Test
    public void backWithChangesAsksToSave() {
        seed("Shop", R.string.legacy, "9000", "0");
        openList();
        EditDvrContents edit = editRow(0);
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        ((EditText) edit.findViewById(R.id.etdvrip)).setText("127.0.0.9");
        // Back is sent as a key-down and key-up pair, as a device sends it.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.settle(100);
        assertEquals("Save the changes?", message());
        assertFalse(edit.isFinishing());
        // Answering yes saves the edited address, which the list shows once the result comes back.
        answer(DialogInterface.BUTTON_POSITIVE);
        back(edit, asked);
        assertTrue(shown().containsAll(Arrays.asList("DVR List", "127.0.0.9")));
    }

    @Test
    public void dvrWithPushSetIsNotEdited() {
        seed("Shop", R.string.legacy, "9000", "1");
        openList();
        softBar(list, EDIT);
        tapRow(0);
        System.out.println("[dialog] " + message());
        // A DVR with push set (setNoti "1") is refused for editing with this message, and no
        // screen is started.
        assertEquals(list.getString(R.string.doresetpushsetup, "Shop"), message());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(shown().contains("DVR List"));
    }

    @Test
    public void deleteCheckedRows() {
        seed("A", R.string.legacy, "9000", "0");
        seed("B", R.string.legacy, "9000", "0");
        seed("C", R.string.legacy, "9000", "0");
        openList();
        softBar(list, DELETE);
        // In delete mode a tap checks a row instead of opening it; rows 0 and 2 are expected to be
        // A and C, which leaves B.
        tapRow(0);
        tapRow(2);
        shown();
        softBar(list, YES);
        System.out.println("[dialog] " + message());
        answer(DialogInterface.BUTTON_POSITIVE);
        List<String> texts = shown();
        assertTrue(texts.contains("B"));
        assertFalse(texts.contains("A") || texts.contains("C"));
        assertEquals(1, db().getAllDvrs().size());
    }

    @Test
    public void deleteWithNothingCheckedEndsDeleteMode() {
        seed("A", R.string.legacy, "9000", "0");
        openList();
        softBar(list, DELETE);
        // Confirming with nothing checked asks nothing and leaves delete mode with every row still
        // stored.
        softBar(list, YES);
        assertNull(message());
        List<String> texts = shown();
        assertTrue(texts.containsAll(Arrays.asList("DVR List", "A")));
        assertEquals(1, db().getAllDvrs().size());
    }

    @Test
    public void detailShowsTheDvrAndProbesIt() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, so seeing that number in m_iConnectPort
        // shows that the probe used this DVR's stored port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        seed("Shop", R.string.legacy, String.valueOf(port), "0");
        openList();
        tapRow(0);
        DvrDetail detail = forward();
        // Polls up to 50 times at 100 ms, about five seconds, for the probe to set the port.
        for (int i = 0; i < 50 && Properties.m_iConnectPort != port; i++) {
            Screens.settle(100);
        }
        Screens.print(detail);
        assertTrue(Screens.texts(detail).containsAll(Arrays.asList("Legacy Series", "Shop", "127.0.0.1",
                "Main", "Sub", list.getString(R.string.dvralarmlist_title), list.getString(R.string.notisetup_title))));
        assertEquals(port, Properties.m_iConnectPort);
        // 16386 is slot 2 by softBar's numbering, and for this model that button is shown.
        assertTrue(detail.findViewById(16386).isShown());
    }

    @Test
    public void detailOffersOnlyWhatTheModelAllows() {
        seed("Shop", R.string.adndx, "9000", "0");
        openList();
        tapRow(0);
        DvrDetail detail = forward();
        Screens.print(detail);
        assertEquals(View.GONE, detail.findViewById(R.id.llalarm).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.llnotisetup).getVisibility());
        // For this model, slot 2 is not created at all, while slot 1 is shown.
        assertNull(detail.findViewById(16386));
        assertTrue(detail.findViewById(16385).isShown());
    }

    /** A DVR stored with only its P2P contents, no address or port: the failed probe sets no port. */
    @Test
    public void detailOfAP2POnlyDvr() {
        db().addDvrInfo(RuntimeEnvironment.getApplication().getString(R.string.cdeseries), "Cam", "", "", "admin", "pw", "1", "", "1", "P2P-0001", "0", "");
        // 9000 is set beforehand only so that the wait below can see the probe reset the port to
        // 0.
        Properties.m_iConnectPort = 9000;
        openList();
        tapRow(0);
        DvrDetail detail = forward();
        for (int i = 0; i < 50 && Properties.m_iConnectPort == 9000; i++) {
            Screens.settle(100);
        }
        Screens.print(detail);
        assertTrue(Screens.texts(detail).contains("Cam"));
        assertEquals(0, Properties.m_iConnectPort);
    }

    /** A stored name with one character the list refuses keeps the symbols and jamo the list allows. */
    @Test
    public void nameCleanupKeepsAllowedCharacters() {
        // The tilde is the one refused character; the space, jamo, exclamation mark and brackets
        // survive, and the cleaned name is written back to the database.
        seed("Shop~ \u3131\u314f!(1)", R.string.legacy, "9000", "0");
        openList();
        assertTrue(shown().contains("Shop \u3131\u314f!(1)"));
        assertEquals("Shop \u3131\u314f!(1)", db().getAllDvrs().get(0).DvrName);
    }
}
