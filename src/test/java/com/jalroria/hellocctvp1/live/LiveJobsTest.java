package com.jalroria.hellocctvp1.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalroria.common.EncryptionDBManager;
import com.jalroria.common.Properties;
import com.jalroria.hellocctvp1.GLRenderer;
import com.jalroria.hellocctvp1.MDSILib;
import com.jalroria.hellocctvp1.OpenGLSurfaceView;
import com.jalroria.hellocctvp1.R;
import com.jalroria.hellocctvp1.Screens;
import com.jalroria.hellocctvp1.alarm.AlarmList;
import com.jalroria.hellocctvp1.dvrlist.DvrDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The live jobs, opened from a DVR's detail screen the way the app does, on the stand-in DVR
 * (8 channels, channel 0 with PTZ, 4 relays): four-channel live, one-channel live with its sound, PTZ
 * and presets, relay control.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    /** Runs until the condition holds, for ten seconds at most. */
    static void until(BooleanSupplier condition) {
        // The condition is checked before each 20 ms settle, so one that already holds costs no
        // wait; on timeout this returns quietly and the caller's assert reports it.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; )
            Screens.settle(20);
    }

    /** Stores a Legacy-model DVR at 127.0.0.1 as the add form does, and opens its detail screen. */
    static DvrDetail detail(String port, String autoLogin) {
        return detail(port, autoLogin, "1");
    }

    /** The same with the given added-or-modified flag; "0" keeps the saved channel filter, empty here. */
    static DvrDetail detail(String port, String autoLogin, String isAddModify) {
        EncryptionDBManager db = EncryptionDBManager.getInstance(RuntimeEnvironment.getApplication());
        // get(0) below assumes this is the only stored DVR, so a test calls this at most once.
        db.addDvrInfo("Legacy Series", "Shop", "127.0.0.1", port, "admin", "1234", autoLogin, "", isAddModify, "",
                "0", "127.0.0.1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DvrDetail.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("DvrInfo", db.getAllDvrs().get(0));
        DvrDetail detail = Screens.open(intent);
        // no web server answers the sysinfo probe, so the stored port becomes the connect port
        until(() -> Properties.m_iConnectPort == Integer.parseInt(port));
        Screens.print(detail);
        return detail;
    }

    /** The activity that `from` started last, through its start-up, with its controller for later steps. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        // Takes the intent off the queue, so a second call on the same activity gets the one
        // started after it; with nothing started, getComponent() fails on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // setup() runs create, start and resume and makes the window visible before returning.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup();
    }

    /** DvrDetail's live soft button, then LivePlayerFour once the DVR's channels are shown. */
    static ActivityController<LivePlayerFour> live(String port) throws Exception {
        DvrDetail detail = detail(port, "1");
        detail.findViewById(0x4000).performClick();
        ActivityController<LivePlayerFour> four = next(detail);
        until(() -> Screens.texts(four.get()).contains("Camera 4"));
        Screens.print(four.get());
        return four;
    }

    static Object field(Class<?> cls, String name, Object of) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion instead of an error.
            throw new AssertionError(e);
        }
    }

    static boolean drawsVideo(Activity activity, int surface) {
        return (Boolean) field(GLRenderer.class, "_bSurfaceImageDraw",
                ((OpenGLSurfaceView) activity.findViewById(surface)).getRenderer());
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Every event has y = 100 and no meta state; only x and the action vary.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    static void drag(View view, float fromX, float toX) {
        touch(view, MotionEvent.ACTION_DOWN, fromX);
        // One move halfway, so a drag from 300 to 600 passes 450.
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
        touch(view, MotionEvent.ACTION_UP, toX);
    }

    /** A tap on a channel's view of LivePlayerFour, then LivePlayerOne showing that channel's video. */
    static ActivityController<LivePlayerOne> tap(ActivityController<LivePlayerFour> four, int surface)
            throws Exception {
        touch(four.get().findViewById(surface), MotionEvent.ACTION_DOWN, 100);
        touch(four.get().findViewById(surface), MotionEvent.ACTION_UP, 100);
        // Gives the tap time to start the one-channel screen before it is read.
        Screens.settle(400);
        // The four-channel screen is paused as it would be when the new screen covers it.
        four.pause();
        ActivityController<LivePlayerOne> one = next(four.get());
        until(() -> drawsVideo(one.get(), R.id.surface));
        Screens.print(one.get());
        return one;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void hangUp() {
        MDSILib lib = MDSILib.getMDSIInstance();
        // Null when no live screen has made the library yet.
        if (lib != null) {
            lib.setReadyFragment(false);
            lib.nDisconnectSite();
        }
    }

    @After
    public void tearDown() {
        // The listener and the pitches are static and shared by all tests, so both are reset here.
        ShadowAudioTrack.removeAudioDataListener(heard);
        pitches.clear();
        hangUp();
    }

    @Test
    public void fourChannels() throws Exception {
        DvrDetail detail = detail("39001", "1");
        detail.findViewById(0x4000).performClick();
        LivePlayerFour four = LiveJobsTest.<LivePlayerFour>next(detail).get();
        // Nothing is drawn right after start-up.
        assertFalse(drawsVideo(four, R.id.surface0));

        int[] surfaces = { R.id.surface0, R.id.surface1, R.id.surface2, R.id.surface3 };
        // Waits on the last surface, then checks all four.
        until(() -> drawsVideo(four, R.id.surface3));
        Screens.print(four);
        assertTrue(Screens.texts(four).containsAll(Arrays.asList("Camera 1", "PTZ", "Camera 2", "Camera 3", "Camera 4")));
        for (int surface : surfaces)
            assertTrue(drawsVideo(four, surface));

        // Eight channels at four a page make two pages.
        assertEquals("1 / 2", text(four, R.id.titleCurPageNum) + text(four, R.id.titleAllPageNum));

        // the second page shows channels 5 to 8, a swipe goes back to the first
        four.findViewById(R.id.titleNextPage).performClick();
        until(() -> drawsVideo(four, R.id.surface3));
        Screens.print(four);
        assertEquals("2 / 2", text(four, R.id.titleCurPageNum) + text(four, R.id.titleAllPageNum));
        assertTrue(Screens.texts(four).containsAll(Arrays.asList("Camera 5", "Camera 6", "Camera 7", "Camera 8")));
        for (int surface : surfaces)
            assertTrue(drawsVideo(four, surface));
        // A drag toward the right from page 2 returns to page 1.
        drag(four.findViewById(R.id.surface0), 300, 600);
        Screens.settle(500);
        assertEquals("1 / 2", text(four, R.id.titleCurPageNum) + text(four, R.id.titleAllPageNum));
        assertEquals("Camera 1", text(four, R.id.playtitle0));
    }

    /** A DVR stored with only its P2P contents, no address or port: live tries it and fails without a crash. */
    @Test
    public void liveOfAP2POnlyDvr() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on any thread is collected instead of ending the run; the old handler is put
        // back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            EncryptionDBManager db = EncryptionDBManager.getInstance(RuntimeEnvironment.getApplication());
            db.addDvrInfo("CDE Series", "Cam", "", "", "admin", "1234", "1", "", "1", "P2P-0001", "0", "");
            // Reset to -1 so the wait below sees the detail screen set it to 0, not a leftover
            // value.
            Properties.m_iConnectPort = -1;
            DvrDetail detail = Screens.open(new Intent(RuntimeEnvironment.getApplication(), DvrDetail.class)
                    .putExtra("DvrInfo", db.getAllDvrs().get(0)));
            until(() -> Properties.m_iConnectPort == 0);
            detail.findViewById(0x4000).performClick();
            LivePlayerFour four = LiveJobsTest.<LivePlayerFour>next(detail).get();
            // No state marks the failed attempt, so it gets a fixed three seconds in which any
            // crash is caught.
            Screens.settle(3000);
            Screens.print(four);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Compared with an empty list so a failure prints the crashes.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void fourChannelsWithoutFilter() throws Exception {
        DvrDetail detail = detail("39005", "1", "0");
        detail.findViewById(0x4000).performClick();
        LivePlayerFour four = LiveJobsTest.<LivePlayerFour>next(detail).get();
        Dialog connecting = ShadowDialog.getLatestDialog();
        // With no channel title to wait for, the connect dialog closing marks the end of start-up.
        until(() -> !connecting.isShowing());
        Screens.print(four);

        // no channel is shown, and the page buttons and swipes stay on the one page
        four.findViewById(R.id.titleNextPage).performClick();
        four.findViewById(R.id.titlePrevPage).performClick();
        drag(four.findViewById(R.id.surface0), 300, 600);
        drag(four.findViewById(R.id.surface0), 600, 300);
        Screens.settle(300);
        assertEquals("1 / 1", text(four, R.id.titleCurPageNum) + text(four, R.id.titleAllPageNum));
        assertEquals("", text(four, R.id.playtitle0));
        assertFalse(four.isFinishing());
    }

    /**
     * The pitches of the sound written to any AudioTrack, one per write, in Hz: the stand-in DVR's
     * channel c plays 250 * (c + 2) Hz as 16-bit PCM, heard at the track's own sample rate.
     */
    static final List<Integer> pitches = new CopyOnWriteArrayList<>();
    static final ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, pcm, format) -> {
        int crossings = 0;
        // Odd indexes hold the high, signed byte of each little-endian 16-bit sample, so i and i -
        // 2 are consecutive samples of one channel.
        for (int i = 3; i < pcm.length; i += 2)
            if ((pcm[i] < 0) != (pcm[i - 2] < 0))
                crossings++;
        // A tone of f Hz crosses zero 2f times a second and there are half as many samples as
        // bytes, so f = crossings * rate / bytes; e.g. 150 crossings in 1600 bytes at 8000 Hz
        // gives 750. Rounding to a multiple of 250 absorbs crossings cut off at the buffer ends.
        pitches.add(Math.round(crossings * (float) track.getSampleRate() / pcm.length / 250) * 250);
    };

    @Test
    public void oneChannel() throws Exception {
        ShadowAudioTrack.addAudioDataListener(heard);
        ActivityController<LivePlayerFour> four = live("39002");
        ActivityController<LivePlayerOne> controller = tap(four, R.id.surface1);
        LivePlayerOne one = controller.get();
        assertEquals("Camera 2", text(one, R.id.PageTitle));
        // The one-channel screen pages through all eight channels, one per page.
        assertEquals("2 / 8", text(one, R.id.titleCurPageNum) + text(one, R.id.titleAllPageNum));
        // Camera 2 is channel 1, so 250 * (1 + 2) = 750 Hz.
        until(() -> pitches.contains(750));
        assertTrue(pitches.contains(750));

        one.findViewById(R.id.titleNextPage).performClick();
        Screens.settle(300);
        assertEquals("Camera 3", text(one, R.id.PageTitle));
        // Camera 3 is channel 2: 250 * 4 = 1000 Hz.
        until(() -> pitches.contains(1000));
        assertTrue(pitches.contains(1000));
        // 500 Hz would be channel 0, not yet shown on this screen.
        assertFalse(pitches.contains(500));
        one.findViewById(R.id.titlePrevPage).performClick();
        // Two steps back from Camera 3 reach Camera 1.
        one.findViewById(R.id.titlePrevPage).performClick();
        Screens.settle(300);
        assertEquals("Camera 1", text(one, R.id.PageTitle));

        // the capture is taken when the GL thread draws the next frame; the media scanner gets the file
        one.findViewById(R.id.btnCapture).performClick();
        ((OpenGLSurfaceView) one.findViewById(R.id.surface)).getRenderer().onDrawFrame(null);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is the scan request; its data must be a file URI naming a file that
        // exists.
        Uri scanned = sent.get(sent.size() - 1).getData();
        assertEquals(Uri.fromFile(new File(scanned.getPath())), scanned);
        assertTrue(new File(scanned.getPath()).isFile());

        one.findViewById(R.id.titlebtnback).performClick();
        controller.pause();
        // Back from Camera 1 reports page 0, the first page of four.
        assertEquals(0, shadowOf(one).getResultIntent().getIntExtra("PageNum", -1));
        // The controller does not pass the result on, so it is delivered by hand before the
        // four-channel screen resumes.
        shadowOf(four.get()).receiveResult(one.getIntent(), shadowOf(one).getResultCode(), shadowOf(one).getResultIntent());
        four.resume();
        until(() -> drawsVideo(four.get(), R.id.surface0));
        Screens.print(four.get());
        assertFalse(four.get().isFinishing());

        // the closed screen gives its audio track back
        AudioTrack track = (AudioTrack) field(LivePlayerOne.class, "audioTrack", one);
        assertEquals(AudioTrack.STATE_INITIALIZED, track.getState());
        controller.stop().destroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    /** Hands each PTZ and preset command on to the stand-in DVR and keeps it with the DVR's answer. */
    static class Commands extends MDSILib {
        final List<String> sent = new ArrayList<>();

        @Override
        public boolean nPTZCommand(int command, int channel) {
            // The real command goes out first, so the record holds the DVR's answer.
            boolean ok = super.nPTZCommand(command, channel);
            sent.add("ptz " + command + " ch" + channel + " " + ok);
            return ok;
        }

        @Override
        public boolean nPresetCommand(int channel, int preset) {
            boolean ok = super.nPresetCommand(channel, preset);
            sent.add("preset " + preset + " ch" + channel + " " + ok);
            return ok;
        }
    }

    @Test
    public void ptzAndPresets() throws Exception {
        ActivityController<LivePlayerOne> controller = tap(live("39003"), R.id.surface0);
        LivePlayerOne one = controller.get();
        Commands commands = new Commands();
        Field lib = LivePlayerOne.class.getDeclaredField("mdsiLib");
        lib.setAccessible(true);
        // Swapped in after start-up, so only commands from here on are recorded.
        lib.set(one, commands);
        View ptz = one.findViewById(R.id.btnPTZ);
        assertTrue(ptz.isEnabled());
        assertEquals(View.GONE, one.findViewById(R.id.rlPTZView).getVisibility());

        ptz.performClick();
        assertEquals(View.VISIBLE, one.findViewById(R.id.rlPTZView).getVisibility());
        touch(one.findViewById(R.id.btnptzup), MotionEvent.ACTION_DOWN, 5);
        touch(one.findViewById(R.id.btnptzup), MotionEvent.ACTION_UP, 5);
        touch(one.findViewById(R.id.btnptzzoomin), MotionEvent.ACTION_DOWN, 5);
        touch(one.findViewById(R.id.btnptzzoomin), MotionEvent.ACTION_UP, 5);
        one.findViewById(R.id.btnPreset).performClick();
        // Opening the presets hides the PTZ panel.
        assertEquals(View.GONE, one.findViewById(R.id.rlPTZView).getVisibility());
        one.findViewById(R.id.btnPreset3).performClick();
        // Pressing up sends 1 and zoom-in sends 9, each release sends 0; the third preset button
        // sends preset 2.
        assertEquals(Arrays.asList("ptz 1 ch0 true", "ptz 0 ch0 true", "ptz 9 ch0 true", "ptz 0 ch0 true",
                "preset 2 ch0 true"), commands.sent);

        // in zoom mode a drag pans the picture instead of turning to the next channel
        one.findViewById(R.id.btnZoom).performClick();
        drag(one.findViewById(R.id.surface), 600, 300);
        Screens.settle(500);
        assertEquals("Camera 1", text(one, R.id.PageTitle));

        // the next channel has no PTZ
        one.findViewById(R.id.btnZoom).performClick();
        drag(one.findViewById(R.id.surface), 600, 300);
        Screens.settle(500);
        assertEquals("Camera 2", text(one, R.id.PageTitle));
        assertFalse(ptz.isEnabled());
        assertFalse(one.findViewById(R.id.btnPreset).isEnabled());
        controller.pause(); // ends the audio thread
    }

    /** Hands the channel masks and draws on to the stand-in DVR and keeps what they were given. */
    static class Draws extends MDSILib {
        /**
         * Volatile so values written on another thread are seen by the test thread.
         */
        volatile int[] slots;
        volatile int drawn = -1;

        @Override
        public boolean nSetChannelMask(int type, int direction, int mask, int[] ext) {
            // Copied so later changes to the caller's array do not alter the record.
            slots = ext.clone();
            return super.nSetChannelMask(type, direction, mask, ext);
        }

        @Override
        public boolean nDrawVideo(int slot) {
            drawn = slot;
            return super.nDrawVideo(slot);
        }
    }

    /** Two fingers on a line, span pixels apart about x = 500. */
    static void pinch(View view, int action, float span) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // A span of 300 puts the fingers at 350 and 650, the first where the single touch went
            // down.
            at[i].x = 500 + (i == 0 ? -span : span) / 2;
            at[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers, x and y precision 1, no meta state, buttons or flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void zoomAndSwipe() throws Exception {
        ActivityController<LivePlayerOne> controller = tap(live("39006"), R.id.surface0);
        LivePlayerOne one = controller.get();
        OpenGLSurfaceView surface = (OpenGLSurfaceView) one.findViewById(R.id.surface);

        // a pinch from 450 to 900 pixels over several moves zooms by 900 / 450
        one.findViewById(R.id.btnZoom).performClick();
        touch(surface, MotionEvent.ACTION_DOWN, 350);
        // Second finger down: pointer index 1 in the action's index bits.
        pinch(surface, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300);
        // The span of 300 at the second finger's down is not counted; otherwise the scale would be
        // 900 / 300 = 3.
        for (float span : new float[] { 450, 675, 900 })
            pinch(surface, MotionEvent.ACTION_MOVE, span);
        pinch(surface, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 900);
        touch(surface, MotionEvent.ACTION_UP, 50);
        assertEquals(2.0f, (Float) field(GLRenderer.class, "scale", surface.getRenderer()), 0.01f);

        // a swipe to the second channel draws that channel's video
        one.findViewById(R.id.btnZoom).performClick();
        Draws draws = new Draws();
        Field lib = LivePlayerOne.class.getDeclaredField("mdsiLib");
        lib.setAccessible(true);
        // Swapped in before the swipe so the new channel's mask and draw are recorded.
        lib.set(one, draws);
        drag(surface, 600, 300);
        Screens.settle(300);
        assertEquals("Camera 2", text(one, R.id.PageTitle));
        until(() -> drawsVideo(one, R.id.surface));
        // One frame is drawn here so that drawn is set.
        surface.getRenderer().onDrawFrame(null);
        // The slot drawn must hold channel 1, Camera 2.
        assertEquals(1, draws.slots[draws.drawn]);
        controller.pause(); // ends the audio thread
    }

    /** A zoomed picture panned to its left and top edges pans back from them. */
    @Test
    public void zoomedPicturePansBackFromItsEdges() {
        LiveSurfaceView view = new LiveSurfaceView(RuntimeEnvironment.getApplication());
        view.setSurfaceSize(1000, 600);
        view.setDisplaySize(800, 600);
        view.setZoomMode(true);
        view.setZoomCenter(500, 300);
        view.setScaleZoomView(2);
        // A +400 pan each way would pull the edges inside the view, so x stops at -200 and y at 0;
        // the -100 pan below then ends at -300 and -100.
        view.setMoveZoomView(400, 400);
        view.setMoveZoomView(-100, -100);
        float[] m = new float[9];
        ((Matrix) field(LiveSurfaceView.class, "mZoomMatrix", view)).getValues(m);
        // at 2x the left edge sits at x + 200 and the top edge at y, both stopped at 0 by the first pan
        assertEquals(-300, m[Matrix.MTRANS_X], 0.01f);
        assertEquals(-100, m[Matrix.MTRANS_Y], 0.01f);
    }

    static View relaySwitch(AlarmList alarms, int relay) {
        // getChildAt returns only rows already laid out, so this is null until the list has
        // loaded.
        View row = ((ListView) alarms.findViewById(R.id.CommonList)).getChildAt(relay);
        return row == null ? null : row.findViewById(0x6000);
    }

    static boolean switchedOn(AlarmList alarms, int relay) {
        // On or off is read from the switch's background drawable.
        return shadowOf(relaySwitch(alarms, relay).getBackground()).getCreatedFromResId() == R.drawable.switch_on;
    }

    @Test
    public void relays() throws Exception {
        DvrDetail detail = detail("39004", "1");
        detail.findViewById(R.id.btnalarmcontrol).performClick();
        ActivityController<AlarmList> alarms = next(detail);
        // the list loads behind a progress dialog, which goes once the relays are shown
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // Row index 3 is the fourth relay, so all four are in once it exists.
        until(() -> relaySwitch(alarms.get(), 3) != null);
        Screens.print(alarms.get());
        assertFalse(loading.isShowing());
        assertTrue(Screens.texts(alarms.get()).containsAll(Arrays.asList("Relay 1", "Relay 2", "Relay 3", "Relay 4")));
        // Index 2 is Relay 3.
        assertFalse(switchedOn(alarms.get(), 2));

        relaySwitch(alarms.get(), 2).performClick();
        Screens.settle(500);
        assertTrue(switchedOn(alarms.get(), 2));
        alarms.pause();
        assertTrue(alarms.get().isFinishing());

        // the DVR keeps the relay's new state, so the list opened again shows it
        detail.findViewById(R.id.btnalarmcontrol).performClick();
        // The first list's intent was already taken, so this gets the second one.
        AlarmList again = LiveJobsTest.<AlarmList>next(detail).get();
        until(() -> relaySwitch(again, 3) != null);
        assertTrue(switchedOn(again, 2));
        // Relay 2 was not touched and stays off.
        assertFalse(switchedOn(again, 1));
    }
}
