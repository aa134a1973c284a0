package com.jalroria.hellocctvp1.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalroria.common.ContentListInfo;
import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.Properties;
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
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashMap;

/**
 * The search jobs on the stand-in DVR at 127.0.0.1, reached from DvrDetail's search soft button:
 * record search by calendar, event search, and playback.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Read once when the class loads, so every test compares the screens against the same date.
     */
    static final LocalDate TODAY = LocalDate.now();

    @Before
    public void reset() {
        // Set before each test, so every screen opens with the app marked as having finished
        // normally.
        Properties.setAppNormalFinish(true);
    }

    @Test
    public void recordSearch() {
        SearchCalendar cal = calendar("Legacy Series");
        Screens.print(cal);
        // calendar has already settled for 2000 ms, so today's cell must show record data by now.
        assertTrue(cell(cal, TODAY.getDayOfMonth()).hasRecordData());

        cal.findViewById(R.id.btnViewPagerLeft).performClick();
        Screens.settle(1500);
        Screens.print(cal);
        LocalDate prev = TODAY.minusMonths(1);
        assertEquals(prev.getMonthValue(), Integer.parseInt(text(cal, R.id.txMonth)));
        // After paging back one month, either of that month's last two days must have data; for a
        // 30-day month, that is cell 29 or cell 30.
        assertTrue(cell(cal, prev.lengthOfMonth() - 1).hasRecordData() || cell(cal, prev.lengthOfMonth()).hasRecordData());

        // back to a month that starts on Sunday: a tap on the blank cell after its last day does nothing
        int back = 1;
        // Pages left until the shown month begins on a Sunday; back ends as the number of months
        // paged, which the right presses below undo so the later tap on today lands in the current
        // month.
        while (TODAY.minusMonths(back).withDayOfMonth(1).getDayOfWeek() != DayOfWeek.SUNDAY) {
            cal.findViewById(R.id.btnViewPagerLeft).performClick();
            Screens.settle(1500);
            back++;
        }
        cell(cal, 0).performClick();
        Screens.settle(300);
        // The tap on the tag-0 cell must leave the same month on screen.
        assertEquals(TODAY.minusMonths(back).getMonthValue(), Integer.parseInt(text(cal, R.id.txMonth)));
        for (; back > 0; back--) {
            cal.findViewById(R.id.btnViewPagerRight).performClick();
            Screens.settle(1500);
        }

        // peekNextStartedActivity leaves the intent queued, so Screens.follow below can still
        // start the player from it.
        cell(cal, TODAY.getDayOfMonth()).performClick();
        Screens.settle(1000);
        Intent intent = shadowOf(cal).peekNextStartedActivity();
        assertEquals(Properties.SearchPlaybackMode.SearchDate.getMode(), intent.getIntExtra("SearchMode", 0));
        assertEquals(TODAY.getDayOfMonth(), intent.getIntExtra("selDay", 0));
        // The ChannelList extra must carry eight channels.
        assertEquals(8, ((HashMap<?, ?>) intent.getSerializableExtra("ChannelList")).size());
        Activity player = Screens.follow(cal);
        Screens.settle(1000);
        Screens.print(player);
        assertTrue(player instanceof SearchPlayer);
    }

    @Test
    public void eventSearch() {
        SearchCalendar cal = calendar("Legacy Series");
        // The view with id 16385 switches the calendar to event search, which the page title then
        // confirms.
        cal.findViewById(16385).performClick();
        Screens.settle(1500);
        Screens.print(cal);
        assertEquals("Event Search", text(cal, R.id.PageTitle));
        cell(cal, TODAY.getDayOfMonth()).performClick();
        Screens.settle(300);

        Activity list = Screens.follow(cal);
        Screens.settle(1500);
        Screens.print(list);
        ListView rows = list.findViewById(R.id.CommonList);
        // Footer views are subtracted so that only event rows are counted.
        assertEquals(20, rows.getCount() - rows.getFooterViewsCount());
        ContentListInfo row = (ContentListInfo) rows.getItemAtPosition(3);
        assertTrue(row.getItem2().startsWith("Channel "));
        assertTrue(row.getItem7() != 0);

        // Clicks row 3 through the ListView itself, with no row view passed.
        rows.performItemClick(null, 3, 3);
        Screens.settle(300);
        SearchPlayer player = Screens.follow(list);
        Screens.settle(1500);
        Screens.print(player);
        assertEquals("Event Playback", text(player, R.id.PageTitle));
        // The title repeats the row's channel number after its eight-character "Channel " prefix,
        // with two spaces; for example, "Channel 4" becomes "Channel  4".
        assertEquals("Channel  " + row.getItem2().substring(8), text(player, R.id.txplaytitle));
        // The row's time matches the player's time once the spaces are removed.
        assertEquals(row.getItem1(), text(player, R.id.txplaytime).replace(" ", ""));
    }

    @Test
    public void playback() {
        SearchPlayer player = player("Legacy Series");
        Screens.print(player);
        // The time of day before play is pressed; playing for 2000 ms must move it forward.
        int start = seconds(player);
        assertEquals(TODAY.getYear() + " year  " + TODAY.getMonthValue() + " month  " + TODAY.getDayOfMonth() + " day",
                text(player, R.id.txplaydate));

        player.findViewById(R.id.btnplay).performClick();
        Screens.settle(2000);
        Screens.print(player);
        assertTrue(seconds(player) > start);
        player.findViewById(R.id.btnpause).performClick();
        // The first settle lets the pause take effect; during the next 600 ms the time must stay
        // the same.
        Screens.settle(1200);
        int paused = seconds(player);
        Screens.settle(600);
        assertEquals(paused, seconds(player));

        player.findViewById(R.id.titlechannel).performClick();
        Screens.settle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        Spinner hours = picker.findViewById(R.id.spinhour);
        // Selects the last hour entry; chosen is computed from both spinners' selected strings, so
        // "23" and "00" give 82800.
        hours.setSelection(hours.getCount() - 1);
        Screens.settle(300);
        int chosen = Integer.parseInt((String) hours.getSelectedItem()) * 3600
                + Integer.parseInt((String) ((Spinner) picker.findViewById(R.id.spinminute)).getSelectedItem()) * 60;
        picker.findViewById(R.id.ok).performClick();
        Screens.settle(1500);
        Screens.print(player);
        assertEquals(chosen, seconds(player));

        player.findViewById(R.id.btnrev).performClick();
        Screens.settle(1500);
        Screens.print(player);
        // Reverse must move the time back before the chosen seek point and show the speed as "1
        // X".
        assertTrue(seconds(player) < chosen);
        assertEquals("1 X", text(player, R.id.txplayspeed));
    }

    /**
     * The calendar paused and resumed once the search had opened (as when the screen goes off),
     * and once before it opened: it connects again and loads the month, on its three pages.
     */
    @Test
    public void pauseAndResumeLoadTheMonthAgain() {
        // On the true round, the pause comes after the month has loaded; on the false round, it
        // comes straight after setup, before any answer arrives.
        for (boolean opened : new boolean[] {true, false}) {
            ActivityController<SearchCalendar> screen = Robolectric.buildActivity(SearchCalendar.class,
                    searchIntent("Legacy Series")).setup();
            if (opened) {
                Screens.settle(2000);
                assertTrue(cell(screen.get(), TODAY.getDayOfMonth()).hasRecordData());
            }
            screen.pause().resume();
            Screens.settle(2000);
            Screens.print(screen.get());
            // After the resume, the calendar must have three flipper pages, today's data and no
            // dialog still showing.
            assertEquals(3, ((ViewFlipper) screen.get().findViewById(R.id.flipper)).getChildCount());
            assertTrue(cell(screen.get(), TODAY.getDayOfMonth()).hasRecordData());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Presses back, then ends the screen, before the next round builds another one.
            screen.get().findViewById(R.id.titlebtnback).performClick();
            screen.pause().stop().destroy();
        }
    }

    /** Without a network the calendar only asks whether to exit; it does not start connecting. */
    @Test
    public void noNetworkOnlyOffersToExit() {
        Intent intent = searchIntent("Legacy Series");
        ShadowConnectivityManager network = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both mobile and Wi-Fi are reported as disconnected, so the calendar finds no network.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
        SearchCalendar cal = Screens.open(intent);
        Screens.settle(1000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[screen] SearchCalendar dialog: " + shadowOf(dialog).getMessage());
        assertEquals(cal.getString(R.string.network_connectopenfail), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }

    /** A DVR of the given model at 127.0.0.1, its detail screen, and the calendar its search button opens. */
    static SearchCalendar calendar(String model) {
        SearchCalendar cal = Screens.open(searchIntent(model));
        Screens.settle(2000);
        return cal;
    }

    /** The intent that the detail screen's search button starts, for a DVR of the given model at 127.0.0.1. */
    private static Intent searchIntent(String model) {
        EncryptionDBManager db = EncryptionDBManager.getInstance(RuntimeEnvironment.getApplication());
        // Each call adds another DVR row, and get(0) below takes the first one stored.
        db.addDvrInfo(model, "Search", "127.0.0.1", "8000", "admin", "1234", "1", "", "1", "", "0", "127.0.0.1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DvrDetail.class);
        Activity detail = Screens.open(intent.putExtra("DvrInfo", db.getAllDvrs().get(0)));
        Screens.settle(1000);
        detail.findViewById(16385).performClick();
        // Returns the intent without starting the calendar, so callers choose how to open it; the
        // pause test builds it with its own controller.
        return shadowOf(detail).getNextStartedActivity();
    }

    /** The player the calendar opens on today. */
    static SearchPlayer player(String model) {
        SearchCalendar cal = calendar(model);
        cell(cal, TODAY.getDayOfMonth()).performClick();
        Screens.settle(1000);
        SearchPlayer player = Screens.follow(cal);
        Screens.settle(1500);
        return player;
    }

    /** The cell of a day in the month on screen. */
    static OneDayView cell(SearchCalendar cal, int day) {
        // Searches only the flipper's current page, so cells on the neighbouring pages are never
        // matched.
        return find(((ViewFlipper) cal.findViewById(R.id.flipper)).getCurrentView(), day);
    }

    private static OneDayView find(View view, int day) {
        // A cell matches when its tag equals the boxed day number.
        if (view instanceof OneDayView && Integer.valueOf(day).equals(view.getTag())) {
            return (OneDayView) view;
        }
        // Depth-first through the child views; returns null when no cell carries that tag.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            OneDayView found = find(((ViewGroup) view).getChildAt(i), day);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The player's time of day in seconds. */
    static int seconds(SearchPlayer player) {
        // Spaces are stripped and the text is split on colons, so "1:02:03" gives 3600 + 120 + 3 =
        // 3723.
        String[] hms = text(player, R.id.txplaytime).replace(" ", "").split(":");
        return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
    }
}
