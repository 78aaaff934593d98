/*
 * Robolectric tests of the kit and effect pickers, the machine editor and the per-pad screen myPad
 * that the editor opens. Each test starts the main screen with startDrums and opens screens with
 * AppStartTest.openStarted. It then checks the static arrays of myDrums, label texts, preferences,
 * files in the app's files folder and what the recording sound pool played. Sliders are moved by
 * setting the bar and then calling onProgressChanged with fromUser true. Pickers are answered
 * through the list in the latest dialog, and finishSerialTasks runs queued background work such as
 * sample loads or a recording.
 */
package com.ralbedex.dMachine;

import static com.ralbedex.dMachine.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditorPadTest {
    private myDrums drums;

    /**
     * Runs after every test: clears the microphone source, then pauses, stops and destroys each
     * opened screen and lastly the launcher.
     */
    @After
    public void stopActivity() {
        ShadowAudioRecord.clearSource();
        for (org.robolectric.android.controller.ActivityController<?> screen : AppStartTest.opened) {
            screen.pause().stop().destroy();
        }
        AppStartTest.opened.clear();
        AppStartTest.launched.pause().stop().destroy();
    }

    private File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private myEditor openEditor() {
        drums.findViewById(R.id.RadioEdit).performClick();
        return (myEditor) AppStartTest.openStarted(drums, myEditor.class, R.id.text1);
    }

    private myPad openPad(myEditor editor, int pad) {
        // Entry 0 is never picked, so pad numbers 1 to 8 index the label ids directly; pad 3 picks
        // text3.
        View label = editor.findViewById(new int[] {0, R.id.text1, R.id.text2, R.id.text3,
                R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8}[pad]);
        tapView(editor, label);
        return (myPad) AppStartTest.openStarted(editor, myPad.class, R.id.dialog_sb_volume);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a picker on the pad screen and picks a position in it. */
    private static void pick(myPad pad, int pickerId, int position) {
        pad.findViewById(pickerId).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_list);
        // The dialog's list gets an item click at that position, and idling the looper lets the
        // pick take effect before the caller checks it.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void slide(myPad pad, int barId, int value) {
        SeekBar bar = pad.findViewById(barId);
        bar.setProgress(value);
        // setProgress moves the bar; calling the listener directly with fromUser true makes the
        // screen store the value as a user's move would.
        pad.onProgressChanged(bar, value, true);
    }

    @Test
    public void kitPickLoadsThatKitsSamples() throws Exception {
        drums = startDrums();
        drums.findViewById(R.id.RadioIns).performClick();
        Activity kits = AppStartTest.openStarted(drums, myInstruments.class, R.id.RadioButtonI03);
        // Picking kit 3 closes the kit screen and keeps 3 in the set_patch preference.
        kits.findViewById(R.id.RadioButtonI03).performClick();
        assertTrue(kits.isFinishing());
        assertEquals("3", prefs().getString("set_patch", ""));
        // Pausing and resuming the main screen makes it take up the new kit, and finishSerialTasks
        // then runs the queued loads so that sample ids and sounds are in place.
        AppStartTest.launched.pause().resume();
        finishSerialTasks();
        // Pad 1 of kit 3 is sample id 3 * 8 + 1 = 25.
        assertEquals(3 * 8 + 1, myDrums.padSampleIds[1]);
        tapPad(drums, 1);
        assertTrue(sounds().wasResourcePlayed(R.raw.r707crash));
    }

    private static int background(Activity activity, int id) {
        // Reads, through the drawable's shadow, which resource a view's background was made from,
        // so that wires and skins compare by id.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void effectsSetTheDefaultsAndTheirWires() throws Exception {
        drums = startDrums();
        drums.findViewById(R.id.Logo).performClick();
        Activity fx = AppStartTest.openStarted(drums, myEffects.class, R.id.checkBox1);
        // After E01, E15 and checkbox 2, the defaults and the pad 4 and pad 8 entries below hold
        // the new values, and all three wire strips show new drawables.
        fx.findViewById(R.id.RadioButtonE01).performClick();
        fx.findViewById(R.id.RadioButtonE15).performClick();
        fx.findViewById(R.id.checkBox2).performClick();
        assertEquals(1, myDrums.defaultLayer);
        assertEquals(1, myDrums.padLayerModes[4]);
        assertEquals(2, myDrums.defaultLayerType);
        assertEquals(2, myDrums.defaultPlayMode);
        assertEquals(2, myDrums.padLayerTypes[4]);
        assertEquals(2, myDrums.padPlayModes[8]);
        assertEquals(R.drawable.effect_wire_3_2, background(fx, R.id.linearLayout1));
        assertEquals(R.drawable.effect_wire_2_5, background(fx, R.id.linearLayout2));
        assertEquals(R.drawable.effect_wire_5_3, background(fx, R.id.linearLayout3));

        // On machine 12, E14 moves only the default layer type to 4 and leaves pad 4's own type 1,
        // while the middle wire still follows the new default.
        myDrums.patchNumber = 12;
        myDrums.padLayerTypes[4] = 1;
        fx.findViewById(R.id.RadioButtonE14).performClick();
        assertEquals(4, myDrums.defaultLayerType);
        assertEquals(1, myDrums.padLayerTypes[4]);
        assertEquals(R.drawable.effect_wire_2_4, background(fx, R.id.linearLayout2));
    }

    @Test
    public void editorShowsThePadsResetsThemAndKeepsTheMachine() throws Exception {
        drums = startDrums();
        myEditor editor = openEditor();
        assertEquals("Clap", text(editor, R.id.text4));
        assertEquals(R.drawable.pad1, background(editor, R.id.text4));
        myDrums.padNames[2] = "Bongo";
        // onResume rereads padNames, so a name changed in memory shows without reopening the
        // editor.
        editor.onResume();
        assertEquals("Bongo", text(editor, R.id.text2));
        // The menu on label 1 asks to reset the machine; yes puts back the default names and
        // leaves machine.cfg in the files folder.
        editor.menu(editor.findViewById(R.id.text1));
        assertEquals("Reset machine?", latestDialogText(R.id.dialog_box_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_box_yes).performClick();
        assertEquals("Tom", text(editor, R.id.text2));
        assertTrue(new File(filesDir(), "machine.cfg").isFile());

        myDrums.padNames[2] = "Bongo";
        // Whatever lastPatch holds, Use, found by its text among the touchables, finishes the
        // editor on machine 12 and stores 12 as set_patch.
        myDrums.lastPatch = 5;
        for (View view : editor.findViewById(android.R.id.content).getTouchables()) {
            if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals("Use")) {
                view.performClick();
            }
        }
        assertTrue(editor.isFinishing());
        assertEquals(12, myDrums.patchNumber);
        assertEquals("12", prefs().getString("set_patch", ""));
        // padNames is set back to Tom, yet after the pause and resume pad 2 shows Bongo, so the
        // main screen takes machine 12's names from what Use saved rather than from memory.
        myDrums.padNames[2] = "Tom";
        AppStartTest.launched.pause().resume();
        assertEquals("Bongo", ((TextView) drums.findViewById(R.id.pad2)).getText().toString());

        myDrums.patchNumber = 4;
        myEditor second = openEditor();
        // Closing an editor without Use leaves the loaded patch, here 4, as it was.
        second.close(null);
        assertEquals(4, myDrums.patchNumber);
    }

    @Test
    public void padScreenEditsAreKeptBySelectAndPutBackByClose() throws Exception {
        drums = startDrums();
        myEditor editor = openEditor();
        myPad pad = openPad(editor, 3);
        assertEquals(3, myPad.padIndex);
        assertEquals("Rim", ((TextView) pad.findViewById(R.id.dialog_tx_text)).getText().toString());
        // Panning 30 reads L 70%, that is 70 below the centre of 100; tuning 150 reads +50%.
        slide(pad, R.id.dialog_sb_volume, 50);
        slide(pad, R.id.dialog_sb_panning, 30);
        slide(pad, R.id.dialog_sb_tuning, 150);
        slide(pad, R.id.dialog_sb_level, 40);
        slide(pad, R.id.dialog_sb_delay, 249);
        assertEquals(0.25f, myDrums.padVelocities[3], 0f);
        assertEquals("L 70%", text(pad, R.id.dialog_tx_panning));
        assertEquals(1.5f, myDrums.padPitches[3], 0f);
        assertEquals("+50%", text(pad, R.id.dialog_tx_tuning));
        assertEquals(0.4f, myDrums.padAftertouch[3], 0f);
        assertEquals("250ms", text(pad, R.id.dialog_tx_delay));
        // Sound list position 97 gives sample id 105; the effect, play-mode, look and face pickers
        // store positions 3, 1, 5 and 4 as they are.
        pick(pad, R.id.dialog_tx_sound, 97);
        assertEquals(105, myDrums.padSampleIds[3]);
        assertEquals("Tom Crash", text(pad, R.id.dialog_tx_sound));
        pick(pad, R.id.dialog_tx_effect2, 3);
        pick(pad, R.id.dialog_tx_effect3, 1);
        pick(pad, R.id.dialog_tx_look, 5);
        pick(pad, R.id.dialog_tx_face, 4);
        assertEquals(3, myDrums.padLayerTypes[3]);
        assertEquals(1, myDrums.padPlayModes[3]);
        assertEquals(5, myDrums.padSkins[3]);
        assertEquals(4, myDrums.padFontModes[3]);
        assertEquals("Monospace italic", text(pad, R.id.dialog_tx_face));

        finishSerialTasks();
        // With the new sample loaded, plays sounds tomcrash twice: the second at pitch 1.5 times
        // 1.0025, the first with a left volume of 0.25 times 0.6.
        pad.plays(null);
        assertEquals(2, sounds().getResourcePlaybacks(R.raw.tomcrash).size());
        assertEquals(1.5f * 1.0025f, sounds().getResourcePlaybacks(R.raw.tomcrash).get(1).rate, 1e-4f);
        assertEquals(0.25f * 0.6f, sounds().getResourcePlaybacks(R.raw.tomcrash).get(0).leftVolume, 1e-4f);

        // center sets the pan text to Center, and select stores it as pan 100 together with the
        // name typed into the text field.
        pad.center(null);
        assertEquals("Center", text(pad, R.id.dialog_tx_panning));
        ((TextView) pad.findViewById(R.id.dialog_tx_text)).setText("Block");
        pad.select(null);
        assertEquals("Block", myDrums.padNames[3]);
        assertEquals(100, myDrums.padPans[3]);

        // A second visit changes volume, tuning, sound and name and then closes; level, sample id
        // and name stay as the earlier select stored them.
        myPad again = openPad(editor, 3);
        slide(again, R.id.dialog_sb_volume, 10);
        slide(again, R.id.dialog_sb_tuning, 180);
        pick(again, R.id.dialog_tx_sound, 2);
        ((TextView) again.findViewById(R.id.dialog_tx_text)).setText("Nope");
        again.close(null);
        assertEquals(0.25f, myDrums.padVelocities[3], 0f);
        assertEquals(105, myDrums.padSampleIds[3]);
        assertEquals("Block", myDrums.padNames[3]);
        // Reopening and playing pad 3 uses rate 1.5 from the kept tuning, not the dropped 180
        // setting.
        openPad(editor, 3).plays(null);
        assertEquals(1.5f, ((RecordingSoundPool) sounds()).stream(myDrums.streamIds[3])[0], 1e-4f);
    }

    @Test
    public void slidersShowWhatTheyStoreAndTheSoundListSkipsTheEmptyKit() throws Exception {
        drums = startDrums();
        myPad pad = openPad(openEditor(), 2);
        // Above 100 the tuning reads the excess as a percent: 130 reads +30%.
        slide(pad, R.id.dialog_sb_tuning, 130);
        assertEquals("+30%", text(pad, R.id.dialog_tx_tuning));
        // Each bar is set to a value and read back after updateControls rebuilds the bars from
        // storage; 57 on tuning stores 0.785, which is 1 - 0.43 / 2, and reads -43%.
        int[][] settings = {{R.id.dialog_sb_volume, 70}, {R.id.dialog_sb_panning, 160}, {R.id.dialog_sb_tuning, 57},
                {R.id.dialog_sb_level, 53}, {R.id.dialog_sb_delay, 0}};
        for (int[] setting : settings) {
            slide(pad, setting[0], setting[1]);
        }
        assertEquals(0.785f, myDrums.padPitches[2], 1e-6f);
        assertEquals("-43%", text(pad, R.id.dialog_tx_tuning));
        // Panning 160 reads 60% R, 60 above the centre of 100, and delay 0 stores echo delay 1.
        assertEquals("60% R", text(pad, R.id.dialog_tx_panning));
        assertEquals(1, myDrums.padEchoDelays[2]);
        myPad.updateControls();
        for (int[] setting : settings) {
            assertEquals(setting[1], ((SeekBar) pad.findViewById(setting[0])).getProgress());
        }
        assertEquals("70%", text(pad, R.id.dialog_tx_volume));
        assertEquals("53%", text(pad, R.id.dialog_tx_level));
        // Position 96 stores id 96, while position 97 stored 105 earlier, so the eight ids after
        // 96 are left out of the list.
        myDrums.padSampleIds[2] = 96;
        myPad.updateControls();
        assertEquals("Acoustic 2 C-Hat", text(pad, R.id.dialog_tx_sound));
        myDrums.padSampleIds[2] = 144;
        myPad.updateControls();
        assertEquals("Guiro", text(pad, R.id.dialog_tx_sound));
        pick(pad, R.id.dialog_tx_sound, 96);
        assertEquals(96, myDrums.padSampleIds[2]);
    }

    private static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void importsCopiesAPickedFileToThePadsOwnSample() throws Exception {
        drums = startDrums();
        // Four files are written, yet the import list shows three. Once gone.mp3 is deleted,
        // positions 0 and 1 turn out to be clip.wav and huge.ogg, so pad1.wav is the file left
        // out.
        write(new File(filesDir(), "clip.wav"), 1000);
        write(new File(filesDir(), "huge.ogg"), 262144);
        write(new File(filesDir(), "gone.mp3"), 10);
        write(new File(filesDir(), "pad1.wav"), 10);
        myPad pad = openPad(openEditor(), 4);
        pad.imports(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_load_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("clip.wav", list.getAdapter().getItem(0));

        // A long-click on position 1, gone.mp3, asks before deleting; yes removes the file, and
        // the open list drops to two.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals("Delete file?", latestDialogText(R.id.dialog_box_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_box_yes).performClick();
        assertFalse(new File(filesDir(), "gone.mp3").exists());
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 is now huge.ogg at 262144 bytes and is refused; clip.wav is then copied whole
        // to pad4.wav, and the pad's sample id 0 plays that file.
        list.performItemClick(null, 1, 1);
        assertEquals("File too big", latestToastText());
        pad.imports(null);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_load_list);
        list.performItemClick(null, 0, 0);
        assertEquals("Loaded", latestToastText());
        assertEquals(1000, new File(filesDir(), "pad4.wav").length());
        assertEquals(0, myDrums.padSampleIds[4]);
        finishSerialTasks();
        pad.plays(null);
        assertTrue(sounds().wasPathPlayed(new File(filesDir(), "pad4.wav").getPath()));

        pad.clears(null);
        assertEquals("Sample cleared", latestToastText());
        assertFalse(new File(filesDir(), "pad4.wav").exists());

        // a file gone from the folder after the list was shown loads nothing
        pad.imports(null);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_load_list);
        new File(filesDir(), "clip.wav").delete();
        list.performItemClick(null, 0, 0);
        assertEquals("Load failed", latestToastText());
    }

    @Test
    public void microphoneRecordingIsNormalisedTrimmedAndSavedAsTheSample() throws Exception {
        drums = startDrums();
        myPad pad = openPad(openEditor(), 6);
        // getMinBufferSize counts bytes, so halving it gives the chunk length in 16-bit samples.
        int chunk = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
        int[] delivered = {0};
        // two discarded chunks, 10500 silent samples, then a square wave of 8192
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, delivered[0]++) {
                    // k is negative during the two discarded chunks, so they fall under the
                    // silence test too.
                    int k = delivered[0] - 2 * chunk;
                    buffer[offset + i] = (short) (k < 10500 ? 0 : (k % 2 == 0 ? 8192 : -8192));
                }
                return size;
            }
        });
        // recs first asks for the microphone permission with request code 1234; granting it and
        // returning the result starts the recording dialog.
        pad.recs(null);
        assertEquals(1234, shadowOf(pad).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        pad.onRequestPermissionsResult(1234, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Dialog recording = ShadowDialog.getLatestDialog();
        // The first run records. The bars hold four floats for each whole chunk in 88200 samples,
        // which is two seconds at 44100 Hz. Bar 5 has its bottom below its top, so it shows a
        // nonzero level.
        finishSerialTasks();
        assertNotNull(recording.findViewById(R.id.Display));
        assertEquals(4 * (88200 / chunk), myPad.waveformPoints.length);
        assertTrue(myPad.waveformPoints[4 * 5 + 3] > myPad.waveformPoints[4 * 5 + 1]);
        finishSerialTasks();
        assertEquals("Saved", latestToastText());

        byte[] wav = Files.readAllBytes(new File(filesDir(), "pad6.wav").toPath());
        assertEquals(44 + 88200 * 2, wav.length);
        assertArrayEquals(new byte[] {'R', 'I', 'F', 'F'}, java.util.Arrays.copyOf(wav, 4));
        // the lead-in is cut to the 1000-sample block before the one where the level jumps, so the
        // wave starts 500 samples in, lifted to full scale, low byte first
        assertEquals(0, wav[44 + 998] | wav[44 + 999]);
        // 0x7fff is 32767 and 0x8001 is -32767, so the wave of plus and minus 8192 comes out at
        // plus and minus 32767.
        assertArrayEquals(new byte[] {(byte) 0xff, 0x7f, 0x01, (byte) 0x80},
                java.util.Arrays.copyOfRange(wav, 44 + 1000, 44 + 1004));
        // The saved recording becomes the pad's own file under sample id 0 and plays from that
        // path once loaded.
        assertEquals(0, myDrums.padSampleIds[6]);
        finishSerialTasks();
        pad.plays(null);
        assertTrue(sounds().wasPathPlayed(new File(filesDir(), "pad6.wav").getPath()));

        // a recording that cannot be written says so
        new File(filesDir(), "pad6.wav").delete();
        // A folder in place of pad6.wav makes the write fail; one run records and the next tries
        // to save and reports the error.
        new File(filesDir(), "pad6.wav").mkdir();
        pad.recs(null);
        finishSerialTasks();
        finishSerialTasks();
        assertEquals("Cannot save or i/o error", latestToastText());
    }
}
