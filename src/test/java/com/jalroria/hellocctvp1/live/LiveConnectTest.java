/*
 * Tests two connection branches that start from a DVR's detail screen. With auto-login "0",
 * clicking view 0x4000 first shows a password prompt; Cancel starts nothing, and Connect sends the
 * typed password on to LivePlayerFour. With auto-login "1" and port 0, LivePlayerFour shows the
 * connect-open failure alert, and the screen finishes once that alert is acknowledged.
 */
package com.jalroria.hellocctvp1.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalroria.common.DvrInfo;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.Screens;
import com.jalroria.hellocctvp1.dvrlist.DvrDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The branches the live jobs rest on: the password prompt, and a DVR the stand-in does not answer. */
@RunWith(RobolectricTestRunner.class)
public class LiveConnectTest {
    @After
    public void tearDown() {
        // Each test ends by disconnecting the shared MDSILib instance, so the static connected
        // status does not carry over into the next test.
        LiveJobsTest.hangUp();
    }

    @Test
    public void passwordPromptComesFirstWithoutAutoLogin() throws Exception {
        // An auto-login value of "0" is what makes the password prompt appear before any live
        // screen starts.
        DvrDetail detail = LiveJobsTest.detail("39011", "0");
        detail.findViewById(0x4000).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btnCancel).performClick();
        assertFalse(prompt.isShowing());
        // getNextStartedActivity removes the intent it returns, so null here means that Cancel
        // started no activity.
        assertNull(shadowOf(detail).getNextStartedActivity());

        detail.findViewById(0x4000).performClick();
        prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.etuserpwd)).setText("4321");
        prompt.findViewById(R.id.btnConnect).performClick();
        // peek leaves the intent queued, so LiveJobsTest.next below can still take it and start
        // LivePlayerFour.
        DvrInfo sent = (DvrInfo) shadowOf(detail).peekNextStartedActivity().getSerializableExtra("DvrInfo");
        assertEquals("4321", sent.DvrPwd);
        LivePlayerFour four = LiveJobsTest.<LivePlayerFour>next(detail).get();
        // This waits up to ten seconds until the channel titles, up to "Camera 4", are shown.
        LiveJobsTest.until(() -> Screens.texts(four).contains("Camera 4"));
        Screens.print(four);
        assertTrue(Screens.texts(four).containsAll(Arrays.asList("Camera 1", "Camera 4")));
    }

    @Test
    public void dvrNotAnsweringShowsFailureAndCloses() throws Exception {
        // Auto-login "1" skips the prompt, so the click leads straight to LivePlayerFour.
        DvrDetail detail = LiveJobsTest.detail("0", "1"); // nothing answers at port 0
        detail.findViewById(0x4000).performClick();
        LivePlayerFour four = LiveJobsTest.<LivePlayerFour>next(detail).get();
        LiveJobsTest.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(four.getString(R.string.progress_connectopenfail), shadowOf(failure).getMessage().toString());
        // The static connection flag stays false after the failed connect.
        assertFalse(MDSILib.status_Site_ConnectedMDSI);
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short settle lets the alert's button handler finish the activity before the check.
        Screens.settle(100);
        assertTrue(four.isFinishing());
    }
}
