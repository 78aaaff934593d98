/*
 * Robolectric tests that drive the main drum screen with pad touches, button clicks and fake
 * accelerometer readings, then check what reached the sound pool, the static pad and note arrays
 * of myDrums, a UDP receiver and the views. Each test sets shared preferences before starting the
 * activity, and many write straight into static arrays of myDrums, so the @After hook must tear
 * the launched activity down between tests. Timing is checked in two ways: by idling the main
 * looper for fixed spans, or, where waitFor and Thread.sleep appear, by real wall-clock waits.
 */
package com.ralbedex.dMachine;

import static com.ralbedex.dMachine.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Tolerance for float comparisons of gains and rates; products such as 0.9f / 36 are not exact
     * in float.
     */
    private static final float EPS = 1e-4f;

    @After
    public void stopActivity() {
        // Runs after every test and is also called mid-test; clearing the field after destroying
        // makes a second call do nothing instead of destroying the controller twice.
        if (AppStartTest.launched != null) {
            AppStartTest.launched.pause().stop().destroy();
            AppStartTest.launched = null;
        }
    }

    /**
     * Checks one recorded SoundPool playback: left volume, right volume and rate, each within EPS.
     */
    private static void assertPlayback(Playback play, float left, float right, float rate) {
        assertEquals(left, play.leftVolume, EPS);
        assertEquals(right, play.rightVolume, EPS);
        assertEquals(rate, play.rate, EPS);
    }

    /**
     * One tap plays differently for each value stored in padLayerTypes: pad 5 at its starting
     * layer plays once at gain 0.9; type 1 adds two quieter, lopsided snare hits; type 2 repeats
     * the crash at padEchoDelays; type 3 adds a second voice at rate 1.0025; type 4 splits the
     * closed hat into a left voice and a right voice.
     */
    @Test
    public void padsPlayTheirSampleByLayerType() throws Exception {
        myDrums drums = startDrums();
        tapPad(drums, 5);
        tapPad(drums, 5);
        List<Playback> kick = sounds().getResourcePlaybacks(R.raw.r808kick);
        assertEquals(2, kick.size());
        assertPlayback(kick.get(0), 0.9f, 0.9f, 1f);

        myDrums.padLayerTypes[6] = 1;
        tapPad(drums, 6);
        // Layer type 1 plays its extra hits later, so 200 ms of looper time runs before counting;
        // the later two snares come at 0.9/3 left with 0.9/8 right, then 0.9/36 left with 0.9/12
        // right.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        List<Playback> snare = sounds().getResourcePlaybacks(R.raw.r808snare);
        assertEquals(3, snare.size());
        assertPlayback(snare.get(1), 0.9f / 3, 0.9f / 8, 1f);
        assertPlayback(snare.get(2), 0.9f / 36, 0.9f / 12, 1f);

        myDrums.padLayerTypes[1] = 2;
        myDrums.padEchoDelays[1] = 300;
        tapPad(drums, 1);
        // With a 300 ms echo delay only the first crash has played after 250 ms, the second by 350
        // ms and a third by 650 ms, so the echo repeats more than once.
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.r808crash).size());
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, sounds().getResourcePlaybacks(R.raw.r808crash).size());
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(3, sounds().getResourcePlaybacks(R.raw.r808crash).size());

        myDrums.padLayerTypes[7] = 3;
        tapPad(drums, 7);
        List<Playback> openHat = sounds().getResourcePlaybacks(R.raw.r808o_hat);
        // Layer 3 plays both open-hat voices at 0.9 * 0.6 = 0.54, with the second voice detuned to
        // rate 1.0025.
        assertPlayback(openHat.get(0), 0.54f, 0.54f, 1f);
        assertPlayback(openHat.get(1), 0.54f, 0.54f, 1.0025f);

        myDrums.padLayerTypes[8] = 4;
        tapPad(drums, 8);
        List<Playback> closedHat = sounds().getResourcePlaybacks(R.raw.r808c_hat);
        // Layer 4 gives 0.9 * 0.9 = 0.81 per voice, the first only on the left and the second only
        // on the right at rate 1.02.
        assertPlayback(closedHat.get(0), 0.81f, 0f, 1f);
        assertPlayback(closedHat.get(1), 0f, 0.81f, 1.02f);
    }

    /**
     * Pad 2 with pan 150, velocity 0.5 and touch size 0.035 must play at 0.5*0.5*0.5*0.9 = 0.1125
     * left and 0.5*0.5*0.9 = 0.225 right, so at this pan the left side carries one more halving
     * than the right.
     */
    @Test
    public void gainsFollowPanVelocityTouchSizeAndAftertouch() throws Exception {
        setPrefs("set_velocity", "true", "set_aftertouch", "true");
        myDrums drums = startDrums();
        myDrums.padPans[2] = 150;
        myDrums.padVelocities[2] = 0.5f;
        touch(drums, padEvent(drums, 2, MotionEvent.ACTION_DOWN, 0.035f));
        assertPlayback(sounds().getResourcePlaybacks(R.raw.r808tom).get(0), 0.5f * 0.5f * 0.5f * 0.9f, 0.5f * 0.5f * 0.9f, 1f);

        myDrums.padPans[3] = 50;
        myDrums.padAftertouch[3] = 0.5f;
        // Pan 50 keeps the left at 0.9 and halves the right to 0.45; after ACTION_UP the stored
        // outputs are half of those, matching padAftertouch of 0.5.
        touch(drums, padEvent(drums, 3, MotionEvent.ACTION_DOWN, 0.5f));
        assertPlayback(sounds().getResourcePlaybacks(R.raw.r808rim).get(0), 0.9f, 0.45f, 1f);
        touch(drums, padEvent(drums, 3, MotionEvent.ACTION_UP, 0.5f));
        assertEquals(0.45f, myDrums.padOutLeft[3], EPS);
        assertEquals(0.225f, myDrums.padOutRight[3], EPS);
    }

    /**
     * Only checks that stopping the activity while a pad is still held, with aftertouch and bend
     * on, finishes without an exception.
     */
    @Test
    public void leavingWithAPadHeldDoesNotThrow() throws Exception {
        setPrefs("set_aftertouch", "true", "set_bend", "true");
        myDrums drums = startDrums();
        touchPad(drums, 5, MotionEvent.ACTION_DOWN);
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.r808kick).size());
        stopActivity();
    }

    /**
     * With looping off, Rec, two taps and stop_track fill the note arrays two slots per tap, so
     * pad 2's first slot is index 2 and slot 4 stays 0.
     */
    @Test
    public void recordsATrackAndPlaysItBack() throws Exception {
        setPrefs("set_loop", "false");
        myDrums drums = startDrums();
        drums.findViewById(R.id.Button_Rec).performClick();
        tapPad(drums, 1);
        Thread.sleep(40);
        tapPad(drums, 2);
        drums.stop_track(null);
        assertEquals(2, myDrums.noteTypes[0]);
        assertEquals(1, myDrums.noteTypes[1]);
        assertEquals(2, myDrums.noteTypes[2]);
        assertEquals(myDrums.pitchTable[1], myDrums.notePitches[0], 0f);
        assertEquals(myDrums.pitchTable[2], myDrums.notePitches[2], 0f);
        assertEquals(1f, myDrums.noteVelocities[0], 0f);
        // The 40 ms sleep between the taps must show up in the recorded times.
        assertTrue(myDrums.noteTimes[2] - myDrums.noteTimes[0] >= 40);
        assertEquals(0, myDrums.noteTimes[4]);

        // stretch the track so that the clock ticks once while it plays
        myDrums.noteTimes[2] = myDrums.noteTimes[0] + 1300;
        // Puts pad 2's second slot 400 ms after its first.
        myDrums.noteTimes[3] = myDrums.noteTimes[2] + 400;
        sounds().clearPlayed();
        long start = System.currentTimeMillis();
        drums.findViewById(R.id.Button_Play).performClick();
        // Playback runs in real time, so the test waits for the tom (pad 2) and then checks that
        // at least 1300 ms have passed and that the crash (pad 1) played once.
        waitFor(() -> sounds().wasResourcePlayed(R.raw.r808tom));
        assertTrue(System.currentTimeMillis() - start >= 1300);
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.r808crash).size());
        TextView clock = drums.findViewById(R.id.VremeTxt);
        // The clock shows 0:01 during playback and returns to 0:00 at the end, while the tom count
        // stays at 1, so with set_loop false the track does not repeat.
        assertEquals("0:01", clock.getText().toString());
        waitFor(() -> clock.getText().toString().equals("0:00"));
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.r808tom).size());
    }

    /**
     * Two hand-written notes on pad 5 at 1000 and 1020 ms; looping is on by default, so at least
     * three kicks show the track repeating.
     */
    @Test
    public void recordingOverAHeldTrackAsksFirstAndLoopingPlaysOn() throws Exception {
        myDrums drums = startDrums();
        myDrums.noteTimes[0] = 1000;
        myDrums.noteTypes[0] = 2;
        myDrums.notePitches[0] = myDrums.pitchTable[5];
        myDrums.noteVelocities[0] = 1;
        myDrums.noteTimes[1] = 1020;
        myDrums.noteTypes[1] = 1;
        myDrums.notePitches[1] = myDrums.pitchTable[5];
        drums.findViewById(R.id.Button_Play).performClick();
        waitFor(() -> sounds().getResourcePlaybacks(R.raw.r808kick).size() >= 3);

        // Rec while the track plays stops it and asks; the stopped player's end leaves the recording on
        drums.findViewById(R.id.Button_Rec).performClick();
        // Rec during playback shows the overwrite dialog, and the track stays untouched until Yes
        // clears noteTimes[0].
        assertEquals("Overwrite active track?", latestDialogText(R.id.dialog_box_text));
        assertEquals(1000, myDrums.noteTimes[0]);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_box_yes).performClick();
        assertEquals(0, myDrums.noteTimes[0]);
        // The sleep and the looper idle give the stopped player time to end before the tap, which
        // must record pad 4's pitch into the first slot.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        tapPad(drums, 4);
        drums.stop_track(null);
        assertEquals(myDrums.pitchTable[4], myDrums.notePitches[0], 0f);
    }

    @Test
    public void midiOutSendsNotesTiltAndBendToTheSetHost() throws Exception {
        setPrefs("set_protocol", "1", "set_midi_host", MIDI_HOST, "set_channel", "9", "set_sensor", "true",
                "set_bend", "true", "set_bend_", "true");
        // Protocol 1 sends to port 9000; try-with-resources closes the receiver even when an
        // assertion fails.
        try (DatagramSocket receiver = midiReceiver(9000)) {
            Sensor accelerometer = addAccelerometer();
            myDrums drums = startDrumsWithMidiSocket();
            tapPad(drums, 5);
            // Expected messages: note-on 0x90 | channel 9 with note 36 and velocity 127, then
            // pitch bend at centre 64, then note-off 0x89.
            assertEquals(List.of(0x99, 36, 127), List.of(toBoxed(receive(receiver))));
            assertEquals(List.of(0xe9, 0, 64), List.of(toBoxed(receive(receiver))));
            assertEquals(List.of(0x89, 36, 0), List.of(toBoxed(receive(receiver))));

            tilt(accelerometer, -4f, 9.81f);
            // The tilt sends controller 7 (volume) at (int)(0.675 * 127) = 85, then a bend of
            // (int)(31.5 + 64) = 95.
            assertEquals(List.of(0xb9, 7, (int) (0.675f * 127f)), List.of(toBoxed(receive(receiver))));
            assertEquals(List.of(0xe9, 0, (int) (63 * 0.5f + 64)), List.of(toBoxed(receive(receiver))));

            MotionEvent down = padEvent(drums, 6, MotionEvent.ACTION_DOWN, 0.1f);
            touch(drums, down);
            // Discards pad 6's note-on so the next read is the bend caused by the move.
            receive(receiver);
            int width = drums.findViewById(R.id.pad6).getWidth();
            touch(drums, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, down.getX() + width / 4f,
                    down.getY(), 0));
            // For a drag of a quarter of the pad's width, when the width is a multiple of 4: 0.25
            // * 0.0625 * 7.5 ≈ 0.117, times 31.5 ≈ 3.7, plus 64 truncates to 67.
            int wheel = (int) (0.5f * 63f * ((int) (width / 4f) / (float) width * (50 / 800f) * 7.5f) + 64f);
            assertEquals(List.of(0xe9, 0, wheel), List.of(toBoxed(receive(receiver))));
        }
    }

    @Test
    public void multicastProtocolUsesItsPort() throws Exception {
        // An empty channel preference makes messages go out on channel 1 (0x91, 0x81, 0xe1), as
        // asserted below.
        setPrefs("set_protocol", "2", "set_midi_host", MIDI_HOST, "set_channel", "", "set_sensor", "true",
                "set_bend", "true", "set_bend_", "true");
        try (DatagramSocket receiver = midiReceiver(21928)) {
            Sensor accelerometer = addAccelerometer();
            myDrums drums = startDrumsWithMidiSocket();
            tapPad(drums, 7);
            assertEquals(List.of(0x91, 38, 127), List.of(toBoxed(receive(receiver))));
            assertEquals(List.of(0xe1, 0, 64), List.of(toBoxed(receive(receiver))));
            assertEquals(List.of(0x81, 38, 0), List.of(toBoxed(receive(receiver))));
            tilt(accelerometer, 0f, 0f);
            // With no tilt the volume controller is (int)(0.9 * 127) = 114, from the default
            // volume of 90, and the bend stays at centre 64.
            assertEquals(List.of(0xb1, 7, 114), List.of(toBoxed(receive(receiver))));
            assertEquals(List.of(0xe1, 0, 64), List.of(toBoxed(receive(receiver))));
        }
    }

    /**
     * Boxes the received ints so that List.of spreads them into a list that equals compares with
     * the expected List.of values.
     */
    private static Integer[] toBoxed(int[] values) {
        Integer[] boxed = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }

    @Test
    public void tiltSetsVolumeAndRatesOrSaysThereIsNoSensor() throws Exception {
        setPrefs("set_sensor", "true");
        startDrums();
        // Without an accelerometer registered, turning on set_sensor only shows this toast.
        assertEquals("Device doesn't have a tilt sensor", latestToastText());
        // Stops the first activity so the second start happens after the accelerometer is added.
        stopActivity();

        Sensor accelerometer = addAccelerometer();
        setPrefs("set_sensorv", "100", "set_sensorp", "100", "set_volume", "60");
        myDrums drums = startDrums();
        tilt(accelerometer, -2f, 5f);
        // With sensorv 100 and volume 60, x = -2 gives 0.6 - 2/8 * 0.6 = 0.45; y = 5 multiplies
        // the pad rate by (5/20 + 1)^1.7 ≈ 1.461.
        assertEquals(0.6f - 2f / 8f * 0.6f, myDrums.masterVolume, EPS);
        float bend = (float) Math.pow(5f / 20f + 1f, 1.7);
        assertEquals(myDrums.pitchTable[4] * bend, myDrums.padRates[4], EPS);
        tilt(accelerometer, 20f, -15f);
        // A large tilt stops at master volume 1 and pad rate 0.5, and the next tap plays the clap
        // with exactly those values.
        assertEquals(1f, myDrums.masterVolume, 0f);
        assertEquals(0.5f, myDrums.padRates[4], 0f);
        tapPad(drums, 4);
        assertPlayback(sounds().getResourcePlaybacks(R.raw.r808clap).get(0), 1f, 1f, 0.5f);
    }

    /**
     * Registers a shadow accelerometer with the application's SensorManager; every test here calls
     * it before starting the activity.
     */
    private static Sensor addAccelerometer() {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService("sensor");
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        return accelerometer;
    }

    /**
     * Delivers one accelerometer reading with z = 0 to the listeners registered on the shadow
     * SensorManager.
     */
    private static void tilt(Sensor accelerometer, float x, float y) {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService("sensor");
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, 0f}).build());
    }

    /**
     * sensorv 0 leaves the volume to pan and gain alone, so only the rate follows the tilt; pads 5
     * to 8 are set to tremolo mode, layer 1, layer 3 and layer 4 and tapped once each.
     */
    @Test
    public void tiltMovesBothVoicesOfDetuneAndGlimmerAndDimsTremoloPads() throws Exception {
        setPrefs("set_sensor", "true", "set_sensorv", "0", "set_sensorp", "100");
        Sensor accelerometer = addAccelerometer();
        myDrums drums = startDrums();
        myDrums.padLayerTypes[7] = 3;
        myDrums.padLayerTypes[8] = 4;
        myDrums.padPlayModes[5] = 1;
        myDrums.padLayerTypes[6] = 1;
        for (int pad = 5; pad < 9; pad++) {
            tapPad(drums, pad);
        }
        // dimmed is private, so reflection sets it; the tilt update must then apply tremoloLevel
        // to the tremolo pad 5 but not to pad 6.
        java.lang.reflect.Field dimmed = myDrums.class.getDeclaredField("dimmed");
        dimmed.setAccessible(true);
        dimmed.setBoolean(drums, true);
        tilt(accelerometer, 0f, 5f);

        // Each stream's array is read as rate at index 0, left volume at 1 and right volume at 2.
        RecordingSoundPool streams = (RecordingSoundPool) sounds();
        float[] detune = streams.stream(myDrums.streamIds[7]);
        float[] detuneSecond = streams.stream(myDrums.secondaryStreamIds[7]);
        assertEquals(myDrums.padRates[7] * 1.0025f, detuneSecond[0], EPS);
        assertArrayEquals(new float[] {detune[1], detune[2]}, new float[] {detuneSecond[1], detuneSecond[2]}, EPS);
        float[] glimmer = streams.stream(myDrums.streamIds[8]);
        float[] glimmerSecond = streams.stream(myDrums.secondaryStreamIds[8]);
        assertEquals(myDrums.padRates[8] * 1.02f, glimmerSecond[0], EPS);
        // Glimmer keeps its stereo split under tilt: the first voice is left only and the second
        // is right only.
        assertArrayEquals(new float[] {myDrums.padOutLeft[8], 0f}, new float[] {glimmer[1], glimmer[2]}, EPS);
        assertArrayEquals(new float[] {0f, myDrums.padOutRight[8]}, new float[] {glimmerSecond[1], glimmerSecond[2]}, EPS);
        assertEquals(myDrums.padGainLeft[5] * 0.9f * myDrums.tremoloLevel, myDrums.padOutLeft[5], EPS);
        assertEquals(myDrums.padGainLeft[6] * 0.9f, myDrums.padOutLeft[6], EPS);
    }

    @Test
    public void tremoloAndVibratoMoveThePlayingStreams() throws Exception {
        // Short tremolo and vibrato delays with vibrato level 100, so both effects change state
        // many times within the polling window.
        setPrefs("set_trem_delay", "15", "set_vibra_delay", "40", "set_vibra_level", "100");
        myDrums drums = startDrums();
        myDrums.padPlayModes[3] = 3;
        AppStartTest.launched.pause().resume();
        java.lang.reflect.Field dimmed = myDrums.class.getDeclaredField("dimmed");
        dimmed.setAccessible(true);
        Set<Float> rates = new HashSet<>();
        Set<Boolean> dims = new HashSet<>();
        // Polls for at least 180 ms of real time, collecting every distinct rate of pad 3 and
        // every dimmed state seen.
        for (int i = 0; i < 60; i++) {
            rates.add(myDrums.padRates[3]);
            dims.add(dimmed.getBoolean(drums));
            Thread.sleep(3);
        }
        float base = myDrums.pitchTable[3];
        // Vibrato level 100 swings the rate to pitchTable[3] * (1 ± 1/25), both extremes must
        // appear, and both dim states must too.
        assertTrue(rates.contains(base * (1f / 25f + 1f)));
        assertTrue(rates.contains(base * (1f / -25f + 1f)));
        assertEquals(2, dims.size());
        // Pad 5 is not in play mode 3, so it keeps rate 1.
        assertEquals(1f, myDrums.padRates[5], 0f);
    }

    @Test
    public void settingsPickBackgroundPadSkinAndFont() throws Exception {
        // Background choice 3 maps to the background2 drawables, pad skin 4 to pad4, and typeface
        // 3 to an italic face.
        setPrefs("set_background", "3", "set_keys", "4", "set_typeface", "3");
        myDrums drums = startDrums();
        assertEquals(R.drawable.background2_, shadowOf(drums.findViewById(R.id.Background).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.background2, shadowOf(drums.findViewById(R.id.Container).getBackground()).getCreatedFromResId());
        TextView pad = drums.findViewById(R.id.pad1);
        assertEquals(R.drawable.pad4, shadowOf(pad.getBackground()).getCreatedFromResId());
        assertEquals(Typeface.ITALIC, pad.getTypeface().getStyle());
        touchPad(drums, 1, MotionEvent.ACTION_DOWN);
        // Touching the pad swaps in the pressed drawable pad4_ and keeps the face non-bold.
        assertEquals(R.drawable.pad4_, shadowOf(pad.getBackground()).getCreatedFromResId());
        assertFalse(pad.getTypeface().isBold());
    }
}
