package com.jalroria.hellocctvp1.search;

import static com.jalroria.hellocctvp1.search.SearchJobsTest.TODAY;
import static com.jalroria.hellocctvp1.search.SearchJobsTest.cell;
import static com.jalroria.hellocctvp1.search.SearchJobsTest.seconds;
import static com.jalroria.hellocctvp1.search.SearchJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalroria.common.ContentListInfo;
import com.jalroria.common.Properties;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The rules the search jobs rest on, against the stand-in DVR's archive of the last 60 days. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {
    @Before
    public void reset() {
        // Properties holds static state that outlives a test, so each test sets this flag again.
        Properties.setAppNormalFinish(true);
    }

    /** Bit n of a month's status marks day n + 1: this month and the two before, the oldest partly outside the archive. */
    @Test
    public void monthStatusBitsMarkDays() {
        SearchCalendar cal = SearchJobsTest.calendar("Legacy Series");
        for (int back = 0; back < 3; back++) {
            if (back > 0) {
                // Each pass after the first steps the pager one month back. The settle lets that
                // month's status arrive before the cells are read.
                cal.findViewById(R.id.btnViewPagerLeft).performClick();
                Screens.settle(1500);
            }
            LocalDate first = TODAY.withDayOfMonth(1).minusMonths(back);
            for (int d = 1; d <= first.lengthOfMonth(); d++) {
                // Days back from today. This is negative for days after today, which can never be
                // marked.
                long age = TODAY.toEpochDay() - first.withDayOfMonth(d).toEpochDay();
                // The expected archive covers ages 0 to 59, less every 11th day from age 5, so
                // ages 5, 16, 27, 38 and 49 are gaps.
                boolean recorded = age >= 0 && age < 60 && age % 11 != 5;
                boolean marked = cell(cal, d).findViewById(R.id.ivRecord).getVisibility() == View.VISIBLE;
                // The date is the failure message, so a mismatch names the day.
                assertEquals(first.withDayOfMonth(d).toString(), recorded, marked);
            }
        }
    }

    /** Today's events come 20 a page; the footer asks for the next while there is one, then goes. */
    /** Event search on the calendar, then today: the intent that opens the day's event list. */
    private static Intent todaysEvents() {
        SearchCalendar cal = SearchJobsTest.calendar("Legacy Series");
        cal.findViewById(16385).performClick();
        Screens.settle(1500);
        cell(cal, TODAY.getDayOfMonth()).performClick();
        Screens.settle(300);
        // This is the intent the calendar started for the day cell, or null if the click started
        // nothing.
        return shadowOf(cal).getNextStartedActivity();
    }

    @Test
    public void eventPaging() {
        Activity list = Screens.open(todaysEvents());
        Screens.settle(1500);
        ListView rows = list.findViewById(R.id.CommonList);
        // getCount includes the footer, so a page of 20 events shows as 21 rows. The loop ends on
        // the page that removes the footer.
        for (int page = 1; rows.getFooterViewsCount() > 0; page++) {
            assertEquals(20 * page, rows.getCount() - 1);
            // The footer sits at the last adapter position; clicking its view asks for the next
            // page.
            rows.getAdapter().getView(rows.getCount() - 1, null, rows).performClick();
            Screens.settle(1500);
        }
        Screens.print(list);

        // The expected count tests every minute of today (0 to 1439) on every channel from 0 to 7.
        long dn = TODAY.toEpochDay();
        int events = 0;
        for (int m = 0; m < 1440; m++) {
            for (int c = 0; c < 8; c++) {
                // An event falls where the 97-step rule hits, except in ten-minute blocks where
                // the 7-step rule gives zero for that channel.
                if ((m / 10 + dn + 3 * c) % 7 != 0 && (7 * m + 13 * dn + 5 * c) % 97 == 0) {
                    events++;
                }
            }
        }
        // With no footer left, every row is an event, and the list stops at 64 even if today holds
        // more.
        assertEquals(Math.min(events, 64), rows.getCount());
        // Item1 must rise strictly across all pages, so a repeated or out-of-order event fails
        // here.
        for (int i = 1; i < rows.getCount(); i++) {
            String before = ((ContentListInfo) rows.getItemAtPosition(i - 1)).getItem1();
            assertTrue(before.compareTo(((ContentListInfo) rows.getItemAtPosition(i)).getItem1()) < 0);
        }
    }

    /**
     * A "more" page the DVR never answers ends at the cancel timer; an event played from the list
     * and back starts the list again, with one footer.
     */
    @Test
    public void listStartedAgainHasOneFooter() {
        // A controller is used so the test can pause and resume the list around the player.
        ActivityController<SearchEventList> list = Robolectric.buildActivity(SearchEventList.class, todaysEvents()).setup();
        Screens.settle(1500);
        ListView rows = list.get().findViewById(R.id.CommonList);
        assertEquals(1, rows.getFooterViewsCount());

        MDSILib.getMDSIInstance().setReadyFragment(false); // the answer is lost
        rows.getAdapter().getView(rows.getCount() - 1, null, rows).performClick();
        // Eleven seconds of looper time runs past the cancel timer, so the unanswered page request
        // gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Screens.settle(300);
        // Answers flow again for the playback and the restarted list.
        MDSILib.getMDSIInstance().setReadyFragment(true);

        rows.performItemClick(null, 3, 3);
        Screens.settle(300);
        // Robolectric does not pause the list when it starts the player, so the test does it.
        list.pause();
        SearchPlayer player = Screens.follow(list.get());
        Screens.settle(1500);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Robolectric does not return the player's result by itself; this delivers it to the
        // list's onActivityResult.
        shadowOf(list.get()).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        list.resume();
        Screens.settle(1500);
        Screens.print(list.get());
        // The restart must leave only the first page: 20 events plus one footer.
        assertEquals(1, rows.getFooterViewsCount());
        assertEquals(21, rows.getCount());
    }

    /** Speed doubles up to the model's 64 and halves down to 1, and the DVR plays at the speed shown. */
    @Test
    public void speedStepping() {
        SearchPlayer player = SearchJobsTest.player("Legacy Series");
        // The last 64 repeats: a press at the top leaves the speed at 64.
        for (int speed : new int[] {2, 4, 8, 16, 32, 64, 64}) {
            press(player, R.id.btnspeedup);
            assertEquals(speed + " X", text(player, R.id.txplayspeed));
        }
        press(player, R.id.btnplay);
        int start = seconds(player);
        // At 64 X, one second of looper time must move the shown time on by 16 seconds or more.
        Screens.settle(1000);
        assertTrue(seconds(player) - start >= 16);

        // The last 1 repeats: a press at the bottom leaves the speed at 1.
        for (int speed : new int[] {32, 16, 8, 4, 2, 1, 1}) {
            press(player, R.id.btnspeeddown);
            assertEquals(speed + " X", text(player, R.id.txplayspeed));
        }
        start = seconds(player);
        Screens.settle(1000);
        // At 1 X, the shown time may move by at most 3 seconds in that second.
        assertTrue(seconds(player) - start <= 3);
    }

    /** With no recording at the chosen time the DVR says not found: the player pauses there and offers the picker. */
    @Test
    public void noRecordingAtChosenTime() {
        // Channel key "2" is titled "Channel  3". Tomorrow has nothing recorded, so the DVR
        // answers not found.
        SearchPlayer player = tomorrowsPlayer(Map.of("2", new ArrayList<>(Arrays.asList(1230, 1231))));
        Screens.print(player);
        assertEquals("Channel  3", text(player, R.id.txplaytitle));
        // The player stays at the first listed minute, 12:30, which is 45000 seconds.
        assertEquals(12 * 3600 + 30 * 60, seconds(player));

        player.findViewById(R.id.titlechannel).performClick();
        Screens.settle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing() && picker.findViewById(R.id.spinhour) != null);
        picker.findViewById(R.id.cancel).performClick();
        press(player, R.id.btnplay);
        Screens.settle(1000);
        // Playing with nothing found leaves the time at 45000.
        assertEquals(12 * 3600 + 30 * 60, seconds(player));
    }

    /** A minute picked in a full hour, then an hour with fewer minutes: the picker takes that hour's last minute. */
    @Test
    public void pickerKeepsAMinuteOfTheNewHour() {
        // Hour 10 lists all 60 minutes (1000 to 1059), while hour 11 lists only 1110 and 1111.
        ArrayList<Integer> times = new ArrayList<>();
        for (int m = 0; m < 60; m++) {
            times.add(1000 + m);
        }
        times.addAll(Arrays.asList(1110, 1111));
        SearchPlayer player = tomorrowsPlayer(Map.of("1", times));

        press(player, R.id.titlechannel);
        Screens.settle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        Spinner hours = picker.findViewById(R.id.spinhour);
        Spinner minutes = picker.findViewById(R.id.spinminute);
        hours.setSelection(0);
        Screens.settle(300);
        // Minute position 55 in hour 10 is 10:55.
        minutes.setSelection(55);
        Screens.settle(300);
        hours.setSelection(1);
        Screens.settle(300);
        // Hour 11 has no minute 55, so the picker falls back to its last minute, 11.
        assertEquals("11", minutes.getSelectedItem());
        picker.findViewById(R.id.ok).performClick();
        Screens.settle(1000);
        // 11:11 is 11 * 3600 + 11 * 60 = 40260 seconds.
        assertEquals(11 * 3600 + 11 * 60, seconds(player));
    }

    /** A late hour picked on one channel, then a channel with fewer hours: the picker takes that channel's last hour. */
    @Test
    public void pickerKeepsAnHourOfTheNewChannel() {
        // Channel 0 lists hours 00 to 05, while channel 1 lists only 10:20.
        SearchPlayer player = tomorrowsPlayer(Map.of("0", new ArrayList<>(Arrays.asList(0, 100, 200, 300, 400, 500)),
                "1", new ArrayList<>(Arrays.asList(1020))));

        press(player, R.id.titlechannel);
        Screens.settle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        Spinner hours = picker.findViewById(R.id.spinhour);
        hours.setSelection(5);
        Screens.settle(300);
        ((Spinner) picker.findViewById(R.id.spinchannel)).setSelection(1);
        Screens.settle(300);
        // Channel 1's only hour, 10, is also its last.
        assertEquals("10", hours.getSelectedItem());
        picker.findViewById(R.id.ok).performClick();
        Screens.settle(1000);
        assertEquals("Channel  2", text(player, R.id.txplaytitle));
        // Channel key "1" is titled "Channel  2", and 10:20 is 37200 seconds.
        assertEquals(10 * 3600 + 20 * 60, seconds(player));
    }

    /**
     * SearchPlayer opened in SearchDate mode as the calendar opens it, for tomorrow (nothing recorded
     * yet), with the given minutes (hhmm) listed for each channel.
     */
    private static SearchPlayer tomorrowsPlayer(Map<String, ArrayList<Integer>> times) {
        SearchCalendar cal = SearchJobsTest.calendar("Legacy Series");
        LocalDate tomorrow = TODAY.plusDays(1);
        // The copy makes the extra a HashMap rather than Map.of's immutable map.
        HashMap<String, ArrayList<Integer>> channels = new HashMap<>(times);
        Intent intent = new Intent(cal, SearchPlayer.class).putExtra("DvrInfo", cal.getIntent().getSerializableExtra("DvrInfo"))
                .putExtra("selYear", tomorrow.getYear()).putExtra("selMonth", tomorrow.getMonthValue() - 1)
                .putExtra("selDay", tomorrow.getDayOfMonth()).putExtra("ChannelList", channels)
                .putExtra("SearchMode", Properties.SearchPlaybackMode.SearchDate.getMode());
        SearchPlayer player = Screens.open(intent);
        Screens.settle(1500);
        return player;
    }

    /** Clicks a player button once the previous press's one-second lock has lifted. */
    private static void press(Activity player, int id) {
        // The loop has no limit, so the button must come back enabled.
        while (!player.findViewById(id).isEnabled()) {
            Screens.settle(50);
        }
        player.findViewById(id).performClick();
        // Lets the click's handler run before the caller reads the screen.
        Screens.settle(100);
    }
}
