/*
 * Robolectric tests of the main screen's Load and Save menus for tracks, MIDI files and machines,
 * and of the places files are listed from. Helpers click a menu button found by its text and pick
 * Machine, Track or MIDI in the select dialog. They then type a name or pick a listed file and
 * answer the yes/no dialog. recordTrack makes a short track by tapping pads between Rec and stop.
 * Checks read toasts, message dialogs, the files in the app's folders and the note arrays
 * noteTimes, notePitches and noteTypes, where a 0 type follows the last note.
 */
package com.ralbedex.dMachine;

import static com.ralbedex.dMachine.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private myDrums drums;

    @After
    public void stopActivity() {
        AppStartTest.launched.pause().stop().destroy();
    }

    private File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** Menu button Load or Save, then Machine, Track or MIDI in the select dialog. */
    private Dialog open(String menuText, int option) {
        ViewGroup menu = drums.findViewById(R.id.Menu);
        // Every child of the menu is taken as a Button; the one whose text matches is clicked,
        // then the option button in the select dialog it opens.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((Button) menu.getChildAt(i)).getText().toString().equals(menuText)) {
                menu.getChildAt(i).performClick();
            }
        }
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        ShadowLooper.idleMainLooper();
        // Returns the dialog the option opened, the save or the load dialog.
        return ShadowDialog.getLatestDialog();
    }

    private void save(int option, String name) {
        Dialog dialog = open("Save", option);
        ((EditText) dialog.findViewById(R.id.dialog_save_filename)).setText(name);
        // The save button answers with a toast, or with a message dialog for a refusal or an
        // overwrite question.
        dialog.findViewById(R.id.dialog_save_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> listed(Dialog dialog, int listId) {
        ListView list = dialog.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    private static void pick(Dialog dialog, int listId, String name) {
        ListView list = dialog.findViewById(listId);
        int position = listed(dialog, listId).indexOf(name);
        // The click carries the adapter's row view at that position, and the name must be listed,
        // as indexOf gives -1 otherwise.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private void load(int option, String name) {
        pick(open("Load", option), R.id.dialog_load_list, name);
    }

    private static void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_box_yes).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void recordTrack(int... pads) throws InterruptedException {
        // The first note time is zeroed, as the tests also do before a load; Rec then records one
        // tap per pad with 60 ms between taps, and stop_track ends the take.
        myDrums.noteTimes[0] = 0;
        drums.findViewById(R.id.Button_Rec).performClick();
        for (int pad : pads) {
            tapPad(drums, pad);
            Thread.sleep(60);
        }
        drums.stop_track(null);
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    @Test
    public void trackSavesAndLoadsBack() throws Exception {
        drums = startDrums();
        recordTrack(1, 2, 3);
        // Copies of the take, compared after a second take on pad 8 replaces it and beat.trk is
        // loaded back.
        long[] times = myDrums.noteTimes.clone();
        float[] pitches = myDrums.notePitches.clone();
        save(R.id.dialog_select_track, "beat");
        assertEquals("Saved", latestToastText());
        assertTrue(new File(filesDir(), "beat.trk").isFile());

        recordTrack(8);
        load(R.id.dialog_select_track, "beat.trk");
        assertEquals("Loaded", latestToastText());
        assertArrayEquals(times, myDrums.noteTimes);
        assertArrayEquals(pitches, myDrums.notePitches, 0f);
    }

    @Test
    public void trackSaveAndLoadRefusals() throws Exception {
        drums = startDrums();
        // There is no take yet, so the track save answers with a message.
        save(R.id.dialog_select_track, "none");
        assertEquals("No active track", latestDialogText(R.id.dialog_box_text));
        recordTrack(4);
        // An empty name and a name with a slash are refused. kept.trk saves as given, and saving
        // kept again asks to overwrite, so .trk is added to a bare name.
        save(R.id.dialog_select_track, "");
        assertEquals("Invalid filename", latestDialogText(R.id.dialog_box_text));
        save(R.id.dialog_select_track, "a/b");
        assertEquals("Invalid filename", latestDialogText(R.id.dialog_box_text));
        save(R.id.dialog_select_track, "kept.trk");
        long[] kept = myDrums.noteTimes.clone();
        recordTrack(5);
        save(R.id.dialog_select_track, "kept");
        assertEquals("Overwrite file?", latestDialogText(R.id.dialog_box_text));
        yes();
        // After yes, kept.trk holds the pad 5 take, so loading it gives times unlike the pad 4
        // take and pad 5's pitch first.
        myDrums.noteTimes[0] = 0;
        load(R.id.dialog_select_track, "kept.trk");
        assertFalse(Arrays.equals(kept, myDrums.noteTimes));
        assertEquals(myDrums.pitchTable[5], myDrums.notePitches[0], 0f);

        // 40001 zero bytes are refused as an invalid track, while a short text file fails while
        // loading.
        write(new File(filesDir(), "big.trk"), new byte[40001]);
        load(R.id.dialog_select_track, "big.trk");
        assertEquals("Invalid track file", latestToastText());
        write(new File(filesDir(), "junk.trk"), "not a track".getBytes());
        load(R.id.dialog_select_track, "junk.trk");
        assertEquals("Load failed", latestToastText());
    }

    @Test
    public void midiSavesAndLoadsBackToTheSamePads() throws Exception {
        drums = startDrums();
        recordTrack(5, 6, 2);
        // Taps on pads 5, 6 and 2 save as groove.mid, which lists one track, Track 1. Picking it
        // loads two entries per tap, type 2 then type 1 on the same pad, with type 0 after the
        // sixth.
        save(R.id.dialog_select_midi, "groove");
        assertEquals("Saved", latestToastText());
        myDrums.noteTimes[0] = 0;
        load(R.id.dialog_select_midi, "groove.mid");
        Dialog tracks = ShadowDialog.getLatestDialog();
        assertEquals(List.of("Track 1"), listed(tracks, R.id.dialog_tracks_list));
        pick(tracks, R.id.dialog_tracks_list, "Track 1");
        assertEquals("Loaded", latestToastText());
        int[] pads = {5, 5, 6, 6, 2, 2};
        for (int i = 0; i < pads.length; i++) {
            assertEquals(myDrums.pitchTable[pads[i]], myDrums.notePitches[i], 0f);
            assertEquals(i % 2 == 0 ? 2 : 1, myDrums.noteTypes[i]);
        }
        // The first two taps were 60 ms apart; at least 31 ms of that must survive the conversion
        // to ticks and back.
        assertTrue(myDrums.noteTimes[2] - myDrums.noteTimes[0] >= 31);
        assertEquals(0, myDrums.noteTypes[6]);
    }

    @Test
    public void midiTracksAreNamedAndEmptyOnesRefused() throws Exception {
        drums = startDrums();
        byte[] named = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 2, 3, -64,
                'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, -1, 3, 4, 'D', 'r', 'u', 'm', 0, -1, 47, 0,
                'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, -103, 36, 100, -96, 0, -119, 36, 0, 0, -1, 47, 0};
        // In this hand-built file the first track is listed by its name, Drum, and loads as empty,
        // while the second has no name and is listed by its number.
        write(new File(filesDir(), "two.mid"), named);
        load(R.id.dialog_select_midi, "two.mid");
        Dialog tracks = ShadowDialog.getLatestDialog();
        assertEquals(List.of("Drum", "Track 2"), listed(tracks, R.id.dialog_tracks_list));
        pick(tracks, R.id.dialog_tracks_list, "Track 2");
        assertEquals("Loaded", latestToastText());
        // The second track's first note lands on pad 5.
        assertEquals(myDrums.pitchTable[5], myDrums.notePitches[0], 0f);
        // a two-byte delta of 4096 ticks at 960 ticks a quarter and 120 bpm: 4096 ticks of 0.52 ms
        assertEquals(myDrums.noteTimes[0] + 2133, myDrums.noteTimes[1]);

        load(R.id.dialog_select_midi, "two.mid");
        pick(ShadowDialog.getLatestDialog(), R.id.dialog_tracks_list, "Drum");
        assertEquals("Empty track", latestToastText());
        // A file holding just the four header letters fails to load.
        write(new File(filesDir(), "short.mid"), "MThd".getBytes());
        load(R.id.dialog_select_midi, "short.mid");
        assertEquals("Load failed", latestToastText());
    }

    @Test
    public void midiLoadReadsBytesPlaysPadKeysOnlyAndResavesTheFirstNote() throws Exception {
        setPrefs("set_loop", "false");
        drums = startDrums();
        // A UTF-8 track name with a non-ASCII letter; the list shows its bytes read one per
        // character as ISO-8859-1.
        byte[] name = "Große Trommel".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 3, 1, -32,
                'M', 'T', 'r', 'k', 0, 0, 0, (byte) (name.length + 15), 0, -1, 3, (byte) name.length});
        file.write(name);
        // tempo 500000 us a quarter at 480 ticks: 1.04 ms a tick; quarter-note deltas are 0x83 0x60
        file.write(new byte[] {0, -1, 81, 3, 7, -95, 32, 0, -1, 47, 0,
                'M', 'T', 'r', 'k', 0, 0, 0, 31, 0, -1, 3, 5, 'H', 'a', 't', 's', '2',
                0, -103, 42, 100, -125, 96, -119, 42, 0, 0, -103, 46, 100, -125, 96, -119, 46, 0, 0, -1, 47, 0,
                'M', 'T', 'r', 'k', 0, 0, 0, 16, 0, -103, 36, 100, 100, -103, 44, 100, 100, -103, 40, 100, 0, -1, 47, 0});
        write(new File(filesDir(), "hats.mid"), file.toByteArray());
        load(R.id.dialog_select_midi, "hats.mid");
        Dialog tracks = ShadowDialog.getLatestDialog();
        // Three tracks: the first by its raw name, the second named Hats2, and the third unnamed
        // and listed by number.
        assertEquals(List.of(new String(name, StandardCharsets.ISO_8859_1), "Hats2", "Track 3"),
                listed(tracks, R.id.dialog_tracks_list));
        pick(tracks, R.id.dialog_tracks_list, "Track 3");
        // key 44 is no pad's: its delta counts, it stores no entry, and the track saves as a whole MIDI file
        assertArrayEquals(new long[] {2, 2, 0}, Arrays.copyOf(myDrums.noteTypes, 3));
        assertArrayEquals(new float[] {myDrums.pitchTable[5], myDrums.pitchTable[6]}, Arrays.copyOf(myDrums.notePitches, 2), 0f);
        assertEquals(myDrums.noteTimes[0] + 208, myDrums.noteTimes[1]);
        save(R.id.dialog_select_midi, "pedalcopy");
        byte[] saved = java.nio.file.Files.readAllBytes(new File(filesDir(), "pedalcopy.mid").toPath());
        // In a MIDI file the first track's four-byte length ends at byte 21. Its low two bytes
        // equal the count of everything after byte 21, so the resave holds a single track running
        // to the end.
        assertEquals(saved.length - 22, (saved[20] & 0xff) << 8 | saved[21] & 0xff);
        assertArrayEquals(new byte[] {0, -103, 36, 100, 7, -103, 40, 100, 1, -1, 47, 0},
                Arrays.copyOfRange(saved, 46, saved.length));
        // the "ße " of the track name reads as a note of key 101, which no pad plays
        load(R.id.dialog_select_midi, "hats.mid");
        pick(ShadowDialog.getLatestDialog(), R.id.dialog_tracks_list, new String(name, StandardCharsets.ISO_8859_1));
        assertEquals("Empty track", latestToastText());

        load(R.id.dialog_select_midi, "hats.mid");
        pick(ShadowDialog.getLatestDialog(), R.id.dialog_tracks_list, "Hats2");
        // Hats2 loads as pad 8 then pad 7, each as a type 2 and a type 1 entry 500 ms apart. The
        // second note starts as the first ends, and type 0 follows.
        float hat = myDrums.pitchTable[8];
        float openHat = myDrums.pitchTable[7];
        assertArrayEquals(new float[] {hat, hat, openHat, openHat, 0f}, Arrays.copyOf(myDrums.notePitches, 5), 0f);
        assertArrayEquals(new long[] {2, 1, 2, 1, 0}, Arrays.copyOf(myDrums.noteTypes, 5));
        long start = myDrums.noteTimes[0];
        assertArrayEquals(new long[] {start + 500, start + 500, start + 1000},
                Arrays.copyOfRange(myDrums.noteTimes, 1, 4));
        // Play runs until pad 7's sound is heard; pad 8's is heard once, so its type 1 entry plays
        // nothing.
        drums.findViewById(R.id.Button_Play).performClick();
        waitFor(() -> sounds().wasResourcePlayed(R.raw.r808o_hat));
        drums.stop_track(null);
        assertEquals(1, sounds().getResourcePlaybacks(R.raw.r808c_hat).size());

        // A resave of this track and a reload keep pad 8 as the first note, with type 2.
        save(R.id.dialog_select_midi, "again");
        load(R.id.dialog_select_midi, "again.mid");
        pick(ShadowDialog.getLatestDialog(), R.id.dialog_tracks_list, "Track 1");
        assertEquals(hat, myDrums.notePitches[0], 0f);
        assertEquals(2, myDrums.noteTypes[0]);
    }

    @Test
    public void machineSavesAsAFolderAndLoadsBackAsTheCustomPatch() throws Exception {
        drums = startDrums();
        // Straight after start, the machine save is refused with a message.
        save(R.id.dialog_select_machine, "first");
        assertEquals("Empty machine", latestDialogText(R.id.dialog_box_text));

        // After gen_config writes the edited pad 1 and a pad1.wav exists, the save makes kit.mcn a
        // folder holding machine.cfg and pad1.wav.
        myDrums.padNames[1] = "Boom";
        myDrums.padPans[1] = 40;
        myDrums.gen_config();
        write(new File(filesDir(), "pad1.wav"), new byte[] {1, 2, 3});
        save(R.id.dialog_select_machine, "kit");
        assertEquals("Saved", latestToastText());
        File folder = new File(filesDir(), "kit.mcn");
        assertTrue(new File(folder, "machine.cfg").isFile());
        assertTrue(new File(folder, "pad1.wav").isFile());

        // The app's own machine.cfg is deleted and pad 1 renamed; the load restores name and pan
        // from the folder, copies machine.cfg back and selects machine 12.
        new File(filesDir(), "machine.cfg").delete();
        myDrums.padNames[1] = "Crash";
        load(R.id.dialog_select_machine, "kit.mcn");
        assertEquals("Loaded", latestToastText());
        assertEquals(12, myDrums.patchNumber);
        assertEquals("12", prefs().getString("set_patch", ""));
        assertEquals("Boom", myDrums.padNames[1]);
        assertEquals(40, myDrums.padPans[1]);
        assertTrue(new File(filesDir(), "machine.cfg").isFile());

        // A plain file named flat.mcn is not loaded as a machine.
        write(new File(filesDir(), "flat.mcn"), new byte[] {1});
        load(R.id.dialog_select_machine, "flat.mcn");
        assertEquals("Not a Machine", latestToastText());
        // a file in the way of the machine's folder: the copies fail and the save says so
        save(R.id.dialog_select_machine, "flat");
        yes();
        assertEquals("Save failed", latestToastText());
    }

    @Test
    public void longClickDeletesAListedFileAfterAsking() throws Exception {
        drums = startDrums();
        // A long-click on the first row, a.trk, followed by yes deletes it, reports Deleted and
        // leaves only b.trk in the still open list.
        write(new File(filesDir(), "a.trk"), new byte[] {1});
        write(new File(filesDir(), "b.trk"), new byte[] {1});
        Dialog dialog = open("Load", R.id.dialog_select_track);
        ListView list = dialog.findViewById(R.id.dialog_load_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Delete file?", latestDialogText(R.id.dialog_box_text));
        yes();
        assertEquals("Deleted", latestToastText());
        assertFalse(new File(filesDir(), "a.trk").exists());
        assertEquals(List.of("b.trk"), listed(dialog, R.id.dialog_load_list));
    }

    @Test
    public void sourcesPickStorageOrADocumentTree() throws Exception {
        // Registers ExternalStorageProvider, reading from a cache folder, as an exported documents
        // provider guarded by MANAGE_DOCUMENTS. It is made findable through the documents provider
        // interface so the app's tree request can resolve to it.
        File tree = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
        tree.mkdirs();
        ExternalStorageProvider.folder = tree;
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.name = ExternalStorageProvider.class.getName();
        info.packageName = "com.android.externalstorage";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addOrUpdateProvider(info);
        shadowOf(pm).addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        drums = startDrums();
        // A track in the app's external files folder; the storage button lists it and stores
        // source 1.
        write(new File(drums.getExternalFilesDir(null), "outside.trk"), new byte[] {1});
        Dialog dialog = open("Load", R.id.dialog_select_track);
        dialog.findViewById(R.id.dialog_load_storage).performClick();
        assertEquals(List.of("outside.trk"), listed(dialog, R.id.dialog_load_list));
        assertEquals(1, prefs().getInt("source", 0));
        dialog.dismiss();

        recordTrack(7, 3);
        long[] times = myDrums.noteTimes.clone();
        dialog = open("Save", R.id.dialog_select_track);
        // The downloads button asks for a document tree. Answering with the provider's root tree
        // keeps its URI as treeUri and sets source 2, and the save then lands in the cache folder
        // behind it.
        dialog.findViewById(R.id.dialog_load_downloads).performClick();
        Intent request = shadowOf(drums).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider.ROOT_ID);
        shadowOf(drums).receiveResult(request, Activity.RESULT_OK, new Intent().setData(treeUri));
        assertEquals(treeUri.toString(), prefs().getString("treeUri", ""));
        assertEquals(2, prefs().getInt("source", 0));
        ((EditText) dialog.findViewById(R.id.dialog_save_filename)).setText("intree");
        dialog.findViewById(R.id.dialog_save_save).performClick();
        assertEquals("Saved", latestToastText());
        assertTrue(new File(tree, "intree.trk").length() > 0);

        // Loading from the tree lists intree.trk and reads it back with the saved times; a
        // long-click and yes then delete it from the folder and empty the list.
        myDrums.noteTimes[0] = 0;
        dialog = open("Load", R.id.dialog_select_track);
        assertEquals(List.of("intree.trk"), listed(dialog, R.id.dialog_load_list));
        pick(dialog, R.id.dialog_load_list, "intree.trk");
        assertArrayEquals(times, myDrums.noteTimes);

        dialog = open("Load", R.id.dialog_select_track);
        ListView list = dialog.findViewById(R.id.dialog_load_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        yes();
        assertFalse(new File(tree, "intree.trk").exists());
        assertTrue(listed(dialog, R.id.dialog_load_list).isEmpty());
    }
}
