package com.ralbedex.dMachine;

import static com.ralbedex.dMachine.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SequencerTest {
    private myDrums drums;
    private mySequencer seq;

    @Before
    public void openSequencer() throws Exception {
        for (int[] row : myDrums.patternGrid) {
            Arrays.fill(row, 0);
        }
        myDrums.loopBars = 0;
        myDrums.tempo = 120;
        drums = startDrums();
        seq = open();
    }

    /** Main menu, Sequencer. */
    private mySequencer open() {
        drums.onResume();
        drums.findViewById(R.id.Menu).findViewWithTag("4").performClick();
        return (mySequencer) AppStartTest.openStarted(drums, mySequencer.class, R.id.seq1_1);
    }

    @After
    public void stop() {
        seq.onStop();
        AppStartTest.launched.pause().stop().destroy();
    }

    private ImageView step(int pad, int step) {
        return seq.findViewById(R.id.sequencer).findViewWithTag(String.valueOf(pad * 100 + step));
    }

    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) seq.findViewById(id)).getText().toString();
    }

    private void click(String handler) {
        for (android.view.View view : seq.findViewById(android.R.id.content).getTouchables()) {
            if (view instanceof android.widget.Button && handler.equals(((android.widget.Button) view).getText().toString())) {
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(handler);
    }

    private void enter(int display, String typed) {
        seq.findViewById(display).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_input)).setText(typed);
        dialog.findViewById(R.id.dialog_input_yes).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tapsCycleAStepAndALongClickSetsAFlam() {
        ImageView cell = step(3, 5);
        int[] expected = {1, 2, 0};
        int[] images = {R.drawable.btnl, R.drawable.btnh, R.drawable.btn};
        for (int i = 0; i < 3; i++) {
            cell.performClick();
            assertEquals(expected[i], myDrums.patternGrid[3][16 + 5]);
            assertEquals(images[i], image(cell));
        }
        cell.performLongClick();
        cell.performClick();
        assertEquals(3, myDrums.patternGrid[3][21]);
        assertEquals(R.drawable.btnf, image(cell));
        cell.performClick();
        assertEquals(0, myDrums.patternGrid[3][21]);
        assertEquals("Snare", text(R.id.text_seq6));
    }

    @Test
    public void patternAndTempoAreClampedAndTheLoopEndMarked() {
        click("Pat -");
        assertEquals("1", text(R.id.pat_display));
        enter(R.id.pat_display, "150");
        assertEquals("99", text(R.id.pat_display));
        click("Pat +");
        assertEquals("99", text(R.id.pat_display));
        enter(R.id.pat_display, "x");
        assertEquals("1", text(R.id.pat_display));
        enter(R.id.pat_display, "7");
        seq.findViewById(R.id.last_pattern_box).performClick();
        assertEquals(7, myDrums.loopBars);
        click("Pat +");
        assertFalse(((CheckBox) seq.findViewById(R.id.last_pattern_box)).isChecked());
        click("Pat -");
        assertTrue(((CheckBox) seq.findViewById(R.id.last_pattern_box)).isChecked());
        seq.findViewById(R.id.last_pattern_box).performClick();
        assertEquals(0, myDrums.loopBars);

        enter(R.id.bpm_display, "300");
        assertEquals(250, myDrums.tempo);
        enter(R.id.bpm_display, "10");
        assertEquals(30, myDrums.tempo);
        click("BPM -");
        assertEquals(30, myDrums.tempo);
        click("BPM +");
        assertEquals(31, myDrums.tempo);
        enter(R.id.bpm_display, "fast");
        assertEquals(120, myDrums.tempo);
        assertEquals("120", text(R.id.bpm_display));
    }

    private static void waitMillis(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void playingAPatternSoundsItsStepsAndLightsTheLeds() throws Exception {
        myDrums.patternGrid[5][17] = 2;
        myDrums.patternGrid[6][19] = 1;
        myDrums.patternGrid[7][21] = 3;
        enter(R.id.bpm_display, "250");
        click("Play pattern");
        waitMillis(1100);
        assertTrue(sounds().getResourcePlaybacks(R.raw.r808kick).size() >= 2);
        assertEquals(0.9f, sounds().getResourcePlaybacks(R.raw.r808kick).get(0).leftVolume, 1e-4f);
        assertEquals(0.45f, sounds().getResourcePlaybacks(R.raw.r808snare).get(0).leftVolume, 1e-4f);
        // a flam plays at three quarters, then again half a step later
        assertEquals(0.675f, sounds().getResourcePlaybacks(R.raw.r808o_hat).get(0).leftVolume, 1e-4f);
        assertEquals(0.675f, sounds().getResourcePlaybacks(R.raw.r808o_hat).get(1).leftVolume, 1e-4f);
        boolean lit = false;
        for (int led = 1; led < 17; led++) {
            lit |= image(seq.findViewById(new int[] {0, R.id.led1, R.id.led2, R.id.led3, R.id.led4, R.id.led5,
                    R.id.led6, R.id.led7, R.id.led8, R.id.led9, R.id.led10, R.id.led11, R.id.led12, R.id.led13,
                    R.id.led14, R.id.led15, R.id.led16}[led])) != R.drawable.led;
        }
        assertTrue(lit);
        assertEquals("1", text(R.id.pat_display));

        click("Stop");
        assertEquals(R.drawable.led, image(seq.findViewById(R.id.led1)));
        waitMillis(100);
        int played = sounds().getResourcePlaybacks(R.raw.r808kick).size();
        waitMillis(300);
        assertEquals(played, sounds().getResourcePlaybacks(R.raw.r808kick).size());

        // Stop and Play again within a step: one loop plays on, a kick a step at 250 ms a step
        Arrays.fill(myDrums.patternGrid[5], 17, 33, 2);
        enter(R.id.bpm_display, "60");
        int before = sounds().getResourcePlaybacks(R.raw.r808kick).size();
        click("Play pattern");
        waitFor(() -> sounds().getResourcePlaybacks(R.raw.r808kick).size() > before);
        click("Stop");
        click("Play pattern");
        played = sounds().getResourcePlaybacks(R.raw.r808kick).size();
        waitMillis(1000);
        assertTrue(sounds().getResourcePlaybacks(R.raw.r808kick).size() - played <= 6);
        click("Stop");
        waitMillis(300);
    }

    @Test
    public void playingAllRunsOnToTheLoopEndAndLeavingStops() throws Exception {
        myDrums.patternGrid[5][16 + 1] = 2;
        myDrums.patternGrid[6][32 + 1] = 2;
        myDrums.patternGrid[4][48 + 1] = 2;
        myDrums.loopBars = 2;
        enter(R.id.bpm_display, "250");
        click("Play all");
        waitMillis(2300);
        assertTrue(sounds().getResourcePlaybacks(R.raw.r808kick).size() >= 2);
        assertTrue(sounds().wasResourcePlayed(R.raw.r808snare));
        assertFalse(sounds().wasResourcePlayed(R.raw.r808clap));

        AppStartTest.launched.pause();
        seq.onStop();
        waitMillis(100);
        int played = sounds().getResourcePlaybacks(R.raw.r808kick).size() + sounds().getResourcePlaybacks(R.raw.r808snare).size();
        waitMillis(1200);
        assertEquals(played, sounds().getResourcePlaybacks(R.raw.r808kick).size() + sounds().getResourcePlaybacks(R.raw.r808snare).size());

        click("Stop");
        assertEquals("1", text(R.id.pat_display));
    }

    @Test
    public void patternMenuCopiesPastesClearsRemovesAndInserts() {
        myDrums.patternGrid[2][16 + 4] = 2;
        myDrums.loopBars = 5;
        click("Menu");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_copy).performClick();
        click("Pat +");
        click("Menu");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_paste).performClick();
        assertEquals(2, myDrums.patternGrid[2][32 + 4]);
        assertEquals(R.drawable.btnh, image(step(2, 4)));
        myDrums.patternGrid[8][48 + 9] = 1;

        click("Menu");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_remove).performClick();
        assertEquals(1, myDrums.patternGrid[8][32 + 9]);
        assertEquals(0, myDrums.patternGrid[8][48 + 9]);
        assertEquals(4, myDrums.loopBars);

        click("Menu");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_insert).performClick();
        assertEquals(0, myDrums.patternGrid[8][32 + 9]);
        assertEquals(1, myDrums.patternGrid[8][48 + 9]);
        assertEquals(5, myDrums.loopBars);

        click("Menu");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_clear).performClick();
        assertEquals(2, myDrums.patternGrid[2][16 + 4]);
        click("Menu");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_clall).performClick();
        assertEquals("Are you sure?", latestDialogText(R.id.dialog_box_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_box_yes).performClick();
        assertEquals(0, myDrums.patternGrid[2][16 + 4]);
        assertEquals(0, myDrums.patternGrid[8][48 + 9]);
        assertEquals(0, myDrums.loopBars);
        assertEquals("Cleared", latestToastText());
        click("Menu");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_remove).performClick();
        assertEquals(0, myDrums.loopBars);
    }

    @Test
    public void patternsAreUsedAsTheTrackAndReadBack() throws Exception {
        myDrums.patternGrid[5][17] = 2;
        myDrums.patternGrid[6][19] = 1;
        myDrums.patternGrid[7][21] = 3;
        myDrums.patternGrid[4][33] = 2;
        myDrums.loopBars = 1;
        click("Use");
        assertTrue(seq.isFinishing());
        assertEquals(1, myDrums.noteTimes[0]);
        assertEquals(120, myDrums.noteTypes[0]);
        assertEquals(1f, myDrums.noteVelocities[0], 0f);
        long stepMillis = 125;
        long[][] notes = {{1, 17, 5}, {stepMillis + 1, 1, 5}, {2 * stepMillis + 1, 19, 6}, {3 * stepMillis + 1, 1, 6},
                {4 * stepMillis + 1, 21, 7}, {4 * stepMillis + 63, 1, 7}, {4 * stepMillis + 63, 21, 7}, {5 * stepMillis + 1, 1, 7}};
        float[] velocities = {1f, 0f, 0.5f, 0f, 0.75f, 0f, 0.75f, 0f};
        for (int i = 0; i < notes.length; i++) {
            assertEquals(notes[i][0], myDrums.noteTimes[i + 1]);
            assertEquals(notes[i][1], myDrums.noteTypes[i + 1]);
            assertEquals(myDrums.pitchTable[(int) notes[i][2]], myDrums.notePitches[i + 1], 0f);
            assertEquals(velocities[i], myDrums.noteVelocities[i + 1], 0f);
        }
        // the loop end after pattern 1, before pattern 2's clap
        assertArrayEquals(new long[] {16 * stepMillis + 1, 0}, Arrays.copyOfRange(myDrums.noteTimes, 9, 11));
        assertEquals(0, myDrums.noteTypes[9]);

        drums.findViewById(R.id.Button_Play).performClick();
        waitMillis(300);
        drums.stop_track(null);
        assertTrue(sounds().wasResourcePlayed(R.raw.r808kick));
        assertTrue(sounds().wasResourcePlayed(R.raw.r808snare));

        for (int[] row : myDrums.patternGrid) {
            Arrays.fill(row, 0);
        }
        myDrums.tempo = 90;
        seq = open();
        assertEquals(2, myDrums.patternGrid[5][17]);
        assertEquals(1, myDrums.patternGrid[6][19]);
        assertEquals(3, myDrums.patternGrid[7][21]);
        assertEquals("120", text(R.id.bpm_display));
        assertEquals(R.drawable.btnf, image(step(7, 5)));
    }

    @Test
    public void usingPatternsOverARecordedTrackAsksFirst() throws Exception {
        myDrums.noteTimes[0] = 0;
        drums.findViewById(R.id.Button_Rec).performClick();
        tapPad(drums, 2);
        drums.stop_track(null);
        long recorded = myDrums.noteTimes[0];
        myDrums.patternGrid[1][17] = 2;
        click("Use");
        assertEquals("Overwrite track?", latestDialogText(R.id.dialog_box_text));
        assertEquals(recorded, myDrums.noteTimes[0]);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_box_yes).performClick();
        assertEquals(1, myDrums.noteTimes[0]);
        assertEquals(myDrums.pitchTable[1], myDrums.notePitches[1], 0f);
    }
}
