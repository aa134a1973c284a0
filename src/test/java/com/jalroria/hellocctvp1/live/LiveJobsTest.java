package com.jalroria.hellocctvp1.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; )
            Screens.settle(20);
    }

    /** Stores a Legacy-model DVR at 127.0.0.1 as the add form does, and opens its detail screen. */
    static DvrDetail detail(String port, String autoLogin) {
        EncryptionDBManager db = EncryptionDBManager.getInstance(RuntimeEnvironment.getApplication());
        db.addDvrInfo("Legacy Series", "Shop", "127.0.0.1", port, "admin", "1234", autoLogin, "", "1", "", "0",
                "127.0.0.1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DvrDetail.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("DvrInfo", db.getAllDvrs().get(0));
        DvrDetail detail = Screens.open(intent);
        // no web server answers the sysinfo probe, so the stored port becomes the connect port
        until(() -> Properties.m_bConnectPort == Integer.parseInt(port));
        Screens.print(detail);
        return detail;
    }

    /** The activity that `from` started last, through its start-up, with its controller for later steps. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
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

    static boolean drawsVideo(Activity activity, int surface) {
        try {
            Field f = GLRenderer.class.getDeclaredField("_bSequenceImageDraw");
            f.setAccessible(true);
            return f.getBoolean(((OpenGLSurfaceView) activity.findViewById(surface)).getRenderer());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    static void drag(View view, float fromX, float toX) {
        touch(view, MotionEvent.ACTION_DOWN, fromX);
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
        touch(view, MotionEvent.ACTION_UP, toX);
    }

    /** A tap on a channel's view of LivePlayerFour, then LivePlayerOne showing that channel's video. */
    static ActivityController<LivePlayerOne> tap(ActivityController<LivePlayerFour> four, int surface)
            throws Exception {
        touch(four.get().findViewById(surface), MotionEvent.ACTION_DOWN, 100);
        touch(four.get().findViewById(surface), MotionEvent.ACTION_UP, 100);
        Screens.settle(400);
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
        if (lib != null) {
            lib.setReadyFragment(false);
            lib.nDisconnectSite();
        }
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(heard);
        pitches.clear();
        hangUp();
    }

    @Test
    public void fourChannels() throws Exception {
        DvrDetail detail = detail("39001", "1");
        detail.findViewById(0x4000).performClick();
        LivePlayerFour four = LiveJobsTest.<LivePlayerFour>next(detail).get();
        assertFalse(drawsVideo(four, R.id.surface0));

        int[] surfaces = { R.id.surface0, R.id.surface1, R.id.surface2, R.id.surface3 };
        until(() -> drawsVideo(four, R.id.surface3));
        Screens.print(four);
        assertTrue(Screens.texts(four).containsAll(Arrays.asList("Camera 1", "PTZ", "Camera 2", "Camera 3", "Camera 4")));
        for (int surface : surfaces)
            assertTrue(drawsVideo(four, surface));

        assertEquals("1 / 2", text(four, R.id.titleCurPageNum) + text(four, R.id.titleAllPageNum));

        // the second page shows channels 5 to 8, a swipe goes back to the first
        four.findViewById(R.id.titleNextPage).performClick();
        until(() -> drawsVideo(four, R.id.surface3));
        Screens.print(four);
        assertEquals("2 / 2", text(four, R.id.titleCurPageNum) + text(four, R.id.titleAllPageNum));
        assertTrue(Screens.texts(four).containsAll(Arrays.asList("Camera 5", "Camera 6", "Camera 7", "Camera 8")));
        for (int surface : surfaces)
            assertTrue(drawsVideo(four, surface));
        drag(four.findViewById(R.id.surface0), 300, 600);
        Screens.settle(500);
        assertEquals("1 / 2", text(four, R.id.titleCurPageNum) + text(four, R.id.titleAllPageNum));
        assertEquals("Camera 1", text(four, R.id.playtitle0));
    }

    /**
     * The pitches of the sound written to any AudioTrack, one per write, in Hz: the stand-in DVR's
     * channel c plays 250 * (c + 2) Hz as 16-bit PCM, heard at the track's own sample rate.
     */
    static final List<Integer> pitches = new CopyOnWriteArrayList<>();
    static final ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, pcm, format) -> {
        int crossings = 0;
        for (int i = 3; i < pcm.length; i += 2)
            if ((pcm[i] < 0) != (pcm[i - 2] < 0))
                crossings++;
        pitches.add(Math.round(crossings * (float) track.getSampleRate() / pcm.length / 250) * 250);
    };

    @Test
    public void oneChannel() throws Exception {
        ShadowAudioTrack.addAudioDataListener(heard);
        ActivityController<LivePlayerFour> four = live("39002");
        ActivityController<LivePlayerOne> controller = tap(four, R.id.surface1);
        LivePlayerOne one = controller.get();
        assertEquals("Camera 2", text(one, R.id.PageTitle));
        assertEquals("2 / 8", text(one, R.id.titleCurPageNum) + text(one, R.id.titleAllPageNum));
        until(() -> pitches.contains(750));
        assertTrue(pitches.contains(750));

        one.findViewById(R.id.titleNextPage).performClick();
        Screens.settle(300);
        assertEquals("Camera 3", text(one, R.id.PageTitle));
        until(() -> pitches.contains(1000));
        assertTrue(pitches.contains(1000));
        assertFalse(pitches.contains(500));
        one.findViewById(R.id.titlePrevPage).performClick();
        one.findViewById(R.id.titlePrevPage).performClick();
        Screens.settle(300);
        assertEquals("Camera 1", text(one, R.id.PageTitle));

        // the capture is taken when the GL thread draws the next frame; the media scanner gets the file
        one.findViewById(R.id.btnCapture).performClick();
        ((OpenGLSurfaceView) one.findViewById(R.id.surface)).getRenderer().onDrawFrame(null);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Uri scanned = sent.get(sent.size() - 1).getData();
        assertEquals(Uri.fromFile(new File(scanned.getPath())), scanned);
        assertTrue(new File(scanned.getPath()).isFile());

        one.findViewById(R.id.titlebtnback).performClick();
        controller.pause();
        assertEquals(0, shadowOf(one).getResultIntent().getIntExtra("PageNum", -1));
        shadowOf(four.get()).receiveResult(one.getIntent(), shadowOf(one).getResultCode(), shadowOf(one).getResultIntent());
        four.resume();
        until(() -> drawsVideo(four.get(), R.id.surface0));
        Screens.print(four.get());
        assertFalse(four.get().isFinishing());
    }

    /** Hands each PTZ and preset command on to the stand-in DVR and keeps it with the DVR's answer. */
    static class Commands extends MDSILib {
        final List<String> sent = new ArrayList<>();

        @Override
        public boolean nPTZCommand(int command, int channel) {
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
        assertEquals(View.GONE, one.findViewById(R.id.rlPTZView).getVisibility());
        one.findViewById(R.id.btnPreset3).performClick();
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

    static View relaySwitch(AlarmList alarms, int relay) {
        View row = ((ListView) alarms.findViewById(R.id.CommonList)).getChildAt(relay);
        return row == null ? null : row.findViewById(0x6000);
    }

    static boolean switchedOn(AlarmList alarms, int relay) {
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
        until(() -> relaySwitch(alarms.get(), 3) != null);
        Screens.print(alarms.get());
        assertFalse(loading.isShowing());
        assertTrue(Screens.texts(alarms.get()).containsAll(Arrays.asList("Relay 1", "Relay 2", "Relay 3", "Relay 4")));
        assertFalse(switchedOn(alarms.get(), 2));

        relaySwitch(alarms.get(), 2).performClick();
        Screens.settle(500);
        assertTrue(switchedOn(alarms.get(), 2));
        alarms.pause();
        assertTrue(alarms.get().isFinishing());

        // the DVR keeps the relay's new state, so the list opened again shows it
        detail.findViewById(R.id.btnalarmcontrol).performClick();
        AlarmList again = LiveJobsTest.<AlarmList>next(detail).get();
        until(() -> relaySwitch(again, 3) != null);
        assertTrue(switchedOn(again, 2));
        assertFalse(switchedOn(again, 1));
    }
}
