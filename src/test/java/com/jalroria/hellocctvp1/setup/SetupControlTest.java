/*
 * Drives SetupControl under Robolectric in two ways: once opened from DvrDetail's soft bar and
 * tapped on its setup image, and otherwise built straight from an Intent with a DvrInfo. The
 * dialog tests hand the native library's session codes to MDSILib.networkMessage, either before
 * the main looper has run or after, and then read which alert message the screen shows. The back
 * and leaving tests check that closing the screen leaves MDSILib.getMDSIInstance() null.
 * setupScreen, dialogAfter and tap are the shared steps, and reset puts two Properties statics
 * back before each test.
 */
package com.jalroria.hellocctvp1.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jalroria.common.DvrInfo;
import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.Properties;
import com.jalroria.common.custom.Custom_ImageView;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.Screens;
import com.jalroria.hellocctvp1.dvrlist.DvrDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Remote setup from a DVR's detail screen, and how SetupControl answers a dropped session. */
@RunWith(RobolectricTestRunner.class)
public class SetupControlTest {
    // MDSILib.SessionEvent codes, as the native library passes them to networkMessage
    private static final int SETUP_DISCONNECTED = 7, SETUP_DISCONNECTED_BY_USER = 10;

    /**
     * JUnit makes a new test object for each test, so the DvrIp change in
     * unansweredAddressShowsConnectFailure reaches only that test.
     */
    private final DvrInfo dvr = new DvrInfo("1", "Legacy Series", "Shop", "127.0.0.1", "1", "admin",
            "1234", "1", "0", "0", "", "0", "127.0.0.1");

    /**
     * These are statics, so they outlive a test; resetting them here gives each test the same
     * starting values.
     */
    @Before
    public void reset() {
        Properties.m_bGDAFDADeviceCheck = false;
        Properties.m_iConnectPort = 1;
    }

    @Test
    public void setupFromDvrDetail() {
        EncryptionDBManager db = EncryptionDBManager.getInstance(RuntimeEnvironment.getApplication());
        // The detail screen gets the stored record rather than dvr itself, and get(0) below relies
        // on this being the only DVR saved.
        db.addDvrInfo(dvr.DvrType, dvr.DvrName, dvr.DvrIp, dvr.DvrPort, dvr.DvrId, dvr.DvrPwd,
                dvr.AutoLogin, dvr.SetChannel, dvr.isAddModify, dvr.p2pContents, dvr.setNoti, dvr.DvrIpDp);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DvrDetail.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("DvrInfo", db.getAllDvrs().get(0));
        Activity detail = Screens.open(intent);
        Screens.settle(1000);
        Screens.print(detail);
        detail.findViewById(0x4002).performClick(); // the soft bar's third button, Setup
        // The setup screen is the activity that the click above started from the detail screen.
        SetupControl setup = Screens.follow(detail);
        Screens.settle(1000);

        Custom_ImageView view = setup.findViewById(R.id.ivSetupView);
        // The OSD arrives as a bitmap inside the image view, so pixels are read in the DVR
        // picture's own coordinates, 480 wide, not in view pixels.
        Bitmap osd = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(480, osd.getWidth());
        assertEquals(0xFFA0A0A0, osd.getPixel(240, 58)); // first menu row, off
        tap(view, 240, 58);
        System.out.println("[screen] SetupControl " + osd.getWidth() + "x" + osd.getHeight() + " in "
                + view.getWidth() + "x" + view.getHeight() + ", first row after tap " + Integer.toHexString(osd.getPixel(240, 58)));
        // The same row reads a different colour after the tap, which shows that the touch reached
        // the DVR and a redrawn image came back.
        assertEquals(0xFF40C040, osd.getPixel(240, 58));
        tap(view, 390, 277); // exit box
        // Tapping the exit box finishes the screen straight away, with no dialog in between.
        assertTrue(setup.isFinishing());
    }

    @Test
    public void droppedBeforeOpenShowsConnectFailure() {
        assertEquals(R.string.progress_connectopenfail, dialogAfter(SETUP_DISCONNECTED, false));
    }

    @Test
    public void droppedAfterOpenShowsDisconnected() {
        assertEquals(R.string.progress_disconnectedfinish, dialogAfter(SETUP_DISCONNECTED, true));
    }

