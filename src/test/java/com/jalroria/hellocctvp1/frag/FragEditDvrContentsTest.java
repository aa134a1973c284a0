/*
 * Tests the DVR add/edit form's checks. Before each test the database is emptied and two DVRs,
 * "Shop" and "Home", are seeded, which gives the duplicate-name check a known partner. Each test
 * fills the name, address and port with DvrListTest.fill and presses Yes on the soft bar. It then
 * reads the dialog text with DvrListTest.message and dismisses the dialog with its positive
 * button.
 */
package com.jalroria.hellocctvp1.frag;

import static com.jalroria.hellocctvp1.dvrlist.DvrListTest.db;
import static com.jalroria.hellocctvp1.dvrlist.DvrListTest.fill;
import static com.jalroria.hellocctvp1.dvrlist.DvrListTest.message;
import static com.jalroria.hellocctvp1.dvrlist.DvrListTest.seed;
import static com.jalroria.hellocctvp1.dvrlist.DvrListTest.softBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalroria.common.DvrInfo;
import com.jalroria.common.Properties;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.Screens;
import com.jalroria.hellocctvp1.dvrlist.DvrListTest;
import com.jalroria.hellocctvp1.dvrlist.EditDvrContents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The add/edit form's checks, on the form as DvrList opens it; Yes is soft-bar button 4. */
@RunWith(RobolectricTestRunner.class)
public class FragEditDvrContentsTest {
    @Before
    public void twoDvrs() {
        // Every stored DVR is removed first, so only the two seeded records exist; the final count
        // of 2 in the first test relies on this.
        for (DvrInfo d : db().getAllDvrs()) {
            db().deleteDvrInfo(d.pKey);
        }
        seed("Shop", R.string.legacy, "9000", "0");
        seed("Home", R.string.legacy, "9000", "0");
    }

    /**
     * A null dvr opens the form in add mode; otherwise it opens in edit mode with that record
     * passed as the "DvrInfo" extra.
     */
    private static Activity form(DvrInfo dvr) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDvrContents.class);
        intent.putExtra("EditType", (dvr == null ? Properties.DrvEditType.AddDrv : Properties.DrvEditType.EditDrv).type());
        return Screens.open(intent.putExtra("DvrInfo", dvr));
    }

    @Test
    public void mistakesAreShownAndNothingIsSaved() {
        // Each row holds a name, address, port and the expected message: an empty name, the
        // non-numeric port "90a", and the already seeded name "Shop".
        String[][] cases = {
                {"", "127.0.0.1", "9000", "Enter the DVR name."},
                {"Shed", "127.0.0.1", "90a", "The port must be a number."},
                {"Shop", "127.0.0.1", "9000", "A DVR with this name already exists."}};
        Activity add = form(null);
        // The same form is reused for every case, so after each rejected save it must stay open
        // with the dialog dismissed.
        for (String[] c : cases) {
            fill(add, c[0], c[1], c[2]);
            softBar(add, DvrListTest.YES);
            assertEquals(c[3], message());
            DvrListTest.answer(DialogInterface.BUTTON_POSITIVE);
            assertFalse(add.isFinishing());
        }
        // The count is still the two seeded DVRs, so none of the rejected entries was stored.
        assertEquals(2, db().getAllDvrs().size());
    }

    @Test
    public void editKeepsItsOwnNameButNotAnothers() {
        // The record at index 1 is used as Shop; the later save under "Shop" passes only if it is
        // that record.
        DvrInfo shop = db().getAllDvrs().get(1);
        Activity edit = form(shop);
        fill(edit, "Home", "127.0.0.1", "9001");
        softBar(edit, DvrListTest.YES);
        assertEquals("A DVR with this name already exists.", message());
        DvrListTest.answer(DialogInterface.BUTTON_POSITIVE);
        // Keeping the record's own name must pass the duplicate check, and the save then closes
        // the form and stores port 9001 under the same pKey.
        fill(edit, "Shop", "127.0.0.1", "9001");
        softBar(edit, DvrListTest.YES);
        assertTrue(edit.isFinishing());
        assertEquals("9001", db().getDvrInfo(shop.pKey).DvrPort);
    }
}