    @Test
    public void closedByUserBeforeOpenShowsConnectFailure() {
        assertEquals(R.string.progress_connectopenfail, dialogAfter(SETUP_DISCONNECTED_BY_USER, false));
    }

    @Test
    public void unansweredAddressShowsConnectFailure() {
        dvr.DvrIp = "dvr.invalid";
        // A name under .invalid never resolves, so the connect fails with no session code at all;
        // -1 tells dialogAfter to send none.
        assertEquals(R.string.progress_connectopenfail, dialogAfter(-1, false));
    }

    /** Back from open setup closes the session and deletes the library instance. */
    @Test
    public void backClosesTheSetup() {
        // visible() plus the settle lets the connect finish, so the session is open before back is
        // pressed.
        ActivityController<SetupControl> screen = setupScreen().visible();
        Screens.settle(1000);
        assertTrue(MDSILib.status_Setup_ConnectedMDSI);
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
        // The library is only checked after destroy, since finishing alone does not run the
        // screen's teardown.
        screen.pause().stop().destroy();
        assertFalse(MDSILib.status_Setup_ConnectedMDSI);
        assertNull(MDSILib.getMDSIInstance());
    }

    /**
     * Leaving while the connect has not run yet: the connecting dialog goes with the screen, and the
     * connect, run once the screen paused or once it is gone, does not crash.
     */
    @Test
    public void leavingWhileConnecting() {
        // The first pass runs the held connect while the screen is only paused, and the second
        // runs it after the screen is destroyed.
        for (boolean gone : new boolean[] {false, true}) {
            List<Runnable> waiting = new ArrayList<>();
            // AsyncTask work is collected here instead of being run, so the connect starts only at
            // waiting.forEach, after the lifecycle steps chosen for this pass.
            ShadowPausedAsyncTask.overrideExecutor(waiting::add);
            ActivityController<SetupControl> screen = setupScreen();
            // The latest dialog at this point is the one that create/resume showed for the
            // connect.
            Dialog connecting = ShadowDialog.getLatestDialog();
            assertTrue(connecting.isShowing());
            screen.pause();
            if (gone) {
                screen.stop().destroy();
            }
            waiting.forEach(Runnable::run);
            if (!gone) {
                screen.stop().destroy();
            }
            assertFalse(connecting.isShowing());
            assertNull(MDSILib.getMDSIInstance());
        }
    }

    /** SetupControl as DvrDetail starts it, created, started and resumed. */
    private ActivityController<SetupControl> setupScreen() {
        // The screen is left not visible, so dialogAfter can send a code before the first layout
        // and the looper run.
        return Robolectric.buildActivity(SetupControl.class,
                new Intent(RuntimeEnvironment.getApplication(), SetupControl.class).putExtra("DvrInfo", dvr))
                .create().start().resume();
    }

    /**
     * Opens setup as DvrDetail does; the library then sends code, before the setup image arrives
     * (the main looper has not run yet) or after it. Returns the message of the dialog shown.
     */
    private int dialogAfter(int code, boolean opened) {
        ActivityController<SetupControl> screen = setupScreen();
        // Without this settle the code arrives before any queued main-thread work, so before the
        // setup image; with it, after.
        if (opened) {
            Screens.settle(500);
        }
        if (code >= 0) {
            MDSILib.getMDSIInstance().networkMessage(code);
        }
        SetupControl setup = screen.visible().get();
        Screens.settle(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[screen] SetupControl dialog: " + shadowOf(dialog).getMessage());
        // The dialog waits for the user, so the screen must still be open when it shows.
        assertFalse(setup.isFinishing());
        // The shown message is matched against the two texts the tests expect; any other message
        // returns 0, which fails the caller's assertEquals.
        for (int id : new int[] {R.string.progress_connectopenfail, R.string.progress_disconnectedfinish}) {
            if (setup.getString(id).contentEquals(shadowOf(dialog).getMessage())) {
                return id;
            }
        }
        return 0;
    }

    /** A finger down and up on the setup image at a point of the DVR's picture. */
    private static void tap(Custom_ImageView view, float x, float y) {
        float[] at = {x, y};
        // mapPoints turns a point of the picture into view coordinates through the image's scale
        // and offset, so a tap hits the same spot whatever size the view has.
        view.getImageMatrix().mapPoints(at);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and the same time make a tap without any movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0], at[1], 0));
        Screens.settle(300);
    }
}
