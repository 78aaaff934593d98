package com.ralbedex.dMachine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class myDrums extends Activity implements View.OnTouchListener, SensorEventListener {
    /**
     * Set by initSoundPool; gen_config, the toast in gen_track and both sound loaders use it, so
     * initSoundPool has to run before any of them.
     */
    public static Context appContext;
    /**
     * Looked up in onCreate; every vibrate call sits in a try block, so a missing vibrator only
     * means no buzz.
     */
    public static Vibrator vibrator;
    // sound slot -> SoundPool sound id
    private static HashMap<Integer, Integer> soundIds;
    /**
     * Released and nulled in onDestroy and whenever onResume sees lastPatch differ from
     * patchNumber, after which initSoundPool builds a new one with 64 streams.
     */
    public static SoundPool soundPool;
    /**
     * Reopened on local port 9005 in each onStart, with broadcast enabled and a 1 ms receive
     * timeout, and closed in onDestroy; every send goes through midiPacket.
     */
    public static DatagramSocket midiSocket;
    /**
     * Built over midiBuffer in onStart only when protocol is 1 or 2, each with its own destination
     * port; each send first refreshes the three bytes with setData.
     */
    public static DatagramPacket midiPacket;
    /**
     * Document tree picked by the user, restored from the "treeUri" preference in onCreate and
     * replaced in onActivityResult; listing and saving use it when storageSource is 2.
     */
    public static Uri treeUri;
    /**
     * Raw resource per sample slot, filled in onCreate in groups of eight named crash, tom, rim,
     * clap, kick, snare, open hat and closed hat; slot 0 and slots 97 to 104 hold 0. The groups
     * line up with the patchNumber * 8 + pad numbering that use_machine writes into padSampleIds.
     */
    public static int[] soundResIds = new int[145];
    /**
     * Runs the delayed echo tasks that onTouch and PlaybackTask post; being static, it is shared
     * by every instance of this activity.
     */
    public static Handler mainHandler = new Handler();
    /**
     * Stream id of each pad's latest primary voice as returned by play; the tremolo and vibrato
     * timers, the sensor callback, bending and aftertouch all retune or re-level this stream, and
     * a failed play stores 0.
     */
    public static int[] streamIds = new int[9];
    /**
     * Second voice per pad, started only for layer types 3 and 4; for other types it keeps
     * whatever id was stored last.
     */
    public static int[] secondaryStreamIds = new int[9];
    /**
     * Defaults that a per-pad value of 0 defers to; onCreate resets all three to 0 and use_machine
     * copies them into every pad.
     */
    public static int defaultLayer = 0;
    public static int defaultLayerType = 0;
    public static int defaultPlayMode = 0;
    /**
     * noteTimes, notePitches, noteTypes and noteVelocities form the active track, indexed by note;
     * the first entry whose time is 0 ends the list, and a 0 at index 0 means there is no track.
     * Recorded times are wall-clock milliseconds while gen_track and MIDI import store offsets,
     * which works because playback only uses differences between neighbours.
     */
    public static long[] noteTimes = new long[1000];
    /**
     * Holds a pitchTable value rather than a pad number; playback and MIDI export find the pad by
     * exact float comparison with pitchTable.
     */
    public static float[] notePitches = new float[1000];
    // 1 = note off, above 1 = note on
    public static long[] noteTypes = new long[1000];
    /**
     * Between 0 and 1; it scales pad velocity for playback and MIDI, and is capped at 1 when a
     * MIDI file is written.
     */
    public static float[] noteVelocities = new float[1000];
    /**
     * 0 turns MIDI output off; 1 and 2 choose the packet destination in onStart, and every send is
     * guarded by protocol > 0.
     */
    public static int protocol = 0;
    /**
     * Display density read in onCreate, used to turn dp sizes into pixels for margins, the menu
     * height and text shadows.
     */
    public static float density = 1.0F;
    /**
     * padGain holds each pad's gain after velocity, touch strength and pan, padOut the same after
     * masterVolume; the arrays have 18 slots but only 1 to 8 are written here. The tremolo timer
     * re-applies padOut, so padOut has to be refreshed whenever gains or master volume change.
     */
    public static float[] padGainLeft = new float[18];
    public static float[] padGainRight = new float[18];
    public static float[] padOutLeft = new float[18];
    public static float[] padOutRight = new float[18];
    /**
     * Pad views 1 to 8 found in onCreate; index 0 stays null.
     */
    private static TextView[] padViews = new TextView[9];
    /**
     * One row per skin, column 0 the idle and column 1 the pressed drawable; row 0 is the fallback
     * when a skin index has no row, and onStart caps the default skin at 12 to stay inside the 13
     * rows.
     */
    public static int[][] padDrawableIds = new int[13][2];
    /**
     * Overall gain from 0 to 1 taken from the volume preference; the tilt sensor moves it around
     * baseMasterVolume and clamps it back into that range.
     */
    static float masterVolume = 0.9F;
    /**
     * Step pattern read by gen_track: the row is the pad and column step + 1 holds steps 16 to
     * 1599; 0 is silent, 1 a soft hit, 3 a hit plus a second hit half a step later, any other
     * positive value a full hit.
     */
    public static int[][] patternGrid = new int[9][1601];
    /**
     * Pattern length in bars; 0 makes gen_track run to step 1599, otherwise it stops after
     * loopBars bars of sixteen steps.
     */
    public static int loopBars = 0;
    /**
     * Beats per minute; gen_track derives a step length of 15000 / tempo ms, so 120 gives 125 ms,
     * and tempo must be positive.
     */
    public static int tempo = 120;
    /**
     * Per-pad pitch multiplier; applyMachineLook copies it into padRates and the sensor callback
     * multiplies it with the tilt bend.
     */
    public static float[] padPitches = new float[9];
    /**
     * Machine settings per pad with index 0 unused, written and read as a whole by gen_config and
     * read_machine in one fixed order; for skin, font, layer type and play mode a 0 stands for the
     * matching default.
     */
    public static String[] padNames = new String[9];
    public static float[] padVelocities = new float[9];
    public static float[] padAftertouch = new float[9];
    public static int[] padFontModes = new int[9];
    public static int[] padLayerModes = new int[9];
    public static int[] padLayerTypes = new int[9];
    public static int[] padPlayModes = new int[9];
    /**
     * Stereo position 0 to 200 with 100 as centre: left gain is 1 up to 100 and falls to 0 at 200,
     * right gain climbs from 0 at 0 to 1 at 100, so 150 gives left 0.5 and right 1.
     */
    public static int[] padPans = new int[9];
    public static int[] padSkins = new int[9];
    public static int[] padSampleIds = new int[9];
    public static int[] padEchoDelays = new int[9];
    /**
     * 0 is the app's internal files folder, 1 its external files folder and 2 a document tree; it
     * also indexes the three source radio buttons in the file dialogs and is persisted as
     * "source".
     */
    public static int storageSource = 0;
    /**
     * Folder listed, saved into and deleted from when storageSource is 0 or 1.
     */
    public static String currentDir = "";
    /**
     * Name held between a save or delete request and the confirm dialog's Yes, which hands it back
     * through invokeConfirmed.
     */
    public static String pendingFileName = "";
    public static String infoText = "";
    /**
     * Set by the confirm dialog's Yes just before it re-invokes the action, so the second call
     * skips its overwrite prompt; the actions clear it again.
     */
    public static boolean overwriteConfirmed = false;
    public static String patchPref = "0";
    public static boolean vibrateEnabled = false;
    public static boolean sensorEnabled = false;
    public static int defaultPadSkin = 1;
    public static int defaultTypeface = 0;
    /**
     * Kit number; 12 selects the user machine read from machine.cfg, any other value builds the
     * default machine with sample ids patchNumber * 8 + pad.
     */
    public static int patchNumber = 0;
    /**
     * Preference-derived timing and level defaults: delays are in milliseconds and the levels are
     * percentages divided by 100.
     */
    public static int defaultEchoDelay = 500;
    public static int vibrateDuration = 33;
    public static int tremoloDelay = 100;
    public static int vibratoDelay = 500;
    public static float aftertouchLevel = 0.33F;
    public static float tremoloLevel = 0.33F;
    public static float vibratoLevel = 0.33F;
    /**
     * ORed into the low bits of every MIDI status byte; parsed from the channel preference with
     * Byte.decode, falling back to 1 when that fails.
     */
    public static byte midiChannel = 1;
    /**
     * Patch the current SoundPool was built for; onResume rebuilds when it differs from
     * patchNumber, so storing 17 in onCreate and before opening Settings forces that rebuild
     * unless patchNumber is itself 17.
     */
    public static int lastPatch = 17;
    /**
     * Picks one of eight background pairs in applyMachineLook; other values keep the current
     * backgrounds.
     */
    public static int backgroundStyle = 1;
    /**
     * Note number per pad sent in live and playback MIDI messages; MIDI files use midiPadNotes
     * instead.
     */
    public static final byte[] midiNotes = {0, 40, 41, 42, 43, 36, 37, 38, 39};
    /**
     * Single three-byte message buffer shared by every send on the UI and playback threads: status
     * ORed with midiChannel, then two data bytes.
     */
    public static byte[] midiBuffer = {0, 0, 0};
    /**
     * Current playback rate per pad; the array is final but its entries are rewritten by
     * applyMachineLook, the vibrato timer and the sensor callback, and read whenever a pad is
     * struck.
     */
    public static final float[] padRates = {1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Base rates that differ by a millionth per pad, so each plays at practically unchanged pitch
     * while also identifying its pad in notePitches through exact float equality.
     */
    public static final float[] pitchTable = {1.0F, 1.000001F, 1.000002F, 1.000003F, 1.000004F, 1.000005F, 1.000006F,
            1.000007F, 1.000008F, 1.000009F};
    private LinearLayout backgroundLayout;
    private LinearLayout containerLayout;
    public LinearLayout spacerLayout;
    private LinearLayout playGroup;
    private LinearLayout upperLayout;
    private LinearLayout logoLayout;
    private LinearLayout menuLayout;
    private TextView timeText;
    private RadioGroup radioGroup;
    private ImageView recButton;
    private ImageView playButton;
    private AdView adView;
    /**
     * Adapter over fileNames for the list in the open load or save dialog; update_list replaces it
     * on every rebuild.
     */
    private ArrayAdapter fileAdapter;
    /**
     * Names shown in the current file dialog, sorted case-insensitively; selectedIndex points into
     * this list.
     */
    private List<String> fileNames;
    private ConsentInformation consentInfo;
    /**
     * Extensions and icon of the last listing, reused when update_list is called with null and 0
     * after a delete.
     */
    private String[] lastExtensions;
    private SensorManager sensorManager;
    /**
     * Extensions and icon waiting for the document-tree picker to return through onActivityResult.
     */
    private String[] pendingExtensions;
    /**
     * List view of whichever file or track dialog opened last; update_list and load_midi set its
     * adapter.
     */
    private ListView fileList;
    /**
     * Menu layout params fetched on the UI thread in MenuSlideTask.onPreExecute, resized on a
     * background thread and applied on the UI thread by menuUpdater.
     */
    private FrameLayout.LayoutParams menuParams;
    /**
     * Position of the long-pressed file, removed from the list by update_list mode 1 after a
     * delete.
     */
    private int selectedIndex;
    private int lastIcon;
    private int pendingIcon;
    /**
     * The load/save chooser; its option handlers dismiss it before opening the next dialog.
     */
    private Dialog selectDialog;
    /**
     * Tremolo, vibrato and one-second clock timers; each is cancelled and nulled before being
     * replaced.
     */
    private Timer fadeTimer;
    private Timer rateTimer;
    private Timer tickTimer;
    private RadioButton instrumentRadio;
    private RadioButton editRadio;
    private LinearLayout parentLayout;
    /**
     * Applies menuParams on the UI thread, because MenuSlideTask changes the height from a
     * background thread.
     */
    private Runnable menuUpdater = new Runnable() {
        @Override
        public void run() {
            menuLayout.setLayoutParams(menuParams);
        }
    };
    private Handler uiHandler = new Handler();
    /**
     * Live bend per pad: the offset as a fraction of the pad rate, and the bent rate itself; both
     * return to the unbent rate on release.
     */
    private float[] bendOffsets = new float[9];
    private float[] bendRates = new float[9];
    /**
     * Tremolo phase toggled on each fade tick; the sensor callback reads it to keep dimmed pads at
     * the tremolo level.
     */
    private boolean dimmed = false;
    /**
     * Vibrato step 0 to 7, advanced by the rate timer.
     */
    private int beat = 0;
    private boolean playing = false;
    private boolean recording = false;
    // the track's player; one that stop_track or a newer start has replaced plays no further note
    private PlaybackTask playbackTask;
    private Handler timeHandler = new Handler();
    /**
     * Shared index into the note arrays, written by recording and read by playback, and reset to 0
     * by stop_track.
     */
    private int trackPosition = 0;
    /**
     * Seconds shown by timeText; -1 displays 0:00, and the clock increments before posting, so its
     * first tick also shows 0:00.
     */
    private int elapsedSeconds = -1;
    /**
     * Menu slide progress in dp from 0 to 65, which also drives the menu alpha.
     */
    public int drawerProgress = 0;
    /**
     * Half of the display cutout's left safe inset, added to the left margins of the left-hand
     * control groups.
     */
    private int cutoutInset = 0;
    /**
     * Height of the upper layout, added to the top of pads 5 to 8 in measurePads.
     */
    private int upperHeight = 0;
    private float padTextSize = 1.0F;
    /**
     * Placeholder sizes replaced in onCreate from the real display; pad padding and text size are
     * derived from them.
     */
    private float screenHeight = 768.0F;
    private float screenWidth = 1024.0F;
    /**
     * Blocks a second menu or chooser action until a dialog is dismissed or the activity resumes.
     */
    private boolean menuEnabled = true;
    /**
     * Pad bounds are measured lazily on the first touch, by which time layout has finished.
     */
    private boolean measurePending = true;
    /**
     * Formats elapsedSeconds as minutes and seconds, so 75 shows as 1:15; posted through
     * timeHandler because the clock ticks on a Timer thread.
     */
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            String text;
            if (elapsedSeconds < 0) {
                text = "0:00";
            } else {
                text = String.format("%01d", elapsedSeconds / 60) + ":"
                        + String.format("%02d", elapsedSeconds - elapsedSeconds / 60 * 60);
            }
            timeText.setText(text);
        }
    };
    /**
     * padReleased is true while a pad is up, so the next touch on it starts a new hit; padTouched
     * marks the pads under some pointer in the current touch event.
     */
    private boolean[] padReleased = new boolean[9];
    private boolean[] padTouched = new boolean[9];
    private Drawable[][] padDrawables = new Drawable[9][2];
    // per pad: [1] left, [2] top, [3] width, [4] height
    private int[][] padBounds = new int[9][5];
    /**
     * X position where a bend began on each pad; 0 means no bend has started.
     */
    private int[] bendStartX = new int[9];
    /**
     * Preference volume that the tilt sensor modulates masterVolume around.
     */
    private float baseMasterVolume = 0.9F;
    /**
     * Touch strength 0 to 1 from contact size when velocity is on, otherwise 1.
     */
    private float touchVelocity = 1.0F;
    /**
     * Parallel lists of the names and URIs found in the document tree; lookups use indexOf on the
     * name, so a name absent from the list gives -1 and the following get throws.
     */
    private ArrayList<String> treeFileNames = new ArrayList<>();
    private ArrayList<Uri> treeFileUris = new ArrayList<>();
    /**
     * Makes the next delete_file skip its list update and toast; the save methods set it before
     * deleting an entry they are about to replace.
     */
    private boolean silentDelete = false;
    /**
     * Raw preference strings read in onStart and parsed into the numeric fields with fixed
     * fallbacks.
     */
    private String keysPref = "1";
    private String vtimePref = "33";
    private String channelPref = "0";
    private String volumePref = "90";
    private String delayPref = "500";
    private String protocolPref = "0";
    private String typefacePref = "0";
    private String sensorVelocityPref = "50";
    private String sensorPositionPref = "50";
    private String backgroundPref = "1";
    private String tremLevelPref = "33";
    private String tremDelayPref = "100";
    private String vibraLevelPref = "33";
    private String afterLevelPref = "100";
    private String vibraDelayPref = "500";
    private String midiHostPref = "";
    /**
     * Boolean preferences read in onStart.
     */
    private boolean keypressSound = true;
    private boolean aftertouchEnabled = false;
    private boolean velocityEnabled = false;
    private boolean vibratoEnabled = false;
    private boolean keepScreenOn = true;
    private boolean bendMidiEnabled = false;
    private boolean bendEnabled = false;
    private boolean keepPlaying = false;
    private boolean loopPlayback = true;
    /**
     * Percent scales for tilt effects: sensorVelocity for volume, sensorPosition for pitch bend,
     * wheel values and touch bending.
     */
    private int sensorVelocity = 50;
    private int sensorPosition = 50;
    /**
     * Note number per pad used when importing and exporting MIDI files; import stops at the first
     * match, so each pad needs a distinct number.
     */
    final byte[] midiPadNotes = {0, 49, 47, 37, 39, 36, 40, 46, 42};

    /**
     * Re-applies immersive mode to the activity window once the confirm dialog has closed.
     */
    private void onBoxDismissed(DialogInterface dialog) {
        hideSystemUi(getWindow());
    }

    /**
     * Also re-enables menuEnabled, which menu_select or select cleared before the chain of dialogs
     * began.
     */
    private void onLoadDismissed(DialogInterface dialog) {
        hideSystemUi(getWindow());
        menuEnabled = true;
    }

    /**
     * Switches the load dialog to the internal files folder and lists it again.
     */
    private void selectInternalStorage(String[] extensions, int icon, View view) {
        storageSource = 0;
        currentDir = getApplicationContext().getFilesDir().getAbsolutePath();
        update_list(0, extensions, icon);
    }

    /**
     * getExternalFilesDir can return null; the exception is then printed and currentDir keeps its
     * previous folder for the listing.
     */
    private void selectExternalStorage(String[] extensions, int icon, View view) {
        storageSource = 1;
        try {
            currentDir = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        update_list(0, extensions, icon);
    }

    /**
     * Stores icon and extensions in fields because the listing happens later, in onActivityResult;
     * request code 9999 has to match the check there. The flags ask for read, write and
     * persistable access to the chosen tree.
     */
    private void selectDocumentTree(int icon, String[] extensions, View view) {
        storageSource = 2;
        pendingIcon = icon;
        try {
            pendingExtensions = extensions.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, 9999);
    }

    /**
     * Dismisses first, then calls the load method given to showLoadDialog with the tapped name;
     * anything thrown inside it arrives wrapped by invoke and is only printed.
     */
    private void onLoadFileClicked(Dialog dialog, Method method, AdapterView<?> parent, View item, int position, long id) {
        dialog.dismiss();
        try {
            method.invoke(this, fileNames.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to delete the pressed entry when its lowercased name ends in one of the dialog's
     * extensions; the confirm dialog's Yes then calls delete_file with pendingFileName. Returning
     * true consumes the long press so no ordinary click follows.
     */
    private boolean onLoadFileLongClicked(String[] extensions, AdapterView<?> parent, View item, int position, long id) {
        selectedIndex = position;
        boolean matches = false;
        for (String extension : extensions) {
            if (fileNames.get(position).toLowerCase().endsWith(extension)) {
                matches = true;
            }
        }
        if (matches) {
            pendingFileName = fileNames.get(position);
            try {
                showConfirmDialog("Delete file?", 1, myDrums.class.getMethod("delete_file", String.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Re-hides the system bars and re-enables the menu after the save dialog closes.
     */
    private void onSaveDismissed(DialogInterface dialog) {
        hideSystemUi(getWindow());
        menuEnabled = true;
    }

    /**
     * Enter from the keyboard presses the save button; returning false leaves the editor's own
     * action handling in place, and an action that comes without a key event does nothing here.
     */
    private boolean onFilenameKey(Button saveButton, TextView view, int actionId, KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            saveButton.performClick();
        }
        return false;
    }

    /**
     * Save-dialog twin of selectInternalStorage.
     */
    private void selectSaveInternalStorage(String[] extensions, int icon, View view) {
        storageSource = 0;
        currentDir = getApplicationContext().getFilesDir().getAbsolutePath();
        update_list(0, extensions, icon);
    }

    /**
     * Save-dialog twin of selectExternalStorage, keeping the old folder when the external one is
     * unavailable.
     */
    private void selectSaveExternalStorage(String[] extensions, int icon, View view) {
        storageSource = 1;
        try {
            currentDir = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        update_list(0, extensions, icon);
    }

    /**
     * Save-dialog twin of selectDocumentTree; the listing happens in onActivityResult.
     */
    private void selectSaveDocumentTree(int icon, String[] extensions, View view) {
        storageSource = 2;
        pendingIcon = icon;
        try {
            pendingExtensions = extensions.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, 9999);
    }

    /**
     * Tapping a listed file copies its name into the field, which makes the save prompt for
     * overwrite.
     */
    private void onSaveFileClicked(EditText filenameField, AdapterView<?> parent, View item, int position, long id) {
        filenameField.setText(fileNames.get(position));
    }

    /**
     * Same delete offer as in the load dialog.
     */
    private boolean onSaveFileLongClicked(String[] extensions, AdapterView<?> parent, View item, int position, long id) {
        selectedIndex = position;
        boolean matches = false;
        for (String extension : extensions) {
            if (fileNames.get(position).toLowerCase().endsWith(extension)) {
                matches = true;
            }
        }
        if (matches) {
            pendingFileName = fileNames.get(position);
            try {
                showConfirmDialog("Delete file?", 1, myDrums.class.getMethod("delete_file", String.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Checks the typed name, appends the first extension when it is missing, then dismisses the
     * dialog and calls the save method by reflection.
     */
    private void onSaveConfirmed(EditText filenameField, String[] extensions, Dialog dialog, Method method, View view) {
        String name = filenameField.getText().toString();
        // matches needs the whole name to be one non-word character, so "?" is refused while "a?"
        // passes; slashes are refused so the name stays a single path component.
        if (name.isEmpty() || name.matches("\\W") || name.contains("/") || name.contains("\\")) {
            showConfirmDialog("Invalid filename", 0, null);
            return;
        }
        // The check is case-insensitive, so "beat" becomes "beat.trk" while "BEAT.TRK" is kept as
        // typed.
        if (!name.toLowerCase().endsWith(extensions[0])) {
            name = name + extensions[0];
        }
        dialog.dismiss();
        try {
            method.invoke(this, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-hides the system bars after the MIDI track dialog closes.
     */
    private void onMidiDismissed(DialogInterface dialog) {
        hideSystemUi(getWindow());
    }

    /**
     * Turns the chosen track of a parsed MIDI file into the active track, replacing the note
     * arrays. Each note event's delta comes from the one or two bytes just before its status byte,
     * is scaled by tickMillis and accumulated into time; only keys found in midiPadNotes become
     * entries.
     */
    private void onMidiTrackClicked(int[] trackStarts, int[] trackEnds, byte[] data, float tickMillis, Dialog dialog,
            AdapterView<?> parent, View item, int position, long id) {
        for (int i = 0; i < 1000; i++) {
            noteTimes[i] = 0L;
            noteTypes[i] = 0L;
            notePitches[i] = 0.0F;
            noteVelocities[i] = 0.0F;
        }
        // List position 0 is track 1, because load_midi fills trackStarts from index 1.
        int track = position + 1;
        int note = 0;
        boolean empty = true;
        float pitch = 0.0F;
        // time 1 on the first entry marks a sequencer track
        long time = 2L;
        for (int pos = trackStarts[track]; pos < trackEnds[track]; pos++) {
            // note on
            if ((data[pos] & 0xff) >> 4 == 9 && data[pos + 1] >= 0 && data[pos + 2] >= 0) {
                byte deltaHigh = data[pos - 2];
                // Two-byte delta when the earlier byte has its top bit set: bytes 0x81 0x40 give
                // (1 << 7) + 64 = 192 ticks, which at 500000 us per beat and 480 ticks per beat is
                // round(192 * 1.0417) = 200 ms.
                int delta = (deltaHigh & 0xff) > 127 ? ((deltaHigh & 0x7f) << 7) + (data[pos - 1] & 0xff)
                        : data[pos - 1] & 0xff;
                int key = data[pos + 1] & 0xff;
                int velocity = data[pos + 2] & 0xff;
                time += Math.round(delta * tickMillis);
                pitch = 0.0F;
                for (int pad = 1; pad < 9; pad++) {
                    if (key == midiPadNotes[pad]) {
                        pitch = pitchTable[pad];
                        break;
                    }
                }
                if (pitch == 0.0F) { // a key that no pad plays adds only its delta
                    continue;
                }
                noteTimes[note] = time;
                noteTypes[note] = 2L;
                notePitches[note] = pitch;
                noteVelocities[note] = velocity / 127.0F;
                // A note-on with velocity 0 is stored as a note-off.
                if (velocity == 0) {
                    noteTypes[note] = 1L;
                }
                note++;
                empty = false;
            }
            // note off
            if ((data[pos] & 0xff) >> 4 == 8 && data[pos + 1] >= 0 && data[pos + 2] >= 0) {
                byte deltaHigh = data[pos - 2];
                int delta = (deltaHigh & 0xff) > 127 ? ((deltaHigh & 0x7f) << 7) + (data[pos - 1] & 0xff)
                        : data[pos - 1] & 0xff;
                int key = data[pos + 1] & 0xff;
                time += Math.round(delta * tickMillis);
                pitch = 0.0F;
                for (int pad = 1; pad < 9; pad++) {
                    if (key == midiPadNotes[pad]) {
                        pitch = pitchTable[pad];
                        break;
                    }
                }
                if (pitch == 0.0F) { // a key that no pad plays adds only its delta
                    continue;
                }
                noteTimes[note] = time;
                noteTypes[note] = 1L;
                notePitches[note] = pitch;
                noteVelocities[note] = 0.0F;
                note++;
            }
            // Stops two short of 1000 so the arrays keep zeros after the last entry, which ends
            // playback.
            if (note >= 998) {
                break;
            }
        }
        dialog.dismiss();
        // empty is cleared only by note-ons, so a track with nothing but note-offs reports Empty
        // track although its entries were written.
        if (empty) {
            showToast(getApplicationContext(), "Empty track", Toast.LENGTH_SHORT);
            return;
        }
        showToast(getApplicationContext(), "Loaded", Toast.LENGTH_SHORT);
    }

    /**
     * Shows the consent form if one is required, once consent info has been refreshed in onCreate;
     * form errors are ignored.
     */
    private void onConsentInfoUpdated() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {});
    }

    /**
     * Shifts the three left-hand groups right by half the cutout's left safe inset.
     * getDisplayCutout returns null when there is no cutout, which throws here and leaves the
     * layout as it was; the insets are returned unchanged either way.
     */
    private WindowInsets applyCutoutInsets(View view, WindowInsets insets) {
        try {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            cutoutInset = (int) (insets.getDisplayCutout().getSafeInsetLeft() / 2.0F);
            LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams((int) (density * 110.0F),
                    (int) (density * 50.0F));
            radioParams.leftMargin = (int) (cutoutInset + density * 4.0F);
            radioGroup.setLayoutParams(radioParams);
            LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams((int) (density * 110.0F),
                    (int) (density * 35.0F));
            playParams.leftMargin = (int) (cutoutInset + density * 4.0F);
            playGroup.setLayoutParams(playParams);
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams((int) (density * 110.0F),
                    LinearLayout.LayoutParams.MATCH_PARENT);
            spacerParams.leftMargin = (int) (cutoutInset + density * 4.0F);
            spacerLayout.setLayoutParams(spacerParams);
            return insets;
        } catch (Exception e) {
            e.printStackTrace();
            return insets;
        }
    }

    /**
     * Re-hides the system bars and re-enables the menu after the chooser closes.
     */
    private void onSelectDismissed(DialogInterface dialog) {
        hideSystemUi(getWindow());
        menuEnabled = true;
    }

    /**
     * Machines use the .mcn extension; the chooser's mode selects load or save, and the method is
     * looked up by name, so it must stay public with one String parameter.
     */
    private void onMachineOptionClicked(boolean saveMode, View view) {
        selectDialog.dismiss();
        if (!saveMode) {
            String[] machineExtensions = {".mcn"};
            try {
                showLoadDialog("Load machine", machineExtensions, R.drawable.icon_machine,
                        myDrums.class.getMethod("load_machine", String.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        String[] machineExtensions = {".mcn"};
        try {
            showSaveDialog("Save machine", machineExtensions, R.drawable.icon_machine,
                    myDrums.class.getMethod("save_machine", String.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks use .trk and go through load_track or save_track.
     */
    private void onTrackOptionClicked(boolean saveMode, View view) {
        selectDialog.dismiss();
        if (!saveMode) {
            String[] trackExtensions = {".trk"};
            try {
                showLoadDialog("Load track", trackExtensions, R.drawable.icon_track,
                        myDrums.class.getMethod("load_track", String.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        String[] trackExtensions = {".trk"};
        try {
            showSaveDialog("Save track", trackExtensions, R.drawable.icon_track,
                    myDrums.class.getMethod("save_track", String.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loading accepts several MIDI extensions, but saving offers only .mid, so onSaveConfirmed
     * appends .mid.
     */
    private void onMidiOptionClicked(boolean saveMode, View view) {
        selectDialog.dismiss();
        if (!saveMode) {
            String[] midiExtensions = {".mid", ".midi", ".rtx", ".smf", ".kar"};
            try {
                showLoadDialog("Load MIDI", midiExtensions, R.drawable.icon_track,
                        myDrums.class.getMethod("load_midi", String.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        String[] midiExtensions = {".mid"};
        try {
            showSaveDialog("Save MIDI", midiExtensions, R.drawable.icon_track,
                    myDrums.class.getMethod("save_midi", String.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // a pad's layer type, where 0 stands for the default one
    public static int layerTypeOf(int pad) {
        return padLayerTypes[pad] == 0 ? defaultLayerType : padLayerTypes[pad];
    }

    /**
     * Plays a loaded slot once at the given rate and channel volumes with priority 1000, so
     * SoundPool drops lower-priority voices first when streams run short. A slot missing from
     * soundIds fails on unboxing null, and a released pool also throws; either way 0 is returned
     * in place of a stream id.
     */
    public static int playPadSustained(int soundSlot, float rate, float leftVolume, float rightVolume) {
        try {
            return soundPool.play(soundIds.get(soundSlot), leftVolume, rightVolume, 1000, 0, rate);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same as playPadSustained with priority 100.
     */
    public static int playPadMedium(int soundSlot, float rate, float leftVolume, float rightVolume) {
        try {
            return soundPool.play(soundIds.get(soundSlot), leftVolume, rightVolume, 100, 0, rate);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same with priority 0, the first to be dropped when streams run out.
     */
    public static int playPadOneShot(int soundSlot, float rate, float leftVolume, float rightVolume) {
        try {
            return soundPool.play(soundIds.get(soundSlot), leftVolume, rightVolume, 0, 0, rate);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Applies the background style and rebuilds each pad's look from its settings, using the
     * defaults for 0 values. It also resets padRates to padPitches, discarding any rate left by
     * vibrato or tilt.
     */
    private void applyMachineLook() {
        // Styles 1 to 8 each pair an outer and inner background with a glow colour for the clock;
        // other values leave the backgrounds unchanged.
        switch (backgroundStyle) {
            case 1:
                backgroundLayout.setBackgroundResource(R.drawable.background_);
                containerLayout.setBackgroundResource(R.drawable.background);
                timeText.setShadowLayer(density * 3.0F, 0.0F, 0.0F, 0xFF77FFFF);
                break;
            case 2:
                backgroundLayout.setBackgroundResource(R.drawable.background1_);
                containerLayout.setBackgroundResource(R.drawable.background1);
                timeText.setShadowLayer(density * 3.0F, 0.0F, 0.0F, Color.BLACK);
                break;
            case 3:
                backgroundLayout.setBackgroundResource(R.drawable.background2_);
                containerLayout.setBackgroundResource(R.drawable.background2);
                timeText.setShadowLayer(density * 3.0F, 0.0F, 0.0F, Color.BLACK);
                break;
            case 4:
                backgroundLayout.setBackgroundResource(R.drawable.background3_);
                containerLayout.setBackgroundResource(R.drawable.background3);
                timeText.setShadowLayer(density * 3.0F, 0.0F, 0.0F, 0xFF77FFFF);
                break;
            case 5:
                backgroundLayout.setBackgroundResource(R.drawable.background4_);
                containerLayout.setBackgroundResource(R.drawable.background4);
                timeText.setShadowLayer(density * 3.0F, 0.0F, 0.0F, Color.BLACK);
                break;
            case 6:
                backgroundLayout.setBackgroundResource(R.drawable.background5_);
                containerLayout.setBackgroundResource(R.drawable.background5);
                timeText.setShadowLayer(density * 3.0F, 0.0F, 0.0F, Color.BLACK);
                break;
            case 7:
                backgroundLayout.setBackgroundResource(R.drawable.background6_);
                containerLayout.setBackgroundResource(R.drawable.background6);
                timeText.setShadowLayer(density * 3.0F, 0.0F, 0.0F, Color.BLACK);
                break;
            case 8:
                backgroundLayout.setBackgroundResource(R.drawable.background7_);
                containerLayout.setBackgroundResource(R.drawable.background7);
                timeText.setShadowLayer(density * 2.0F, 0.0F, 0.0F, Color.BLACK);
                break;
            default:
                break;
        }
        for (int pad = 1; pad < 9; pad++) {
            // skin 0 means the default skin
            int skin = padSkins[pad] == 0 ? defaultPadSkin : padSkins[pad];
            // A skin index with no row throws, and row 0's drawable is used instead.
            try {
                padDrawables[pad][0] = getResources().getDrawable(padDrawableIds[skin][0]);
            } catch (Exception e) {
                e.printStackTrace();
                padDrawables[pad][0] = getResources().getDrawable(padDrawableIds[0][0]);
            }
            try {
                padDrawables[pad][1] = getResources().getDrawable(padDrawableIds[skin][1]);
            } catch (Exception e) {
                e.printStackTrace();
                padDrawables[pad][1] = getResources().getDrawable(padDrawableIds[0][1]);
            }
            padViews[pad].setBackground(padDrawables[pad][0]);
            padViews[pad].setText(padNames[pad]);
            padRates[pad] = padPitches[pad];
            int typeface = padFontModes[pad];
            if (typeface == 0) {
                typeface = defaultTypeface;
            }
            // Modes 2 to 4 use italic system faces one unit smaller; 0 after default resolution, 1
            // and any other value use the lcd.ttf asset.
            switch (typeface) {
                case 2:
                    padViews[pad].setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                    padViews[pad].setTextSize(padTextSize - 1.0F);
                    break;
                case 3:
                    padViews[pad].setTypeface(Typeface.SERIF, Typeface.ITALIC);
                    padViews[pad].setTextSize(padTextSize - 1.0F);
                    break;
                case 4:
                    padViews[pad].setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
                    padViews[pad].setTextSize(padTextSize - 1.0F);
                    break;
                default:
                    padViews[pad].setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
                    padViews[pad].setTextSize(padTextSize);
                    break;
            }
            // Padding scales with the screen, so 1024 px wide gives a 39 px left inset; the
            // pressed look uses slightly larger values to nudge the label.
            padViews[pad].setPadding((int) (screenWidth / 26.0F), 0, 0, (int) (screenHeight / 18.0F));
            padViews[pad].setShadowLayer(density / 2.0F, density / 2.0F, density / 2.0F, 0x80FFFFFF);
            padViews[pad].setGravity(Gravity.BOTTOM | Gravity.LEFT);
            padViews[pad].setTextColor(Color.BLACK);
        }
    }

    /**
     * Runs the tremolo timer when any pad's effective play mode is 1 or 3 and cancels it
     * otherwise; only one timer exists and each call replaces it. Every tremoloDelay ms it toggles
     * the affected pads between padOut and padOut * tremoloLevel, e.g. 0.8 and 0.264 at level
     * 0.33. scheduleAtFixedRate needs a positive period, so tremoloDelay must be above 0.
     */
    private void startFadeTimer() {
        for (int pad = 1; pad < 9; pad++) {
            int mode = padPlayModes[pad];
            // A mode of 0 takes its meaning from defaultPlayMode; && binds before ||.
            if (mode == 0 && (defaultPlayMode == 1 || defaultPlayMode == 3) || mode == 1 || mode == 3) {
                if (fadeTimer != null) {
                    fadeTimer.purge();
                    fadeTimer.cancel();
                    fadeTimer = null;
                }
                fadeTimer = new Timer();
                // tremolo: alternates pads between full and reduced volume
                TimerTask fadeTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (dimmed) {
                                for (int fadePad = 1; fadePad < 9; fadePad++) {
                                    int fadeMode = padPlayModes[fadePad];
                                    if (fadeMode == 0 && (defaultPlayMode == 1 || defaultPlayMode == 3)
                                            || fadeMode == 1 || fadeMode == 3) {
                                        soundPool.setVolume(streamIds[fadePad], padOutLeft[fadePad], padOutRight[fadePad]);
                                        // Secondary voices keep the 0.6 and 0.9 scaling they were
                                        // started with, so layered pads stay balanced while the
                                        // level swings.
                                        if (layerTypeOf(fadePad) == 3) {
                                            soundPool.setVolume(secondaryStreamIds[fadePad], padOutLeft[fadePad] * 0.6F,
                                                    padOutRight[fadePad] * 0.6F);
                                        }
                                        if (layerTypeOf(fadePad) == 4) {
                                            soundPool.setVolume(secondaryStreamIds[fadePad], padOutLeft[fadePad] * 0.9F,
                                                    padOutRight[fadePad] * 0.9F);
                                        }
                                    }
                                }
                                dimmed = false;
                                return;
                            }
                            for (int fadePad = 1; fadePad < 9; fadePad++) {
                                int fadeMode = padPlayModes[fadePad];
                                if (fadeMode == 0 && (defaultPlayMode == 1 || defaultPlayMode == 3)
                                        || fadeMode == 1 || fadeMode == 3) {
                                    soundPool.setVolume(streamIds[fadePad], padOutLeft[fadePad] * tremoloLevel,
                                            padOutRight[fadePad] * tremoloLevel);
                                    if (layerTypeOf(fadePad) == 3) {
                                        soundPool.setVolume(secondaryStreamIds[fadePad],
                                                padOutLeft[fadePad] * 0.6F * tremoloLevel,
                                                padOutRight[fadePad] * 0.6F * tremoloLevel);
                                    }
                                    if (layerTypeOf(fadePad) == 4) {
                                        soundPool.setVolume(secondaryStreamIds[fadePad],
                                                padOutLeft[fadePad] * 0.9F * tremoloLevel,
                                                padOutRight[fadePad] * 0.9F * tremoloLevel);
                                    }
                                }
                            }
                            dimmed = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                fadeTimer.scheduleAtFixedRate(fadeTask, 0L, tremoloDelay);
                // One timer serves all pads, so the scan stops at the first pad that needs it.
                return;
            }
        }
        if (fadeTimer != null) {
            fadeTimer.purge();
            fadeTimer.cancel();
            fadeTimer = null;
        }
    }

    /**
     * Runs the vibrato timer when any pad's effective play mode is 2 or 3 and cancels it
     * otherwise. Ticks come every vibratoDelay / 8 ms, so eight steps make one cycle of about
     * vibratoDelay ms; integer division means vibratoDelay must be at least 8 to keep the period
     * positive. Ticks do nothing while the tilt sensor is on, since it sets the rates itself.
     */
    private void startRateTimer() {
        for (int pad = 1; pad < 9; pad++) {
            int mode = padPlayModes[pad];
            if (mode == 0 && defaultPlayMode > 1 || mode == 2 || mode == 3) {
                if (rateTimer != null) {
                    rateTimer.purge();
                    rateTimer.cancel();
                    rateTimer = null;
                }
                rateTimer = new Timer();
                // vibrato: steps the pad rates through an eight-beat cycle
                TimerTask rateTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (!sensorEnabled) {
                            for (int ratePad = 1; ratePad < 9; ratePad++) {
                                int rateMode = padPlayModes[ratePad];
                                if (rateMode == 0 && defaultPlayMode > 1 || rateMode == 2 || rateMode == 3) {
                                    // Steps 0 and 4 sit at the base, 1 and 3 rise by level / 55, 2
                                    // peaks at level / 25, and 5 to 7 mirror downwards; with level
                                    // 0.33, step 2 gives about 1.0132 and step 6 about 0.9868
                                    // times the base. The base is pitchTable, so padPitches does
                                    // not apply while vibrato runs.
                                    if (beat == 0 || beat == 4) {
                                        padRates[ratePad] = pitchTable[ratePad] + 0.001F;
                                    }
                                    if (beat == 1 || beat == 3) {
                                        padRates[ratePad] = pitchTable[ratePad] * (vibratoLevel / 55.0F + 1.0F);
                                    }
                                    if (beat == 2) {
                                        padRates[ratePad] = pitchTable[ratePad] * (vibratoLevel / 25.0F + 1.0F);
                                    }
                                    if (beat == 5 || beat == 7) {
                                        padRates[ratePad] = pitchTable[ratePad] * (vibratoLevel / -55.0F + 1.0F);
                                    }
                                    if (beat == 6) {
                                        padRates[ratePad] = pitchTable[ratePad] * (vibratoLevel / -25.0F + 1.0F);
                                    }
                                    // Keeps the rate between 0.501 and 2.001.
                                    if (padRates[ratePad] > 2.0F) {
                                        padRates[ratePad] = 2.001F;
                                    }
                                    if (padRates[ratePad] < 0.5F) {
                                        padRates[ratePad] = 0.501F;
                                    }
                                    try {
                                        soundPool.setRate(streamIds[ratePad], padRates[ratePad]);
                                        if (layerTypeOf(ratePad) == 3) {
                                            float rate = padRates[ratePad];
                                            // The second voice follows with the same 0.25% or 2%
                                            // detune it was started with.
                                            soundPool.setRate(secondaryStreamIds[ratePad], rate + 0.0025F * rate);
                                        }
                                        if (layerTypeOf(ratePad) == 4) {
                                            float rate = padRates[ratePad];
                                            soundPool.setRate(secondaryStreamIds[ratePad], rate + 0.02F * rate);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // beat is shared, so every affected pad moves in step.
                            beat = beat + 1;
                            if (beat == 8) {
                                beat = 0;
                            }
                        }
                    }
                };
                rateTimer.scheduleAtFixedRate(rateTask, 0L, vibratoDelay / 8);
                return;
            }
        }
        if (rateTimer != null) {
            rateTimer.purge();
            rateTimer.cancel();
            rateTimer = null;
        }
    }

    /**
     * Re-runs the action behind a confirm dialog's Yes by name: rec_track receives the parent
     * layout as its view, the delete and save methods receive pendingFileName, and any other name
     * does nothing. Every caller that passes no method also hides the Yes button, so method is not
     * null when this runs.
     */
    private void invokeConfirmed(Method method) {
        if (method.getName().equals("rec_track")) {
            try {
                method.invoke(this, parentLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (method.getName().equals("delete_file")) {
            try {
                method.invoke(this, pendingFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (method.getName().equals("save_machine")) {
            try {
                method.invoke(this, pendingFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (method.getName().equals("save_track")) {
            try {
                method.invoke(this, pendingFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (method.getName().equals("save_midi")) {
            try {
                method.invoke(this, pendingFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises the twelve per-pad arrays to machine.cfg in the internal files folder;
     * read_machine must read them back in exactly this order and with these types, and
     * save_machine copies the file into saved machines. Errors are only printed.
     */
    @Keep
    public static void gen_config() {
        try {
            File file = new File(appContext.getFilesDir() + "/machine.cfg");
            FileOutputStream fileStream = new FileOutputStream(file, false);
            ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
            objectStream.writeObject(padNames);
            objectStream.writeObject(padVelocities);
            objectStream.writeObject(padAftertouch);
            objectStream.writeObject(padPitches);
            objectStream.writeObject(padPans);
            objectStream.writeObject(padSampleIds);
            objectStream.writeObject(padLayerTypes);
            objectStream.writeObject(padPlayModes);
            objectStream.writeObject(padLayerModes);
            objectStream.writeObject(padSkins);
            objectStream.writeObject(padFontModes);
            objectStream.writeObject(padEchoDelays);
            objectStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the active track from patternGrid. Entry 0 has time 1 and carries tempo and bar
     * count; each step then adds note-ons for the pads set in its column, an extra off and on half
     * a step later for value 3, and note-offs one step later for the pads that played. A closing
     * entry of type 0 marks where the loop ends, followed by a 0 time that ends the list.
     */
    @Keep
    public static void gen_track() {
        showToast(appContext, "Used as track", Toast.LENGTH_SHORT);
        for (int i = 0; i < 1000; i++) {
            noteTimes[i] = 0L;
            noteTypes[i] = 0L;
            notePitches[i] = 0.0F;
            noteVelocities[i] = 0.0F;
        }
        // first entry holds the tempo and bar count
        noteTimes[0] = 1L;
        noteTypes[0] = tempo;
        noteVelocities[0] = loopBars;
        boolean[] stepPlayed = new boolean[9];
        // Step length: 15000 / 120 = 125 ms at tempo 120.
        long stepMillis = (long) (15000.0F / tempo);
        int note = 1;
        int step = 16;
        while (step < 1600) {
            // True at the first step after the last bar, e.g. step 48 when loopBars is 2; step >
            // 16 keeps a loopBars of 0 from stopping at step 16.
            if (step > 16 && step % 16 == 0 && step / 16.0F == loopBars + 1) {
                step -= 16;
                // The end marker sits at the start of the step after the last bar, e.g. (48 - 16)
                // * 125 + 1 = 4001 ms for two bars at tempo 120; its type stays 0, so playback
                // only waits for it.
                noteTimes[note] = stepMillis * step + 1L;
                if (note + 1 < 1000) {
                    noteTimes[note + 1] = 0L;
                    return;
                }
                break;
            }
            for (int pad = 1; pad < 9; pad++) {
                stepPlayed[pad] = false;
            }
            for (int pad = 1; pad < 9; pad++) {
                int value = patternGrid[pad][step + 1];
                if (value > 0) {
                    // Times are offset by 1 because step 16 would otherwise get time 0, which ends
                    // the list.
                    noteTimes[note] = (step - 16) * stepMillis + 1L;
                    notePitches[note] = pitchTable[pad];
                    // step + 1 is always above 1, so the entry counts as a note-on.
                    noteTypes[note] = step + 1;
                    noteVelocities[note] = 1.0F;
                    if (value == 1) {
                        noteVelocities[note] = 0.5F;
                    }
                    if (value == 3) {
                        noteVelocities[note] = 0.75F;
                    }
                    stepPlayed[pad] = true;
                    if (++note >= 1000) {
                        return;
                    }
                }
            }
            for (int pad = 1; pad < 9; pad++) {
                if (patternGrid[pad][step + 1] == 3) {
                    // Value 3 gets an off and a new 0.75 hit half a step after the first hit.
                    noteTimes[note] = (step - 16) * stepMillis + 1L + stepMillis / 2L;
                    notePitches[note] = pitchTable[pad];
                    noteTypes[note] = 1L;
                    if (++note >= 1000) {
                        return;
                    }
                }
            }
            for (int pad = 1; pad < 9; pad++) {
                if (patternGrid[pad][step + 1] == 3) {
                    noteTimes[note] = (step - 16) * stepMillis + 1L + stepMillis / 2L;
                    notePitches[note] = pitchTable[pad];
                    noteTypes[note] = step + 1;
                    noteVelocities[note] = 0.75F;
                    if (++note >= 1000) {
                        return;
                    }
                }
            }
            for (int pad = 1; pad < 9; pad++) {
                if (stepPlayed[pad]) {
                    // Offs land one step after the hit.
                    noteTimes[note] = (step - 15) * stepMillis + 1L;
                    notePitches[note] = pitchTable[pad];
                    noteTypes[note] = 1L;
                    if (++note >= 1000) {
                        return;
                    }
                }
            }
            // With loopBars 0 the walk ends at step 1599 and closes the track the same way the bar
            // limit does.
            if (loopBars != 0 || step != 1599) {
                step++;
                continue;
            }
            step -= 16;
            noteTimes[note] = stepMillis * step + 1L;
            if (note + 1 < 1000) {
                noteTimes[note + 1] = 0L;
                return;
            }
            break;
        }
    }

    /**
     * Shows text in the custom toast layout; any exception is printed instead of reaching the
     * caller.
     */
    public static void showToast(Context context, String text, int duration) {
        try {
            Toast toast = new Toast(context);
            toast.setView(LayoutInflater.from(context).inflate(R.layout.toast, null));
            toast.setDuration(duration);
            ((TextView) toast.getView().findViewById(R.id.toast_text)).setText(text);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a raw resource into the pool and maps the slot to the new sound id, replacing any
     * earlier mapping without unloading it; SoundPool loads asynchronously, so a play straight
     * after can be silent.
     */
    public static void loadSoundResource(int soundSlot, int resId) {
        try {
            soundIds.put(soundSlot, soundPool.load(appContext, resId, 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadSoundResource for a file in the internal files folder.
     */
    public static void loadSoundFile(int soundSlot, String fileName) {
        try {
            soundIds.put(soundSlot, soundPool.load(appContext.getFilesDir() + "/" + fileName, 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the stream so only the named classes may be deserialised; any other class in the data
     * raises InvalidClassException while resolving. The names are JVM array descriptors: "[I" is
     * int[], "[F" float[], "[J" long[] and "[Ljava.lang.String;" String[].
     */
    private static ObjectInputStream openArrayStream(InputStream input, String... allowedClasses) throws IOException {
        List<String> allowed = Arrays.asList(allowedClasses);
        return new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!allowed.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Reads machine.cfg in gen_config's order. On any failure it falls back to patch 0 and the
     * default machine; patchNumber is set first so use_machine does not call back here, and arrays
     * read before the failure stay replaced.
     */
    @Keep
    private void read_machine() {
        try {
            File file = new File(appContext.getFilesDir() + "/machine.cfg");
            FileInputStream fileStream = new FileInputStream(file);
            ObjectInputStream objectStream = openArrayStream(fileStream, "[Ljava.lang.String;", "[F", "[I");
            padNames = (String[]) objectStream.readObject();
            padVelocities = (float[]) objectStream.readObject();
            padAftertouch = (float[]) objectStream.readObject();
            padPitches = (float[]) objectStream.readObject();
            padPans = (int[]) objectStream.readObject();
            padSampleIds = (int[]) objectStream.readObject();
            padLayerTypes = (int[]) objectStream.readObject();
            padPlayModes = (int[]) objectStream.readObject();
            padLayerModes = (int[]) objectStream.readObject();
            padSkins = (int[]) objectStream.readObject();
            padFontModes = (int[]) objectStream.readObject();
            padEchoDelays = (int[]) objectStream.readObject();
            objectStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            patchNumber = 0;
            instrumentRadio.setChecked(true);
            use_machine();
        }
    }

    /**
     * Copies one document's bytes into another in 4 KB chunks; mode "wt" truncates the target
     * first. Failures are printed and rethrown so the caller can report them.
     */
    private void copyDocument(DocumentFile source, DocumentFile target) throws IOException {
        try (InputStream input = getContentResolver().openInputStream(source.getUri());
                OutputStream output = getContentResolver().openOutputStream(target.getUri(), "wt")) {
            byte[] buffer = new byte[4096];
            while (true) {
                int read = input.read(buffer);
                if (read <= 0) {
                    break;
                }
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Opens the shared message dialog with a No button, plus Yes when withYes is not 0. The layout
     * is set in onStart, which runs inside show, so the views can only be looked up after show
     * returns.
     */
    private void showConfirmDialog(CharSequence message, int withYes, Method method) {
        Dialog dialog = new Dialog(this, R.style.myDialog) {
            @Override
            public void onStart() {
                super.onStart();
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.dialog_box);
                myDrums.hideSystemUi(getWindow());
            }
        };
        dialog.setOnDismissListener(dialogInterface -> onBoxDismissed(dialogInterface));
        dialog.show();
        TextView dialogBoxText = dialog.findViewById(R.id.dialog_box_text);
        Button btnYes = dialog.findViewById(R.id.dialog_box_yes);
        if (withYes == 0) {
            btnYes.setVisibility(View.GONE);
        }
        dialogBoxText.setText(message);
        try {
            dialogBoxText.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
            dialogBoxText.setShadowLayer(density * 3.0F, 0.0F, 0.0F, 0x9977FFFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.findViewById(R.id.dialog_box_no).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.dialog_box_yes).setOnClickListener(v -> onConfirmYes(method, dialog, v));
    }

    /**
     * Opens the load dialog, points fileList at its list, checks the radio for storageSource and
     * lists that source. Tapping a name calls loadCallback with it; long-pressing offers to delete
     * it.
     */
    private void showLoadDialog(CharSequence message, String[] loadExtensions, int loadIcon, Method loadCallback) {
        Dialog dialog = new Dialog(this, R.style.myDialog) {
            @Override
            public void onStart() {
                super.onStart();
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.dialog_load);
                myDrums.hideSystemUi(getWindow());
            }
        };
        dialog.setOnDismissListener(dialogInterface -> onLoadDismissed(dialogInterface));
        dialog.show();
        fileList = dialog.findViewById(R.id.dialog_load_list);
        RadioButton[] srcButtons = {dialog.findViewById(R.id.dialog_load_device),
                dialog.findViewById(R.id.dialog_load_storage),
                dialog.findViewById(R.id.dialog_load_downloads)};
        TextView dialogTitle = dialog.findViewById(R.id.dialog_load_text);
        dialogTitle.setText(message);
        srcButtons[storageSource].setChecked(true);
        try {
            dialogTitle.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
            dialogTitle.setShadowLayer(density * 3.0F, 0.0F, 0.0F, 0x9977FFFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.findViewById(R.id.dialog_load_close).setOnClickListener(v -> dialog.dismiss());

        update_list(0, loadExtensions, loadIcon);

        srcButtons[0].setOnClickListener(v -> selectInternalStorage(loadExtensions, loadIcon, v));
        srcButtons[1].setOnClickListener(v -> selectExternalStorage(loadExtensions, loadIcon, v));
        srcButtons[2].setOnClickListener(v -> selectDocumentTree(loadIcon, loadExtensions, v));

        fileList.setOnItemClickListener((parent, item, position, id) -> onLoadFileClicked(dialog, loadCallback, parent, item, position, id));
        fileList.setOnItemLongClickListener((parent, item, position, id) -> onLoadFileLongClicked(loadExtensions, parent, item, position, id));
    }

    /**
     * Rebuilds (mode 0) or trims (mode 1) the list of the open file dialog. A null extensions
     * array or a 0 icon reuses the last ones, which the delete path relies on. Mode 0 lists the
     * document tree or currentDir, keeps names ending in one of the extensions, sorts them and
     * stores storageSource; mode 1 removes selectedIndex after a delete.
     */
    @Keep
    private void update_list(int mode, String[] extensions, int icon) {
        int iconId = icon == 0 ? lastIcon : icon;
        if (extensions == null) {
            try {
                extensions = lastExtensions.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mode == 0) {
            fileNames = new ArrayList<>();
            try {
                // Tree entries also fill treeFileNames and treeFileUris; fileNames is sorted
                // afterwards but those lists are not, and later code bridges the two by looking
                // names up with indexOf.
                if (storageSource == 2) {
                    DocumentFile[] documents = DocumentFile.fromTreeUri(this, treeUri).listFiles();
                    treeFileNames.clear();
                    treeFileUris.clear();
                    for (DocumentFile document : documents) {
                        boolean matches = false;
                        for (String extension : extensions) {
                            if (document.getName().toLowerCase().endsWith(extension)) {
                                matches = true;
                            }
                        }
                        if (matches) {
                            String name = document.getName();
                            treeFileUris.add(document.getUri());
                            fileNames.add(name);
                            treeFileNames.add(name);
                        }
                    }
                } else {
                    for (File file : new File(currentDir).listFiles()) {
                        boolean matches = false;
                        for (String extension : extensions) {
                            if (file.getName().toLowerCase().endsWith(extension)) {
                                matches = true;
                            }
                        }
                        if (matches) {
                            fileNames.add(file.getName());
                        }
                    }
                }
            } catch (Exception e) {
                // If listing throws, the names gathered so far are still sorted and shown, with an
                // Error toast.
                showToast(getApplicationContext(), "Error", Toast.LENGTH_SHORT);
                e.printStackTrace();
            }
            Collections.sort(fileNames, String::compareToIgnoreCase);
            fileAdapter = new ArrayAdapter(this, R.layout.list_item, fileNames) {
                @Override
                public View getView(int position, View view, ViewGroup group) {
                    if (view == null) {
                        view = ((LayoutInflater) myDrums.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.list_item, group, false);
                    }
                    TextView textView = (TextView) view;
                    textView.setText(fileNames.get(position));
                    textView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                    return view;
                }
            };
            try {
                fileList.setAdapter(fileAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The chosen source is remembered and read back in onCreate on the next launch.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("source", storageSource).apply();
        }
        // Relies on the list built by mode 0 still being shown, with selectedIndex on the deleted
        // entry.
        if (mode == 1) {
            fileNames.remove(selectedIndex);
            fileAdapter.notifyDataSetChanged();
        }
        try {
            lastExtensions = extensions.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastIcon = iconId;
    }

    /**
     * Sets up the pads for patchNumber: 12 reads the user machine, any other value gives the named
     * default kit with velocity 1, centred pan, the current defaults and sample ids patchNumber *
     * 8 + pad (patch 2, pad 5 gives 21). It then refreshes the pad look and runs a new
     * SampleLoaderTask on AsyncTask's serial executor.
     */
    @Keep
    private void use_machine() {
        if (patchNumber == 12) {
            read_machine();
        } else {
            padNames[1] = "Crash";
            padNames[2] = "Tom";
            padNames[3] = "Rim";
            padNames[4] = "Clap";
            padNames[5] = "Kick";
            padNames[6] = "Snare";
            padNames[7] = "O-Hat";
            padNames[8] = "C-Hat";
            for (int pad = 1; pad < 9; pad++) {
                padVelocities[pad] = 1.0F;
                padAftertouch[pad] = aftertouchLevel;
                padPitches[pad] = 1.0F;
                padPans[pad] = 100;
                padSampleIds[pad] = patchNumber * 8 + pad;
                padLayerModes[pad] = defaultLayer;
                padLayerTypes[pad] = defaultLayerType;
                padPlayModes[pad] = defaultPlayMode;
                padEchoDelays[pad] = defaultEchoDelay;
                padSkins[pad] = defaultPadSkin;
                padFontModes[pad] = defaultTypeface;
            }
        }
        applyMachineLook();
        new SampleLoaderTask().execute(new String[0]);
    }

    /**
     * Save counterpart of showLoadDialog: tapping a listed name copies it into the filename field,
     * and the save button or Enter checks it and calls saveCallback.
     */
    public void showSaveDialog(CharSequence message, String[] saveExtensions, int saveIcon, Method saveCallback) {
        Dialog dialog = new Dialog(this, R.style.myDialog) {
            @Override
            public void onStart() {
                super.onStart();
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.dialog_save);
                myDrums.hideSystemUi(getWindow());
            }
        };
        dialog.setOnDismissListener(dialogInterface -> onSaveDismissed(dialogInterface));
        dialog.show();
        fileList = dialog.findViewById(R.id.dialog_save_list);
        // The save layout reuses the load dialog's radio button ids.
        RadioButton[] buttons = {dialog.findViewById(R.id.dialog_load_device),
                dialog.findViewById(R.id.dialog_load_storage),
                dialog.findViewById(R.id.dialog_load_downloads)};
        TextView dialogTextView = dialog.findViewById(R.id.dialog_save_text);
        dialogTextView.setText(message);
        buttons[storageSource].setChecked(true);
        try {
            dialogTextView.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
            dialogTextView.setShadowLayer(density * 3.0F, 0.0F, 0.0F, 0x9977FFFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EditText editText = dialog.findViewById(R.id.dialog_save_filename);
        try {
            editText.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
            editText.setShadowLayer(density * 2.0F, 0.0F, 0.0F, 0x9977FFFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button saveBtn = dialog.findViewById(R.id.dialog_save_save);
        editText.setOnEditorActionListener((v, actionId, event) -> onFilenameKey(saveBtn, v, actionId, event));
        dialog.findViewById(R.id.dialog_save_close).setOnClickListener(v -> dialog.dismiss());
        update_list(0, saveExtensions, saveIcon);
        buttons[0].setOnClickListener(v -> selectSaveInternalStorage(saveExtensions, saveIcon, v));
        buttons[1].setOnClickListener(v -> selectSaveExternalStorage(saveExtensions, saveIcon, v));
        buttons[2].setOnClickListener(v -> selectSaveDocumentTree(saveIcon, saveExtensions, v));
        fileList.setOnItemClickListener((parent, item, position, id) -> onSaveFileClicked(editText, parent, item, position, id));
        fileList.setOnItemLongClickListener((parent, item, position, id) -> onSaveFileLongClicked(saveExtensions, parent, item, position, id));
        saveBtn.setOnClickListener(v -> onSaveConfirmed(editText, saveExtensions, dialog, saveCallback, v));
    }

    /**
     * Records each pad's rectangle for hit-testing in onTouch. Pads 1 to 4 keep their positions;
     * pads 5 to 8 get upperLayout's height added to their top, putting them in the same
     * coordinates as the container's touch events.
     */
    private void measurePads() {
        for (int pad = 1; pad < 5; pad++) {
            padBounds[pad][1] = padViews[pad].getLeft();
            padBounds[pad][2] = padViews[pad].getTop();
            padBounds[pad][3] = padViews[pad].getWidth();
            padBounds[pad][4] = padViews[pad].getHeight();
        }
        // the lower pads sit below the upper layout
        upperHeight = upperLayout.getHeight();
        for (int pad = 5; pad < 9; pad++) {
            padBounds[pad][1] = padViews[pad].getLeft();
            padBounds[pad][2] = padViews[pad].getTop() + upperHeight;
            padBounds[pad][3] = padViews[pad].getWidth();
            padBounds[pad][4] = padViews[pad].getHeight();
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode for the given window; failures
     * are printed.
     */
    public static void hideSystemUi(Window window) {
        try {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the pool and an empty slot map, so every sound has to be loaded again afterwards;
     * streams caps concurrent voices, and onResume passes 64. The attributes ask for low-latency
     * game audio.
     */
    public static void initSoundPool(Context context, int streams) {
        appContext = context;
        soundIds = new HashMap<>();
        AudioAttributes audioAttrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setFlags(AudioAttributes.FLAG_LOW_LATENCY).setUsage(AudioAttributes.USAGE_GAME).build();
        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttrs).setMaxStreams(streams).build();
    }

    /**
     * overwriteConfirmed is set before the re-invocation so the action skips its prompt, and the
     * dialog closes after it returns.
     */
    private void onConfirmYes(Method method, Dialog dialog, View view) {
        overwriteConfirmed = true;
        invokeConfirmed(method);
        dialog.dismiss();
    }

    /**
     * Deletes a file or a saved machine folder by name from the current source; a folder first
     * loses its plain files, then is deleted itself. silentDelete suppresses the list update and
     * toast once; otherwise the entry is removed from the list. Clearing overwriteConfirmed here
     * closes a confirmed overwrite, since the save methods call this before writing. A null or
     * empty name does nothing.
     */
    @Keep
    public void delete_file(String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            overwriteConfirmed = false;
            try {
                if (storageSource == 2) {
                    int index = treeFileNames.indexOf(fileName);
                    // The tree entry is found by name in treeFileNames; afterwards both parallel
                    // lists drop that index.
                    DocumentFile document = DocumentFile.fromTreeUri(this, treeFileUris.get(index));
                    if (document.isDirectory()) {
                        for (DocumentFile child : document.listFiles()) {
                            if (!child.isDirectory()) {
                                child.delete();
                            }
                        }
                        document.delete();
                    } else {
                        document.delete();
                    }
                    treeFileNames.remove(index);
                    treeFileUris.remove(index);
                } else {
                    // Outside a tree the name is resolved against currentDir.
                    File file = new File(currentDir + "/" + fileName);
                    if (file.isDirectory()) {
                        for (File child : file.listFiles()) {
                            if (!child.isDirectory()) {
                                child.delete();
                            }
                        }
                        file.delete();
                    } else {
                        file.delete();
                    }
                }
                if (silentDelete) {
                    silentDelete = false;
                    return;
                }
                update_list(1, null, 0);
                showToast(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT);
            } catch (Exception e) {
                showToast(getApplicationContext(), "Error", Toast.LENGTH_SHORT);
                e.printStackTrace();
            }
        }
    }

    /**
     * Disables logoLayout until onResume re-enables it, then opens myEffects with the dialog
     * animations.
     */
    public void effx(View view) {
        logoLayout.setEnabled(false);
        startActivity(new Intent(getBaseContext(), myEffects.class));
        overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
    }

    /**
     * Loads a saved machine folder by copying each plain file in it into the internal files
     * folder, overwriting same-named files, then switches to patch 12, stores it as "set_patch"
     * and calls use_machine, which reads the copied machine.cfg. A plain file or an entry
     * reporting more than 262143 bytes is refused, and any failure leaves the patch unchanged.
     */
    @Keep
    public void load_machine(String fileName) {
        try {
            if (storageSource == 2) {
                DocumentFile document = DocumentFile.fromTreeUri(this, treeFileUris.get(treeFileNames.indexOf(fileName)));
                if (document.length() > 262143L) {
                    showToast(getApplicationContext(), "Machine too big", Toast.LENGTH_SHORT);
                    return;
                }
                if (!document.isDirectory()) {
                    showToast(getApplicationContext(), "Not a Machine", Toast.LENGTH_SHORT);
                    return;
                }
                for (DocumentFile child : document.listFiles()) {
                    if (!child.isDirectory()) {
                        copyDocument(child, DocumentFile.fromFile(new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/"
                                + child.getName())));
                    }
                }
            } else {
                File file = new File(currentDir + "/" + fileName);
                if (!file.isDirectory()) {
                    showToast(getApplicationContext(), "Not a Machine", Toast.LENGTH_SHORT);
                    return;
                }
                if (file.length() > 262143L) {
                    showToast(getApplicationContext(), "Machine too big", Toast.LENGTH_SHORT);
                    return;
                }
                for (File child : file.listFiles()) {
                    if (!child.isDirectory()) {
                        copyDocument(DocumentFile.fromFile(child), DocumentFile.fromFile(new File(getApplicationContext().getFilesDir().getAbsolutePath()
                                + "/" + child.getName())));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getApplicationContext(), "Load failed", Toast.LENGTH_SHORT);
            return;
        }
        lastPatch = 12;
        patchNumber = 12;
        editRadio.setChecked(true);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        edit.putString("set_patch", "" + patchNumber);
        // commit writes synchronously, so the new patch is stored before any later read of the
        // preference.
        edit.commit();
        use_machine();
        showToast(getApplicationContext(), "Loaded", Toast.LENGTH_SHORT);
    }

    /**
     * Reads a whole MIDI file, derives milliseconds per tick, splits the data into tracks at each
     * "MTrk" tag and lists up to 14 of them by name in a dialog; picking one hands its byte range
     * to onMidiTrackClicked. Any read or parse failure closes the dialog with Load failed.
     */
    @Keep
    public void load_midi(String fileName) {
        int[] trackEnds = new int[16];
        int[] trackStarts = new int[16];
        String[] trackNames = new String[16];
        Dialog dialog = new Dialog(this, R.style.myDialog) {
            @Override
            public void onStart() {
                super.onStart();
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.dialog_tracks);
            }
        };
        dialog.setOnDismissListener(dialogInterface -> onMidiDismissed(dialogInterface));
        dialog.show();
        fileList = dialog.findViewById(R.id.dialog_tracks_list);
        TextView textView = dialog.findViewById(R.id.dialog_tracks_text);
        textView.setText("Select MIDI track");
        try {
            textView.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
            textView.setShadowLayer(density * 3.0F, 0.0F, 0.0F, 0x9977FFFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.findViewById(R.id.dialog_tracks_close).setOnClickListener(v -> dialog.dismiss());
        List<String> trackList = new ArrayList<>();
        byte[] data;
        float tickMillis;
        try {
            InputStream input;
            long length;
            if (storageSource == 2) {
                DocumentFile document = DocumentFile.fromSingleUri(this, treeFileUris.get(treeFileNames.indexOf(fileName)));
                input = getContentResolver().openInputStream(document.getUri());
                length = document.length();
            } else {
                File file = new File(currentDir + "/" + fileName);
                input = new FileInputStream(file);
                length = file.length();
            }
            // The file is read whole; ISO-8859-1 maps each byte to one char, so string indexes
            // equal byte offsets.
            data = new byte[(int) length];
            new DataInputStream(input).readFully(data);
            input.close();
            String str = new String(data, StandardCharsets.ISO_8859_1);
            if (str.length() < 12) {
                throw new IOException();
            }
            // Ticks per beat from header bytes 12 and 13, with the top bit cleared.
            int division = ((data[12] & 0xff) << 8) + (data[13] & 0xff) & 0x7fff;
            // set-tempo meta event
            int tempoIndex = str.indexOf(new String(new byte[]{-1, 81, 3}, StandardCharsets.ISO_8859_1));
            int tempoMicros;
            if (tempoIndex == -1) {
                // Without a tempo event, 500000 us per beat is assumed.
                tempoMicros = 500000;
            } else {
                tempoMicros = ((data[tempoIndex + 3] & 0xff) << 16) + ((data[tempoIndex + 4] & 0xff) << 8)
                        + (data[tempoIndex + 5] & 0xff);
            }
            // Milliseconds per tick: 500000 / 96 / 1000 is about 5.21 ms at 96 ticks per beat.
            tickMillis = (float) tempoMicros / division / 1000.0F;
            int track = 0;
            int pos = 0;
            while (true) {
                // Each pass records where track next starts and ends the previous track three
                // bytes before the tag; the last track runs to the end of the data, and at most 14
                // tracks are kept.
                int next = track + 1;
                pos++;
                pos = str.indexOf("MTrk", pos);
                trackStarts[next] = pos;
                trackEnds[track] = pos - 3;
                if (next > 14 || pos == -1) {
                    trackEnds[track] = str.length();
                    for (int t = 1; t < next; t++) {
                        String substring = str.substring(trackStarts[t], trackEnds[t]);
                        // track-name meta event
                        int nameIndex = substring.indexOf(new String(new byte[]{-1, 3}, StandardCharsets.ISO_8859_1));
                        if (nameIndex == -1) {
                            trackNames[t] = "Track " + t;
                        } else {
                            int nameStart = nameIndex + 3;
                            // The name length is the single byte after the event type, and the
                            // name starts right after it.
                            trackNames[t] = substring.substring(nameStart, substring.charAt(nameIndex + 2) + nameStart);
                        }
                        trackList.add(trackNames[t]);
                    }
                    break;
                }
                track = next;
            }
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            showToast(getApplicationContext(), "Load failed", Toast.LENGTH_SHORT);
            return;
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.list_item, trackList) {
            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = ((LayoutInflater) myDrums.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.list_item, viewGroup, false);
                }
                TextView itemText = (TextView) view;
                itemText.setText(trackList.get(position));
                itemText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_track, 0, 0, 0);
                return view;
            }
        };
        fileList.setAdapter(arrayAdapter);
        fileList.setOnItemClickListener((parent, item, position, id) -> onMidiTrackClicked(trackStarts, trackEnds, data,
                tickMillis, dialog, parent, item, position, id));
        dialog.findViewById(R.id.dialog_tracks_close).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Replaces the four note arrays with those written by save_track, read in the same order;
     * files over 40000 bytes are refused, and only long[] and float[] may appear in the stream.
     * Other code reads indices up to 999, so a loaded array needs at least 1000 entries.
     */
    @Keep
    public void load_track(String fileName) {
        try {
            InputStream input;
            if (storageSource == 2) {
                DocumentFile document = DocumentFile.fromSingleUri(this, treeFileUris.get(treeFileNames.indexOf(fileName)));
                if (document.length() > 40000L) {
                    showToast(getApplicationContext(), "Invalid track file", Toast.LENGTH_SHORT);
                    return;
                }
                input = getContentResolver().openInputStream(document.getUri());
            } else {
                File file = new File(currentDir + "/" + fileName);
                if (file.length() > 40000L) {
                    showToast(getApplicationContext(), "Invalid track file", Toast.LENGTH_SHORT);
                    return;
                }
                input = new FileInputStream(file);
            }
            ObjectInputStream objectInputStream = openArrayStream(input, "[J", "[F");
            noteTimes = (long[]) objectInputStream.readObject();
            noteTypes = (long[]) objectInputStream.readObject();
            notePitches = (float[]) objectInputStream.readObject();
            noteVelocities = (float[]) objectInputStream.readObject();
            objectInputStream.close();
            showToast(getApplicationContext(), "Loaded", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getApplicationContext(), "Load failed", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Acts on the view's tag: 1 Settings, 2 About, 3 finish, 4 the sequencer, 5 the mixer.
     * menuEnabled stays false until onResume or a dialog dismissal, and the menu slides closed
     * whatever the tag was.
     */
    public void menu_select(View view) {    //ovo je za press glavnog menija.
        if (menuEnabled) {
            menuEnabled = false;
            int id = Integer.decode(view.getTag().toString());
            switch (id) {
                case 1:
                    // 17 makes onResume rebuild the pool and machine when this activity comes back
                    // from Settings.
                    lastPatch = 17;
                    startActivity(new Intent(getBaseContext(), Settings.class));
                    overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
                    break;
                case 2:
                    startActivity(new Intent(getBaseContext(), myAbout.class));
                    overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
                    break;
                case 3:
                    finish();
                    break;
                case 4:
                    startActivity(new Intent(getBaseContext(), mySequencer.class));
                    overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
                    // Leaving for the sequencer stops a running recording or playback.
                    if (playing || recording) {
                        stop_track(parentLayout);
                    }
                    break;
                case 5:
                    startActivity(new Intent(getBaseContext(), myMixer.class));
                    overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
                    break;
            }
            menu_slide(null);
        }
    }

    /**
     * Runs on the thread pool rather than AsyncTask's serial executor, so the slide does not wait
     * behind tasks queued there.
     */
    public void menu_slide(View view) {
        new MenuSlideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * The instrument radio opens myInstruments; the edit radio switches to patch 12, loads the
     * user machine and opens myEditor. lastPatch keeps the previous patch, so when this activity
     * resumes onResume sees it differ from 12 and rebuilds the pool. The closing openFileInput
     * only checks that machine.cfg opens; a failure is printed.
     */
    public void mode(View view) {
        if (instrumentRadio.isChecked()) {
            instrumentRadio.setEnabled(false);
            startActivity(new Intent(getBaseContext(), myInstruments.class));
            overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
        } else {
            lastPatch = patchNumber;
            patchNumber = 12;
            use_machine();
            startActivity(new Intent(getBaseContext(), myEditor.class));
            overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
            try {
                openFileInput("machine.cfg").close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * After the tree picker returns, keeps read and write access across restarts, stores the URI
     * in preferences and lists the new tree with the extensions and icon saved before the picker
     * opened. A cancelled picker leaves treeUri unchanged while storageSource stays 2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 9999 && resultCode == RESULT_OK && intent != null) {
            treeUri = intent.getData();
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString("treeUri", treeUri.toString()).apply();
            update_list(0, pendingExtensions, pendingIcon);
        }
    }

    /**
     * Builds the screen and the lookup tables: starts the consent and ad requests, attaches
     * onTouch to the pad container, restores storage source and tree URI, measures the display and
     * fills the skin, sample and pad view tables. The pool itself is created later by onResume,
     * which compares the lastPatch of 17 stored here with patchNumber.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        ConsentRequestParameters consentParams = new ConsentRequestParameters.Builder().build();
        (consentInfo = UserMessagingPlatform.getConsentInformation(this)).requestConsentInfoUpdate(this, consentParams, () -> onConsentInfoUpdated(), formError -> {});
        MobileAds.initialize(this, status -> {});
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                myDrums.this.adView.startAnimation(AnimationUtils.loadAnimation(myDrums.this, R.anim.ad));
            }
        });
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        (containerLayout = findViewById(R.id.Container)).setOnTouchListener(this);
        radioGroup = findViewById(R.id.RadioG);
        playGroup = findViewById(R.id.PlayG);
        menuLayout = findViewById(R.id.Menu);
        logoLayout = findViewById(R.id.Logo);
        upperLayout = findViewById(R.id.gorni);
        spacerLayout = findViewById(R.id.space_);
        instrumentRadio = findViewById(R.id.RadioIns);
        editRadio = findViewById(R.id.RadioEdit);
        timeText = findViewById(R.id.VremeTxt);
        parentLayout = findViewById(R.id.Parent);
        backgroundLayout = findViewById(R.id.Background);
        playButton = findViewById(R.id.Button_Play);
        recButton = findViewById(R.id.Button_Rec);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        storageSource = defaultSharedPreferences.getInt("source", 0);
        treeUri = Uri.parse(defaultSharedPreferences.getString("treeUri", ""));
        try {
            // Source 1 or 2 uses the external files folder as currentDir.
            currentDir = (storageSource > 0 ? getApplicationContext().getExternalFilesDir(null)
                    : getApplicationContext().getFilesDir()).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            timeText.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
            timeText.setShadowLayer(density * 3.0F, 0.0F, 0.0F, 0xFF77FFFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        density = getBaseContext().getResources().getDisplayMetrics().density;
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        screenHeight = defaultDisplay.getHeight();
        // Text size follows screen width in dp: 1080 px at density 2.625 gives 411 / 35, about
        // 11.75.
        padTextSize = (screenWidth = defaultDisplay.getWidth()) / density / 35.0F;
        defaultLayer = 0;
        defaultLayerType = 0;
        defaultPlayMode = 0;
        lastPatch = 17;
        // Row 0 repeats skin 1 as the fallback; skins 7 to 12 share the pad0 idle drawable and
        // differ only when pressed.
        padDrawableIds[0][0] = R.drawable.pad1;
        padDrawableIds[0][1] = R.drawable.pad1_;
        padDrawableIds[1][0] = R.drawable.pad1;
        padDrawableIds[1][1] = R.drawable.pad1_;
        padDrawableIds[2][0] = R.drawable.pad2;
        padDrawableIds[2][1] = R.drawable.pad2_;
        padDrawableIds[3][0] = R.drawable.pad3;
        padDrawableIds[3][1] = R.drawable.pad3_;
        padDrawableIds[4][0] = R.drawable.pad4;
        padDrawableIds[4][1] = R.drawable.pad4_;
        padDrawableIds[5][0] = R.drawable.pad5;
        padDrawableIds[5][1] = R.drawable.pad5_;
        padDrawableIds[6][0] = R.drawable.pad6;
        padDrawableIds[6][1] = R.drawable.pad6_;
        padDrawableIds[7][0] = R.drawable.pad0;
        padDrawableIds[7][1] = R.drawable.pad7_;
        padDrawableIds[8][0] = R.drawable.pad0;
        padDrawableIds[8][1] = R.drawable.pad8_;
        padDrawableIds[9][0] = R.drawable.pad0;
        padDrawableIds[9][1] = R.drawable.pad9_;
        padDrawableIds[10][0] = R.drawable.pad0;
        padDrawableIds[10][1] = R.drawable.pad10_;
        padDrawableIds[11][0] = R.drawable.pad0;
        padDrawableIds[11][1] = R.drawable.pad11_;
        padDrawableIds[12][0] = R.drawable.pad0;
        padDrawableIds[12][1] = R.drawable.pad12_;
        soundResIds[0] = 0;
        soundResIds[1] = R.raw.r808crash;
        soundResIds[2] = R.raw.r808tom;
        soundResIds[3] = R.raw.r808rim;
        soundResIds[4] = R.raw.r808clap;
        soundResIds[5] = R.raw.r808kick;
        soundResIds[6] = R.raw.r808snare;
        soundResIds[7] = R.raw.r808o_hat;
        soundResIds[8] = R.raw.r808c_hat;
        soundResIds[9] = R.raw.r909crash;
        soundResIds[10] = R.raw.r909tom;
        soundResIds[11] = R.raw.r909rim;
        soundResIds[12] = R.raw.r909clap;
        soundResIds[13] = R.raw.r909kick;
        soundResIds[14] = R.raw.r909snare;
        soundResIds[15] = R.raw.r909o_hat;
        soundResIds[16] = R.raw.r909c_hat;
        soundResIds[17] = R.raw.r606crash;
        soundResIds[18] = R.raw.r606tom;
        soundResIds[19] = R.raw.r606rim;
        soundResIds[20] = R.raw.r606clap;
        soundResIds[21] = R.raw.r606kick;
        soundResIds[22] = R.raw.r606snare;
        soundResIds[23] = R.raw.r606o_hat;
        soundResIds[24] = R.raw.r606c_hat;
        soundResIds[25] = R.raw.r707crash;
        soundResIds[26] = R.raw.r707tom;
        soundResIds[27] = R.raw.r707rim;
        soundResIds[28] = R.raw.r707clap;
        soundResIds[29] = R.raw.r707kick;
        soundResIds[30] = R.raw.r707snare;
        soundResIds[31] = R.raw.r707o_hat;
        soundResIds[32] = R.raw.r707c_hat;
        soundResIds[33] = R.raw.r909crash;
        soundResIds[34] = R.raw.r55tom;
        soundResIds[35] = R.raw.r55rim;
        soundResIds[36] = R.raw.r55clap;
        soundResIds[37] = R.raw.r55kick;
        soundResIds[38] = R.raw.r55snare;
        soundResIds[39] = R.raw.r55o_hat;
        soundResIds[40] = R.raw.r55c_hat;
        soundResIds[41] = R.raw.rz1crash;
        soundResIds[42] = R.raw.rz1tom;
        soundResIds[43] = R.raw.rz1rim;
        soundResIds[44] = R.raw.rz1clap;
        soundResIds[45] = R.raw.rz1kick;
        soundResIds[46] = R.raw.rz1snare;
        soundResIds[47] = R.raw.rz1o_hat;
        soundResIds[48] = R.raw.rz1c_hat;
        soundResIds[49] = R.raw.ry30crash;
        soundResIds[50] = R.raw.ry30tom;
        soundResIds[51] = R.raw.ry30rim;
        soundResIds[52] = R.raw.ry30clap;
        soundResIds[53] = R.raw.ry30kick;
        soundResIds[54] = R.raw.ry30snare;
        soundResIds[55] = R.raw.ry30o_hat;
        soundResIds[56] = R.raw.ry30c_hat;
        soundResIds[57] = R.raw.mpc60crash;
        soundResIds[58] = R.raw.mpc60tom;
        soundResIds[59] = R.raw.mpc60rim;
        soundResIds[60] = R.raw.mpc60clap;
        soundResIds[61] = R.raw.mpc60kick;
        soundResIds[62] = R.raw.mpc60snare;
        soundResIds[63] = R.raw.mpc60o_hat;
        soundResIds[64] = R.raw.mpc60c_hat;
        soundResIds[65] = R.raw.lm1crash;
        soundResIds[66] = R.raw.lm1tom;
        soundResIds[67] = R.raw.lm1rim;
        soundResIds[68] = R.raw.lm1clap;
        soundResIds[69] = R.raw.lm1kick;
        soundResIds[70] = R.raw.lm1snare;
        soundResIds[71] = R.raw.lm1o_hat;
        soundResIds[72] = R.raw.lm1c_hat;
        soundResIds[73] = R.raw.sidcrash;
        soundResIds[74] = R.raw.sidtom;
        soundResIds[75] = R.raw.sidrim;
        soundResIds[76] = R.raw.sidclap;
        soundResIds[77] = R.raw.sidkick;
        soundResIds[78] = R.raw.sidsnare;
        soundResIds[79] = R.raw.sido_hat;
        soundResIds[80] = R.raw.sidc_hat;
        soundResIds[81] = R.raw.acucrash;
        soundResIds[82] = R.raw.acutom;
        soundResIds[83] = R.raw.acurim;
        soundResIds[84] = R.raw.acuclap;
        soundResIds[85] = R.raw.acukick;
        soundResIds[86] = R.raw.acusnare;
        soundResIds[87] = R.raw.acuo_hat;
        soundResIds[88] = R.raw.acuc_hat;
        soundResIds[89] = R.raw.acu2crash;
        soundResIds[90] = R.raw.acu2tom;
        soundResIds[91] = R.raw.acu2rim;
        soundResIds[92] = R.raw.acu2clap;
        soundResIds[93] = R.raw.acu2kick;
        soundResIds[94] = R.raw.acu2snare;
        soundResIds[95] = R.raw.acu2o_hat;
        soundResIds[96] = R.raw.acu2c_hat;
        soundResIds[97] = 0;
        soundResIds[98] = 0;
        soundResIds[99] = 0;
        soundResIds[100] = 0;
        soundResIds[101] = 0;
        soundResIds[102] = 0;
        soundResIds[103] = 0;
        soundResIds[104] = 0;
        soundResIds[105] = R.raw.tomcrash;
        soundResIds[106] = R.raw.tomtom;
        soundResIds[107] = R.raw.tomrim;
        soundResIds[108] = R.raw.tomclap;
        soundResIds[109] = R.raw.tomkick;
        soundResIds[110] = R.raw.tomsnare;
        soundResIds[111] = R.raw.tomo_hat;
        soundResIds[112] = R.raw.tomc_hat;
        soundResIds[113] = R.raw.emucrash;
        soundResIds[114] = R.raw.emutom;
        soundResIds[115] = R.raw.emurim;
        soundResIds[116] = R.raw.emuclap;
        soundResIds[117] = R.raw.emukick;
        soundResIds[118] = R.raw.emusnare;
        soundResIds[119] = R.raw.emuo_hat;
        soundResIds[120] = R.raw.emuc_hat;
        soundResIds[121] = R.raw.dddcrash;
        soundResIds[122] = R.raw.dddtom;
        soundResIds[123] = R.raw.dddrim;
        soundResIds[124] = R.raw.dddclap;
        soundResIds[125] = R.raw.dddkick;
        soundResIds[126] = R.raw.dddsnare;
        soundResIds[127] = R.raw.dddo_hat;
        soundResIds[128] = R.raw.dddc_hat;
        soundResIds[129] = R.raw.dmxcrash;
        soundResIds[130] = R.raw.dmxtom;
        soundResIds[131] = R.raw.dmxrim;
        soundResIds[132] = R.raw.dmxclap;
        soundResIds[133] = R.raw.dmxkick;
        soundResIds[134] = R.raw.dmxsnare;
        soundResIds[135] = R.raw.dmxo_hat;
        soundResIds[136] = R.raw.dmxc_hat;
        soundResIds[137] = R.raw.extcow;
        soundResIds[138] = R.raw.extclave;
        soundResIds[139] = R.raw.exttamb;
        soundResIds[140] = R.raw.extshk;
        soundResIds[141] = R.raw.ext808;
        soundResIds[142] = R.raw.extcast;
        soundResIds[143] = R.raw.extwood;
        soundResIds[144] = R.raw.extguiro;
        padViews[1] = findViewById(R.id.pad1);
        padViews[2] = findViewById(R.id.pad2);
        padViews[3] = findViewById(R.id.pad3);
        padViews[4] = findViewById(R.id.pad4);
        padViews[5] = findViewById(R.id.pad5);
        padViews[6] = findViewById(R.id.pad6);
        padViews[7] = findViewById(R.id.pad7);
        padViews[8] = findViewById(R.id.pad8);
        // Pad rates start at their pitchTable values.
        System.arraycopy(pitchTable, 1, padRates, 1, 8);
        // All pads start released, so the first touch on each one plays.
        for (int pad = 1; pad < 9; pad++) {
            padReleased[pad] = true;
        }
        // Each new instance starts with no active track.
        for (int i = 0; i < 1000; i++) {
            noteTimes[i] = 0L;
            noteTypes[i] = 0L;
            notePitches[i] = 0.0F;
            noteVelocities[i] = 0.0F;
        }
    }

    /**
     * Tears down the pool, MIDI socket, timers, sensor listener and ad view. sensorManager stays
     * null when the sensor was never enabled, and that unregister failure is caught.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        containerLayout.setOnTouchListener(null); // the window's removal cancels a held pad after the pool is gone
        try {
            soundPool.release();
            soundPool = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (midiSocket != null) {
            midiSocket.close();
            midiSocket = null;
        }
        recording = false;
        playing = false;
        if (tickTimer != null) {
            tickTimer.purge();
            tickTimer.cancel();
            tickTimer = null;
            playing = false;
            recording = false;
        }
        if (fadeTimer != null) {
            fadeTimer.purge();
            fadeTimer.cancel();
            fadeTimer = null;
        }
        if (rateTimer != null) {
            rateTimer.purge();
            rateTimer.cancel();
            rateTimer = null;
        }
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Pauses the banner ad with the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Restores full screen, shows patch 12 as the edit mode and, when the patch differs from the
     * one the pool was built for, rebuilds the pool and reloads the machine. It then re-enables
     * the controls that launching another screen disabled and restarts both effect timers so
     * changed play modes and delays apply.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Cutout mode and the insets listener are only used from API level P onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi(getWindow());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            parentLayout.setOnApplyWindowInsetsListener((view, insets) -> applyCutoutInsets(view, insets));
        }

        // Patch 12 is the user machine, shown as the edit mode.
        if (patchNumber == 12) {
            editRadio.setChecked(true);
        } else {
            instrumentRadio.setChecked(true);
        }
        // A changed patch means a fresh pool and a full machine reload.
        if (lastPatch != patchNumber) {
            try {
                soundPool.release();
                soundPool = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            initSoundPool(getApplicationContext(), 64);
            lastPatch = patchNumber;
            use_machine();
        }
        if (adView != null) {
            adView.resume();
        }
        editRadio.setEnabled(true);
        instrumentRadio.setEnabled(true);
        logoLayout.setEnabled(true);
        menuEnabled = true;
        startRateTimer();
        startFadeTimer();
    }

    /**
     * Maps tilt to volume, pitch and MIDI: values[0] moves masterVolume around baseMasterVolume,
     * and values[1] bends every pad's rate and yields pitch-wheel and modulation values. Each
     * pad's streams are then retuned and re-levelled, keeping the tremolo dim level for play modes
     * 1 and 3.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float base = baseMasterVolume;
        // Base 0.9, values[0] of 4 and sensorVelocity 50 give 0.9 + 4 / 8 * 0.9 * 0.5 = 1.125,
        // clamped to 1.
        if ((masterVolume = base + sensorEvent.values[0] / 8.0F * base * (sensorVelocity / 100.0F)) > 1.0F) {
            masterVolume = 1.0F;
        }
        if (masterVolume < 0.0F) {
            masterVolume = 0.0F;
        }
        if (protocol > 0) {
            midiBuffer[0] = (byte) (midiChannel | 0xB0);
            midiBuffer[1] = 7;
            // Sent as controller 7 with the volume scaled to 0 to 127.
            midiBuffer[2] = (byte) (masterVolume * 100.0F * 127.0F / 100.0F);
            try {
                midiPacket.setData(midiBuffer);
                midiSocket.send(midiPacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        float tilt = sensorEvent.values[1];
        float scaledTilt = tilt / 20.0F;
        // Tilt one way bends linearly, the other way with power 1.7: values[1] of -5 at
        // sensorPosition 50 gives 0.875, and +5 gives 1.125 to the 1.7, about 1.22.
        float bend = tilt < 0.0F ? scaledTilt * (sensorPosition / 100.0F) + 1.0F
                : (float) Math.pow(scaledTilt * (sensorPosition / 100.0F) + 1.0F, 1.7F);
        // The wheel is centred at 64, so 9.81 at 50% gives 95; modulation uses the absolute tilt,
        // so both directions raise it.
        int pitchWheel = (int) (tilt / 9.81F * 63.0F * (sensorPosition / 100.0F) + 64.0F);
        int modulation = (int) ((int) (Math.abs(tilt) / 9.81F * 127.0F) * (sensorPosition / 100.0F));
        if (pitchWheel > 127) {
            pitchWheel = 127;
        }
        if (pitchWheel < 0) {
            pitchWheel = 0;
        }
        if (modulation > 127) {
            modulation = 127;
        }
        if (modulation < 0) {
            modulation = 0;
        }
        // With vibrato on, the tilt goes out as controller 1; otherwise as pitch bend with 0 as
        // the first data byte.
        if (vibratoEnabled) {
            if (protocol > 0) {
                midiBuffer[0] = (byte) (midiChannel | 0xB0);
                midiBuffer[1] = 1;
                midiBuffer[2] = (byte) modulation;
                try {
                    midiPacket.setData(midiBuffer);
                    midiSocket.send(midiPacket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (protocol > 0) {
            midiBuffer[0] = (byte) (midiChannel | 0xE0);
            midiBuffer[1] = 0;
            midiBuffer[2] = (byte) pitchWheel;
            try {
                midiPacket.setData(midiBuffer);
                midiSocket.send(midiPacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int pad = 1; pad < 9; pad++) {
            int layerType = layerTypeOf(pad);
            // Rate is pitchTable times padPitches times bend, clamped to 0.5 to 2.
            if ((padRates[pad] = pitchTable[pad] * padPitches[pad] * bend) > 2.0F) {
                padRates[pad] = 2.0F;
            }
            if (padRates[pad] < 0.5F) {
                padRates[pad] = 0.5F;
            }
            try {
                soundPool.setRate(streamIds[pad], padRates[pad]);
                if (layerType == 3) {
                    float rate = padRates[pad];
                    soundPool.setRate(secondaryStreamIds[pad], rate + 0.0025F * rate);
                }
                if (layerType == 4) {
                    float rate = padRates[pad];
                    soundPool.setRate(secondaryStreamIds[pad], rate + 0.02F * rate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int playMode = padPlayModes[pad] == 0 ? defaultPlayMode : padPlayModes[pad];
                if (playMode != 1 && playMode != 3 || !dimmed) {
                    padOutLeft[pad] = padGainLeft[pad] * masterVolume;
                    padOutRight[pad] = padGainRight[pad] * masterVolume;
                } else {
                    padOutLeft[pad] = padGainLeft[pad] * masterVolume * tremoloLevel;
                    padOutRight[pad] = padGainRight[pad] * masterVolume * tremoloLevel;
                }
                // Layer type 4 keeps its hard split, primary voice left and secondary right; the
                // other types set both channels.
                if (layerType != 4) {
                    soundPool.setVolume(streamIds[pad], padOutLeft[pad], padOutRight[pad]);
                }
                if (layerType == 3) {
                    soundPool.setVolume(secondaryStreamIds[pad], padOutLeft[pad], padOutRight[pad]);
                }
                if (layerType == 4) {
                    soundPool.setVolume(streamIds[pad], padOutLeft[pad], 0.0F);
                    soundPool.setVolume(secondaryStreamIds[pad], 0.0F, padOutRight[pad]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads every preference and applies it: parses numbers with fixed fallbacks, sets the
     * keep-screen-on flag, reopens the MIDI socket, registers or unregisters the tilt sensor and
     * refreshes the pad look.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        aftertouchEnabled = defaultSharedPreferences.getBoolean("set_aftertouch", false);
        keypressSound = defaultSharedPreferences.getBoolean("set_keypresses", true);
        velocityEnabled = defaultSharedPreferences.getBoolean("set_velocity", false);
        vibrateEnabled = defaultSharedPreferences.getBoolean("set_vibrate", false);
        vibratoEnabled = defaultSharedPreferences.getBoolean("set_vibrato", false);
        sensorEnabled = defaultSharedPreferences.getBoolean("set_sensor", false);
        keepScreenOn = defaultSharedPreferences.getBoolean("set_screen", true);
        bendMidiEnabled = defaultSharedPreferences.getBoolean("set_bend_", false);
        keepPlaying = defaultSharedPreferences.getBoolean("set_keep", false);
        bendEnabled = defaultSharedPreferences.getBoolean("set_bend", false);
        loopPlayback = defaultSharedPreferences.getBoolean("set_loop", true);
        keysPref = defaultSharedPreferences.getString("set_keys", "1");
        patchPref = defaultSharedPreferences.getString("set_patch", "0");
        vtimePref = defaultSharedPreferences.getString("set_vtime", "33");
        delayPref = defaultSharedPreferences.getString("set_delay", "500");
        volumePref = defaultSharedPreferences.getString("set_volume", "90");
        channelPref = defaultSharedPreferences.getString("set_channel", "0");
        sensorPositionPref = defaultSharedPreferences.getString("set_sensorp", "50");
        sensorVelocityPref = defaultSharedPreferences.getString("set_sensorv", "50");
        protocolPref = defaultSharedPreferences.getString("set_protocol", "0");
        typefacePref = defaultSharedPreferences.getString("set_typeface", "0");
        backgroundPref = defaultSharedPreferences.getString("set_background", "1");
        tremLevelPref = defaultSharedPreferences.getString("set_trem_level", "33");
        tremDelayPref = defaultSharedPreferences.getString("set_trem_delay", "100");
        vibraLevelPref = defaultSharedPreferences.getString("set_vibra_level", "33");
        afterLevelPref = defaultSharedPreferences.getString("set_after_level", "33");
        vibraDelayPref = defaultSharedPreferences.getString("set_vibra_delay", "500");
        midiHostPref = defaultSharedPreferences.getString("set_midi_host", "");
        try {
            vibrateDuration = Integer.parseInt(vtimePref);
        } catch (Exception e) {
            vibrateDuration = 33;
        }
        try {
            defaultEchoDelay = Integer.parseInt(delayPref);
        } catch (Exception e) {
            defaultEchoDelay = 500;
        }
        try {
            sensorVelocity = Integer.parseInt(sensorVelocityPref);
        } catch (Exception e) {
            sensorVelocity = 50;
        }
        try {
            sensorPosition = Integer.parseInt(sensorPositionPref);
        } catch (Exception e) {
            sensorPosition = 50;
        }
        try {
            protocol = Integer.parseInt(protocolPref);
        } catch (Exception e) {
            protocol = 0;
        }
        try {
            midiChannel = Byte.decode(channelPref);
        } catch (Exception e) {
            midiChannel = 1;
        }
        try {
            defaultPadSkin = Integer.decode(keysPref);
        } catch (Exception e) {
            e.printStackTrace();
            defaultPadSkin = 1;
        }
        try {
            tremoloDelay = Integer.parseInt(tremDelayPref);
        } catch (Exception e) {
            tremoloDelay = 100;
        }
        try {
            masterVolume = Integer.parseInt(volumePref) / 100.0F;
        } catch (Exception e) {
            masterVolume = 0.9F;
        }
        // The sensor modulates around this preference volume.
        baseMasterVolume = masterVolume;
        try {
            vibratoDelay = Integer.parseInt(vibraDelayPref);
        } catch (Exception e) {
            vibratoDelay = 500;
        }
        try {
            backgroundStyle = Integer.decode(backgroundPref);
        } catch (Exception e) {
            e.printStackTrace();
            backgroundStyle = 1;
        }
        try {
            defaultTypeface = Integer.decode(typefacePref);
        } catch (Exception e) {
            e.printStackTrace();
            defaultTypeface = 0;
        }
        try {
            patchNumber = Integer.decode(patchPref);
        } catch (Exception e) {
            e.printStackTrace();
            patchNumber = 0;
        }
        try {
            tremoloLevel = Integer.parseInt(tremLevelPref) / 100.0F;
        } catch (Exception e) {
            tremoloLevel = 0.33F;
        }
        try {
            aftertouchLevel = Integer.parseInt(afterLevelPref) / 100.0F;
        } catch (Exception e) {
            aftertouchLevel = 0.33F;
        }
        try {
            vibratoLevel = Integer.parseInt(vibraLevelPref) / 100.0F;
        } catch (Exception e) {
            vibratoLevel = 0.33F;
        }
        // MIDI sends run on the UI thread from onTouch, which StrictMode would otherwise reject
        // with NetworkOnMainThreadException; permitAll lifts that.
        if (protocol > 0) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // padDrawableIds has rows 0 to 12.
        if (defaultPadSkin > 12) {
            defaultPadSkin = 12;
        }
        try {
            // The previous socket is closed first so port 9005 can be bound again.
            if (midiSocket != null) {
                midiSocket.close();
            }
            (midiSocket = new DatagramSocket(9005)).setBroadcast(true);
            midiSocket.setTrafficClass(32);
            midiSocket.setSoTimeout(1);
            midiSocket.setReceiveBufferSize(1);
            midiSocket.setSendBufferSize(3);
            // Protocols 1 and 2 send to different ports, each using the host preference when set
            // and a fixed default host when it is empty; other protocol values build no packet.
            if (protocol == 1) {
                midiPacket = new DatagramPacket(midiBuffer, 3, InetAddress.getByName(midiHostPref.isEmpty() ? "255.255.255.255" : midiHostPref), 9000);
            }
            if (protocol == 2) {
                midiPacket = new DatagramPacket(midiBuffer, 3, InetAddress.getByName(midiHostPref.isEmpty() ? "225.0.0.37" : midiHostPref), 21928);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registers on the first accelerometer with a 5000 us sampling period, unregistering first
        // so repeated onStart calls leave a single registration; a device without one gets a
        // toast.
        if (sensorEnabled) {
            List<Sensor> sensorList = (sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE))
                    .getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensorList.isEmpty()) {
                showToast(getApplicationContext(), "Device doesn't have a tilt sensor", Toast.LENGTH_SHORT);
            } else {
                try {
                    sensorManager.unregisterListener(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sensorManager.registerListener(this, sensorList.get(0), 5000);
            }
        } else {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Applies the freshly read style, skin and font defaults to the pads.
        applyMachineLook();
    }

    /**
     * Stops recording or playback when the screen is left, unless the keep-playing preference is
     * set.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!keepPlaying && (playing || recording)) {
            stop_track(parentLayout);
        }
    }

    /**
     * Plays, bends and releases pads from multi-touch input. Each pointer is hit-tested against
     * padBounds; a hit on a released pad starts its voices, records a note-on, sends MIDI and
     * shows the pressed look. Pads still held but under no pointer after the scan are released:
     * note-off recorded, aftertouch and bend reset applied, MIDI note-off sent, idle look
     * restored. Returns false so the event is not consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();
        // On the last pointer's ACTION_UP no pointer counts as down, which releases every held
        // pad.
        if (action == MotionEvent.ACTION_UP) {
            pointerCount = 0;
        }
        // Measured here once because layout has completed by the first touch.
        if (measurePending) {
            measurePads();
            measurePending = false;
        }
        for (int pad = 1; pad < 9; pad++) {
            padTouched[pad] = false;
        }
        for (int pointer = 0; pointer < pointerCount; pointer++) {
            int x = (int) event.getX(pointer);
            int y = (int) event.getY(pointer);
            if (velocityEnabled) {
                float size;
                // Contact size becomes velocity as (size - 0.01) * 20 clamped to 0..1, so 0.04
                // gives 0.6.
                if ((event.getSize(pointer) - 0.01F) * 20.0F > 1.0F) {
                    size = 1.0F;
                } else {
                    size = (event.getSize(pointer) - 0.01F) * 20.0F;
                }
                touchVelocity = size;
                if (size < 0.0F) {
                    touchVelocity = 0.0F;
                }
            } else {
                touchVelocity = 1.0F;
            }
            for (int pad = 1; pad < 9; pad++) {
                int[] bounds = padBounds[pad];
                // Comparisons are strict, and the break below lets the first matching pad win for
                // this pointer.
                if (x > bounds[1] && y > bounds[2] && x < bounds[1] + bounds[3] && y < bounds[2] + bounds[4]) {
                    if (bendEnabled) {
                        int startX = bendStartX[pad];
                        // The first contact on a pad only stores its x; later events bend relative
                        // to it.
                        if (startX == 0) {
                            bendStartX[pad] = x;
                        } else {
                            // Offset is the drag as a fraction of pad width times sensorPosition /
                            // 800: 100 px on a 200 px pad at 50 gives 0.03125, so the rate rises
                            // about 3.1%.
                            float offset = bendOffsets[pad] = (float) (x - startX) / bounds[3] * (sensorPosition / 800.0F);
                            float rate = padRates[pad];
                            float bentRate = bendRates[pad] = rate + offset * rate;
                            soundPool.setRate(streamIds[pad], bentRate);
                            // The second voice's detune is chosen by defaultLayerType.
                            if (defaultLayerType == 3) {
                                float secondRate = bendRates[pad];
                                soundPool.setRate(secondaryStreamIds[pad], secondRate + secondRate * 0.0025F);
                            }
                            if (defaultLayerType == 4) {
                                float secondRate = bendRates[pad];
                                soundPool.setRate(secondaryStreamIds[pad], secondRate + secondRate * 0.02F);
                            }
                            if (protocol > 0 && bendMidiEnabled) {
                                // For the example above the wheel is 0.5 * 63 * (0.03125 * 7.5) +
                                // 64, about 71.
                                int wheel = (int) (sensorPosition / 100.0F * 63.0F * (bendOffsets[pad] * 7.5F) + 64.0F);
                                midiBuffer[0] = (byte) (midiChannel | 0xE0);
                                midiBuffer[1] = 0;
                                midiBuffer[2] = (byte) wheel;
                                try {
                                    midiPacket.setData(midiBuffer);
                                    midiSocket.send(midiPacket);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        bendOffsets[pad] = 0.0F;
                        bendRates[pad] = padRates[pad];
                    }
                    if (padReleased[pad]) {
                        int pan = padPans[pad];
                        // Gains combine pad velocity, touch strength and pan; padOut adds master
                        // volume on top.
                        padGainLeft[pad] = padVelocities[pad] * touchVelocity * (pan <= 100 ? 1.0F : (200 - pan) / 100.0F);
                        padGainRight[pad] = padVelocities[pad] * touchVelocity * (pan >= 100 ? 1.0F : pan / 100.0F);
                        padOutLeft[pad] = padGainLeft[pad] * masterVolume;
                        padOutRight[pad] = padGainRight[pad] * masterVolume;
                        try {
                            int layerType = padLayerTypes[pad];
                            if (layerType == 0) {
                                layerType = defaultLayerType;
                            }
                            // 0 plays once; 1 adds two echoes at 83 and 181 ms; 2 adds echoes at
                            // the pad's echo delay and twice that; 3 plays two voices at 0.6
                            // volume with 0.25% detune; 4 splits them hard left and right at 0.9
                            // with 2% detune.
                            switch (layerType) {
                                case 0:
                                    streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]);
                                    break;
                                case 1:
                                    streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]);
                                    mainHandler.postDelayed(new EarlyEchoTask(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]), 83L);
                                    mainHandler.postDelayed(new LateEchoTask(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]), 181L);
                                    break;
                                case 2:
                                    streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]);
                                    mainHandler.postDelayed(new EarlyEchoTask(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]),
                                            padEchoDelays[pad]);
                                    mainHandler.postDelayed(new LateEchoTask(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]),
                                            padEchoDelays[pad] * 2L);
                                    break;
                                case 3:
                                    streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad] * 0.6F, padOutRight[pad] * 0.6F);
                                    secondaryStreamIds[pad] = playPadSustained(pad, padRates[pad] + padRates[pad] * 0.0025F,
                                            padOutLeft[pad] * 0.6F, padOutRight[pad] * 0.6F);
                                    break;
                                case 4:
                                    streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad] * 0.9F, 0.0F);
                                    secondaryStreamIds[pad] = playPadSustained(pad, padRates[pad] + padRates[pad] * 0.02F, 0.0F,
                                            padOutRight[pad] * 0.9F);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Recording stores wall-clock milliseconds; playback uses only differences
                        // between neighbours.
                        if (recording) {
                            noteTimes[trackPosition] = System.currentTimeMillis();
                            noteTypes[trackPosition] = 2L;
                            notePitches[trackPosition] = pitchTable[pad];
                            noteVelocities[trackPosition] = touchVelocity;
                            // Stops at 999 so entry 999 can still hold the 0 that ends the list.
                            if (++trackPosition >= 999) {
                                stop_track(parentLayout);
                            }
                        }
                        if (protocol > 0) {
                            midiBuffer[0] = (byte) (midiChannel | 0x90);
                            midiBuffer[1] = midiNotes[pad];
                            midiBuffer[2] = (byte) (padVelocities[pad] * 127.0F * touchVelocity);
                            try {
                                midiPacket.setData(midiBuffer);
                                midiSocket.send(midiPacket);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Marks the pad held so further move events do not retrigger it.
                        padReleased[pad] = false;
                        if (vibrateEnabled) {
                            try {
                                vibrator.vibrate(vibrateDuration);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (keypressSound) {
                            padViews[pad].setBackground(padDrawables[pad][1]);
                            // Pressed skin with slightly larger padding to shift the label.
                            padViews[pad].setPadding((int) (screenWidth / 25.3F), 0, 0, (int) (screenHeight / 18.7F));
                        }
                    }
                    padTouched[pad] = true;
                    break;
                }
            }
        }
        // Pads held before this event but under no pointer now are released.
        for (int pad = 1; pad < 9; pad++) {
            if (!padTouched[pad] && !padReleased[pad]) {
                if (recording) {
                    noteTimes[trackPosition] = System.currentTimeMillis();
                    noteTypes[trackPosition] = 1L;
                    notePitches[trackPosition] = pitchTable[pad];
                    if (++trackPosition >= 999) {
                        stop_track(parentLayout);
                    }
                }
                // Aftertouch lowers the still-sounding voices by the pad's factor, so 0.33 leaves
                // a third; gains are recomputed at the next press.
                if (aftertouchEnabled) {
                    float aftertouch = padAftertouch[pad];
                    if (aftertouch != 1.0F) {
                        padGainLeft[pad] *= aftertouch;
                        padGainRight[pad] *= padAftertouch[pad];
                        padOutLeft[pad] = padGainLeft[pad] * masterVolume;
                        padOutRight[pad] = padGainRight[pad] * masterVolume;
                        soundPool.setVolume(streamIds[pad], padOutLeft[pad], padOutRight[pad]);
                        soundPool.setVolume(secondaryStreamIds[pad], padOutLeft[pad], padOutRight[pad]);
                    }
                }
                // Releasing ends the bend: the anchor clears, the rate returns to padRates, and
                // with bend MIDI a centred wheel of 64 is sent because the offset is now 0.
                if (bendEnabled) {
                    bendStartX[pad] = 0;
                    bendOffsets[pad] = 0.0F;
                    float rate = bendRates[pad] = padRates[pad];
                    soundPool.setRate(streamIds[pad], rate);
                    if (defaultLayerType == 3) {
                        float secondRate = bendRates[pad];
                        soundPool.setRate(secondaryStreamIds[pad], secondRate + secondRate * 0.0025F);
                    }
                    if (defaultLayerType == 4) {
                        float secondRate = bendRates[pad];
                        soundPool.setRate(secondaryStreamIds[pad], secondRate + secondRate * 0.02F);
                    }
                    if (protocol > 0 && bendMidiEnabled) {
                        int wheel = (int) (sensorPosition / 100.0F * 63.0F * (bendOffsets[pad] * 7.5F) + 64.0F);
                        midiBuffer[0] = (byte) (midiChannel | 0xE0);
                        midiBuffer[1] = 0;
                        midiBuffer[2] = (byte) wheel;
                        try {
                            midiPacket.setData(midiBuffer);
                            midiSocket.send(midiPacket);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                padReleased[pad] = true;
                if (protocol > 0) {
                    midiBuffer[0] = (byte) (midiChannel | 0x80);
                    midiBuffer[1] = midiNotes[pad];
                    midiBuffer[2] = 0;
                    try {
                        midiPacket.setData(midiBuffer);
                        midiSocket.send(midiPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (keypressSound) {
                    padViews[pad].setBackground(padDrawables[pad][0]);
                    padViews[pad].setPadding((int) (screenWidth / 26.0F), 0, 0, (int) (screenHeight / 18.0F));
                }
            }
        }
        return false;
    }

    /**
     * Starts playback of the active track when nothing runs and a track exists. Otherwise a press
     * stops playback, and during recording it stops and at once plays what was just recorded.
     * playing is set before the task starts so its loop condition holds on the first pass.
     */
    public void play_track(View view) {
        if (!recording && !playing && noteTimes[0] != 0L) {
            playButton.setImageResource(R.drawable.button_play__);
            recButton.setImageResource(R.drawable.button_rec);
            // The clock counts on a Timer thread and posts the display update to the UI thread.
            tickTimer = new Timer();
            TimerTask tickTask = new TimerTask() {
                @Override
                public void run() {
                    elapsedSeconds = elapsedSeconds + 1;
                    timeHandler.post(timeUpdater);
                }
            };
            playing = true;
            tickTimer.scheduleAtFixedRate(tickTask, 0L, 1000L);
            playbackTask = new PlaybackTask();
            playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            if (playing) {
                stop_track(view);
            }
            if (recording) {
                // stop_track clears recording, so the recursive call starts playback of the new
                // recording.
                stop_track(view);
                play_track(view);
            }
        }
    }

    /**
     * Starts recording when idle, asking first before overwriting an existing track; the confirm
     * dialog re-invokes this method with overwriteConfirmed set. It clears the note arrays, buzzes
     * once and starts the clock. Pressed during playback it stops and starts recording; pressed
     * during recording it stops.
     */
    @Keep
    public void rec_track(View view) throws NoSuchMethodException {
        if (!recording && !playing) {
            // overwriteConfirmed is set only by the dialog's Yes, so the re-invoked call goes
            // ahead.
            if (noteTimes[0] != 0L && !overwriteConfirmed) {
                showConfirmDialog("Overwrite active track?", 1, myDrums.class.getMethod("rec_track", View.class));
                return;
            }
            overwriteConfirmed = false;
            recButton.setImageResource(R.drawable.button_rec__);
            playButton.setImageResource(R.drawable.button_play);
            tickTimer = new Timer();
            TimerTask tickTask = new TimerTask() {
                @Override
                public void run() {
                    elapsedSeconds = elapsedSeconds + 1;
                    timeHandler.post(timeUpdater);
                }
            };
            recording = true;
            for (int i = 0; i < 1000; i++) {
                noteTimes[i] = 0L;
                noteTypes[i] = 0L;
                notePitches[i] = 0.0F;
                noteVelocities[i] = 0.0F;
            }
            try {
                vibrator.vibrate(vibrateDuration);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tickTimer.scheduleAtFixedRate(tickTask, 0L, 1000L);
            return;
        }
        // stop_track clears playing first, so the recursive call reaches the idle branch.
        if (playing) {
            stop_track(view);
            rec_track(view);
        }
        if (recording) {
            stop_track(view);
        }
    }

    /**
     * Saves the user machine as a folder named fileName: gen_config writes a fresh machine.cfg,
     * then every .wav and .cfg file in the internal files folder is copied in. The save runs only
     * if that folder already lists a .cfg file, otherwise Empty machine is shown. An existing name
     * asks for overwrite first, and in a document tree the old entry is deleted silently before
     * the new folder is made.
     */
    @Keep
    public void save_machine(String fileName) {
        File[] files = new File(getApplicationContext().getFilesDir().getAbsolutePath()).listFiles();
        for (File file : files) {
            if (!file.isDirectory() && file.getName().toLowerCase().endsWith(".cfg")) {
                pendingFileName = fileName;
                try {
                    if (storageSource == 2) {
                        DocumentFile tree = DocumentFile.fromTreeUri(this, treeUri);
                        // A name already in the tree listing needs confirmation; on Yes,
                        // invokeConfirmed calls back with the same name.
                        if (treeFileNames.contains(fileName) && !overwriteConfirmed) {
                            showConfirmDialog("Overwrite file?", 1, myDrums.class.getMethod("save_machine", String.class));
                            return;
                        }
                        if (overwriteConfirmed) {
                            silentDelete = true;
                            delete_file(fileName);
                        }
                        gen_config();
                        // createDirectory makes the new folder; each copy is created with the
                        // audio/wav type whatever its extension.
                        DocumentFile folder = tree.createDirectory(fileName);
                        for (File source : files) {
                            if (!source.isDirectory() && (source.getName().toLowerCase().endsWith(".wav")
                                    || source.getName().toLowerCase().endsWith(".cfg"))) {
                                copyDocument(DocumentFile.fromFile(source), folder.createFile("audio/wav", source.getName()));
                            }
                        }
                    } else {
                        File folder = new File(currentDir + "/" + fileName);
                        // Outside a tree the folder's existence is checked directly.
                        if (folder.exists() && !overwriteConfirmed) {
                            showConfirmDialog("Overwrite file?", 1, myDrums.class.getMethod("save_machine", String.class));
                            return;
                        }
                        overwriteConfirmed = false;
                        gen_config();
                        folder.mkdirs();
                        for (File source : files) {
                            if (!source.isDirectory() && (source.getName().toLowerCase().endsWith(".wav")
                                    || source.getName().toLowerCase().endsWith(".cfg"))) {
                                copyDocument(DocumentFile.fromFile(source), DocumentFile.fromFile(new File(currentDir + "/" + fileName + "/" + source.getName())));
                            }
                        }
                    }
                    showToast(getApplicationContext(), "Saved", Toast.LENGTH_SHORT);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(getApplicationContext(), "Save failed", Toast.LENGTH_SHORT);
                    return;
                }
            }
        }
        showConfirmDialog("Empty machine", 0, null);
    }

    /**
     * Writes the active track as a one-track MIDI file. Each entry becomes four bytes (delta,
     * status, key, velocity), so the track length is 28 plus 4 per entry and is written as two
     * bytes after the fixed header. Sequencer tracks skip entry 0, and with loopBars set the
     * closing entry of type 0 also ends the output.
     */
    @Keep
    public void save_midi(String fileName) {
        if (noteTimes[0] == 0L) {
            showConfirmDialog("No active track", 0, null);
            return;
        }
        pendingFileName = fileName;
        byte[] trackEnd = {1, -1, 47, 0};
        byte[] header = {77, 84, 104, 100, 0, 0, 0, 6, 0, 0, 0, 1, 0, 16, 77, 84, 114, 107, 0, 0};
        byte[] trackSetup = {0, -1, 81, 3, 7, -95, 32, 0, -1, 89, 2, 0, 0, 0, -1, 88, 4, 4, 2, 48, 8, 0, -64};
        try {
            OutputStream stream;
            if (storageSource == 2) {
                DocumentFile tree = DocumentFile.fromTreeUri(this, treeUri);
                if (treeFileNames.contains(fileName) && !overwriteConfirmed) {
                    showConfirmDialog("Overwrite file?", 1, myDrums.class.getMethod("save_midi", String.class));
                    return;
                }
                if (overwriteConfirmed) {
                    silentDelete = true;
                    delete_file(fileName);
                }
                // In a tree a new document is created; a confirmed overwrite has already removed
                // the old one through delete_file.
                stream = getContentResolver().openOutputStream(tree.createFile("application/mid", fileName).getUri());
            } else {
                if (new File(currentDir + "/" + fileName).exists() && !overwriteConfirmed) {
                    showConfirmDialog("Overwrite file?", 1, myDrums.class.getMethod("save_midi", String.class));
                    return;
                }
                overwriteConfirmed = false;
                stream = new FileOutputStream(currentDir + "/" + fileName);
            }
            // a leading entry with time 1 holds the tempo and is skipped
            int note;
            if (noteTimes[0] == 1L) {
                note = 1;
            } else {
                note = 0;
            }
            int trackLength = 28;
            // Counts entries with the same test the writing loop uses, so the declared length
            // matches the entries written.
            for (int i = note; i < 1000
                    && (loopBars == 0 ? noteTimes[i] != 0L : noteTimes[i] >= 1L && noteTypes[i] >= 1L); i++) {
                trackLength += 4;
            }
            stream.write(header);
            stream.write(trackLength >> 8);
            stream.write(trackLength);
            stream.write(trackSetup);
            stream.write(0);
            for (; note < 1000 && (loopBars == 0 ? noteTimes[note] != 0L : noteTimes[note] >= 1L && noteTypes[note] >= 1L); note++) {
                int delta;
                if (note > 0) {
                    // Delta in 30 ms units, clamped to 0..127 so it fits one byte: a 250 ms gap
                    // gives 8.
                    delta = Math.round((noteTimes[note] - noteTimes[note - 1]) / 30.0F);
                } else {
                    delta = 0;
                }
                if (delta < 0) {
                    delta = 0;
                }
                if (delta > 127) {
                    delta = 127;
                }
                stream.write(delta);
                long type = noteTypes[note];
                // Types above 1 write the note-on status byte, type 1 the note-off one.
                if (type > 1L) {
                    stream.write(153);
                } else if (type == 1L) {
                    stream.write(137);
                }
                // The key is the midiPadNotes entry of the pad whose pitchTable value matches
                // exactly.
                for (int pad = 1; pad < 9; pad++) {
                    if (notePitches[note] == pitchTable[pad]) {
                        stream.write(midiPadNotes[pad]);
                    }
                }
                float velocity = noteVelocities[note];
                if (velocity > 1.0F) {
                    velocity = 1.0F;
                }
                // The cast truncates, so velocity 0.75 becomes 95.
                stream.write((int) (127.0F * velocity));
            }
            stream.write(trackEnd);
            stream.flush();
            stream.close();
            showToast(getApplicationContext(), "Saved", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getApplicationContext(), "Save failed", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Saves the four note arrays with Java serialisation in the order load_track reads them,
     * prompting before overwrite; in a document tree an existing file is deleted silently first.
     */
    @Keep
    public void save_track(String fileName) {
        if (noteTimes[0] == 0L) {
            showConfirmDialog("No active track", 0, null);
            return;
        }
        pendingFileName = fileName;
        try {
            OutputStream stream;
            if (storageSource == 2) {
                DocumentFile tree = DocumentFile.fromTreeUri(this, treeUri);
                if (treeFileNames.contains(fileName) && !overwriteConfirmed) {
                    showConfirmDialog("Overwrite file?", 1, myDrums.class.getMethod("save_track", String.class));
                    return;
                }
                if (overwriteConfirmed) {
                    silentDelete = true;
                    delete_file(fileName);
                }
                stream = getContentResolver().openOutputStream(tree.createFile("application/trk", fileName).getUri());
            } else {
                if (new File(currentDir + "/" + fileName).exists() && !overwriteConfirmed) {
                    showConfirmDialog("Overwrite file?", 1, myDrums.class.getMethod("save_track", String.class));
                    return;
                }
                overwriteConfirmed = false;
                stream = new FileOutputStream(currentDir + "/" + fileName);
            }
            ObjectOutputStream objectStream = new ObjectOutputStream(stream);
            objectStream.writeObject(noteTimes);
            objectStream.writeObject(noteTypes);
            objectStream.writeObject(notePitches);
            objectStream.writeObject(noteVelocities);
            objectStream.close();
            showToast(getApplicationContext(), "Saved", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getApplicationContext(), "Save failed", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the chooser for machine, track or MIDI; a view tag of "2" means save, anything else
     * load. The menu is disabled and slid closed while the chooser is open.
     */
    public void select(View view) {
        if (menuEnabled) {
            menuEnabled = false;
            menu_slide(null);
            (selectDialog = new Dialog(this, R.style.myDialog) {
                @Override
                public void onStart() {
                    super.onStart();
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    setContentView(R.layout.dialog_select);
                    myDrums.hideSystemUi(getWindow());
                }
            }).setOnDismissListener(dialogInterface -> onSelectDismissed(dialogInterface));
            selectDialog.show();
            boolean saveMode = view.getTag().toString().equals("2");
            TextView textView = selectDialog.findViewById(R.id.dialog_select_text);
            if (saveMode) {
                textView.setText("Select item to save");
            }
            try {
                textView.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
                textView.setShadowLayer(density * 3.0F, 0.0F, 0.0F, 0x9977FFFF);
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectDialog.findViewById(R.id.dialog_select_machine).setOnClickListener(v -> onMachineOptionClicked(saveMode, v));
            selectDialog.findViewById(R.id.dialog_select_track).setOnClickListener(v -> onTrackOptionClicked(saveMode, v));
            selectDialog.findViewById(R.id.dialog_select_midi).setOnClickListener(v -> onMidiOptionClicked(saveMode, v));
        }
    }

    /**
     * Stops recording or playback. Recording writes a 0 time at the current position, closing the
     * recorded list there. Playback drops playbackTask, so the running loop exits at its next
     * check and its finish handler does nothing. Both reset position and clock, but only while the
     * tick timer is still set.
     */
    public void stop_track(View view) {
        if (recording) {
            if (tickTimer != null) {
                tickTimer.purge();
                tickTimer.cancel();
                tickTimer = null;
                recording = false;
                noteTimes[trackPosition] = 0L;
                trackPosition = 0;
                elapsedSeconds = -1;
                timeHandler.post(timeUpdater);
            }
            recButton.setImageResource(R.drawable.button_rec);
            playButton.setImageResource(R.drawable.button_play);
        }
        if (playing) {
            if (tickTimer != null) {
                tickTimer.purge();
                tickTimer.cancel();
                tickTimer = null;
                playing = false;
                playbackTask = null;
                trackPosition = 0;
                elapsedSeconds = -1;
                timeHandler.post(timeUpdater);
            }
            recButton.setImageResource(R.drawable.button_rec);
            playButton.setImageResource(R.drawable.button_play);
            for (int pad = 1; pad < 9; pad++) {
                if (keypressSound) {
                    padViews[pad].setBackground(padDrawables[pad][0]);
                }
            }
        }
    }

    /**
     * Replays the note arrays on a pool thread at maximum priority, busy-waiting between entries
     * for tight timing. It checks playbackTask on every pass, so stop_track or a newer start ends
     * it without interrupting the thread.
     */
    private class PlaybackTask extends AsyncTask<String, Integer, Void> {
        long startTime;
        long gapMillis;

        /**
         * Plays the entry at trackPosition, then waits out the gap to the next one measured from
         * when this entry began, so time spent starting sounds counts toward the gap. Note-ons
         * play the pad whose pitchTable matches; note-offs apply aftertouch when enabled, restore
         * the idle look and send MIDI. Sequencer tracks begin with the settings entry, whose pitch
         * 0 matches no pad.
         */
        protected Void playbackLoop(String... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Ends at a 0 time, on stop, or once another task has replaced this one.
            while (noteTimes[trackPosition] != 0L && playing && playbackTask == this) {
                startTime = System.currentTimeMillis();
                if (noteTypes[trackPosition] > 1L) {
                    for (int pad = 1; pad < 9; pad++) {
                        if (notePitches[trackPosition] == pitchTable[pad]) {
                            int pan = padPans[pad];
                            padGainLeft[pad] = padVelocities[pad] * noteVelocities[trackPosition]
                                    * (pan <= 100 ? 1.0F : (200 - pan) / 100.0F);
                            padGainRight[pad] = padVelocities[pad] * noteVelocities[trackPosition]
                                    * (pan >= 100 ? 1.0F : pan / 100.0F);
                            padOutLeft[pad] = padGainLeft[pad] * masterVolume;
                            padOutRight[pad] = padGainRight[pad] * masterVolume;
                            try {
                                int layerType = padLayerTypes[pad];
                                if (layerType == 0) {
                                    layerType = defaultLayerType;
                                }
                                switch (layerType) {
                                    case 0:
                                        streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]);
                                        break;
                                    case 1:
                                        streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]);
                                        mainHandler.postDelayed(new EarlyEchoTask(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]), 83L);
                                        mainHandler.postDelayed(new LateEchoTask(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]), 181L);
                                        break;
                                    case 2:
                                        streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]);
                                        mainHandler.postDelayed(new EarlyEchoTask(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]),
                                                padEchoDelays[pad]);
                                        mainHandler.postDelayed(new LateEchoTask(pad, padRates[pad], padOutLeft[pad], padOutRight[pad]),
                                                padEchoDelays[pad] * 2L);
                                        break;
                                    case 3:
                                        streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad] * 0.6F, padOutRight[pad] * 0.6F);
                                        secondaryStreamIds[pad] = playPadSustained(pad, padRates[pad] + 0.0025F * padRates[pad],
                                                padOutLeft[pad] * 0.6F, padOutRight[pad] * 0.6F);
                                        break;
                                    case 4:
                                        streamIds[pad] = playPadSustained(pad, padRates[pad], padOutLeft[pad] * 0.9F, 0.0F);
                                        secondaryStreamIds[pad] = playPadSustained(pad, padRates[pad] + 0.02F * padRates[pad], 0.0F,
                                                padOutRight[pad] * 0.9F);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (keypressSound) {
                                timeHandler.post(new PadPressTask(pad));
                            }
                            if (protocol > 0) {
                                midiBuffer[0] = (byte) (midiChannel | 0x90);
                                midiBuffer[1] = midiNotes[pad];
                                midiBuffer[2] = (byte) (padVelocities[pad] * 127.0F * noteVelocities[trackPosition]);
                                try {
                                    midiPacket.setData(midiBuffer);
                                    midiSocket.send(midiPacket);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else if (noteTypes[trackPosition] == 1L) {
                    for (int pad = 1; pad < 9; pad++) {
                        if (notePitches[trackPosition] == pitchTable[pad]) {
                            if (aftertouchEnabled && padAftertouch[pad] != 1.0F) {
                                padGainLeft[pad] *= padAftertouch[pad];
                                padGainRight[pad] *= padAftertouch[pad];
                                padOutLeft[pad] = padGainLeft[pad] * masterVolume;
                                padOutRight[pad] = padGainRight[pad] * masterVolume;
                                soundPool.setVolume(streamIds[pad], padOutLeft[pad], padOutRight[pad]);
                                soundPool.setVolume(secondaryStreamIds[pad], padOutLeft[pad], padOutRight[pad]);
                            }
                            if (keypressSound) {
                                timeHandler.post(new PadReleaseTask(pad));
                            }
                            if (protocol > 0) {
                                midiBuffer[0] = (byte) (midiChannel | 0x80);
                                midiBuffer[1] = midiNotes[pad];
                                midiBuffer[2] = 0;
                                try {
                                    midiPacket.setData(midiBuffer);
                                    midiSocket.send(midiPacket);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // A stop or new start during this entry ends the loop before the position moves.
                if (playbackTask != this) {
                    return null;
                }
                trackPosition = trackPosition + 1;
                // Index 999 is never played, matching the 999-entry cap in recording.
                if (trackPosition >= 999) {
                    return null;
                }
                // Looping wraps straight back to entry 0 without waiting and resets the clock.
                if (loopPlayback && noteTimes[trackPosition] == 0L) {
                    trackPosition = 0;
                    elapsedSeconds = -1;
                    continue;
                }
                // Entries at 1001 and 1126 ms wait 125 ms; equal or falling times play at once.
                if (noteTimes[trackPosition] == 0L
                        || (gapMillis = noteTimes[trackPosition] - noteTimes[trackPosition - 1]) <= 0L) {
                    continue;
                }
                // busy-wait until the next note is due
                while (System.currentTimeMillis() < startTime + gapMillis) {
                }
            }
            return null;
        }

        /**
         * Only the current task stops the track, so an older task finishing cannot stop a newer
         * playback.
         */
        protected void onPlaybackFinished(Void result) {
            if (playbackTask == this) {
                stop_track(parentLayout);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return playbackLoop(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPlaybackFinished(result);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Animates the menu height between 0 and 65 dp on a pool thread, with alpha following progress
     * from 0.3 to 0.95.
     */
    private class MenuSlideTask extends AsyncTask<String, Integer, Void> {
        private void applyMenuAlphaOpen() {
            menuLayout.setAlpha(drawerProgress / 100.0F + 0.3F);
        }

        private void applyMenuAlphaClose() {
            menuLayout.setAlpha(drawerProgress / 100.0F + 0.3F);
        }

        protected Void slideMenu(String... params) {
            // Only starts from fully closed or fully open, so a tap mid-slide is ignored.
            if (menuParams.height != 0 && menuParams.height != (int) (density * 65.0F)) {
                return null;
            }
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            if (menuParams.height == 0) {
                // Steps by the whole-number density, at least 1; each sleep lasts step / 5 ms, so
                // opening slows towards the end and closing speeds up.
                for (int step = 0; step < 66; step += Math.max(1, (int) density)) {
                    menuParams.height = (int) (density * step);
                    uiHandler.post(menuUpdater);
                    drawerProgress = step;
                    try {
                        myDrums.this.runOnUiThread(() -> applyMenuAlphaOpen());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep((int) (step * 2.0F / 10.0F));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Ends exactly at the open height whatever the step size.
                menuParams.height = (int) (density * 65.0F);
            } else {
                for (int step = 65; step > 0; step -= Math.max(1, (int) density)) {
                    menuParams.height = (int) (density * step);
                    uiHandler.post(menuUpdater);
                    drawerProgress = step;
                    try {
                        myDrums.this.runOnUiThread(() -> applyMenuAlphaClose());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep((int) (step * 2.0F / 10.0F));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                menuParams.height = 0;
            }
            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return slideMenu(params);
        }

        @Override
        protected void onPreExecute() {
            // Fetched on the UI thread before the background slide starts.
            menuParams = (FrameLayout.LayoutParams) menuLayout.getLayoutParams();
        }
    }

    /**
     * Restores a pad's idle look on the UI thread for playback note-offs.
     */
    final class PadReleaseTask implements Runnable {
        private int padIndex;

        PadReleaseTask(int padIndex) {
            this.padIndex = padIndex;
        }

        @Override
        public void run() {
            padViews[padIndex].setBackground(padDrawables[padIndex][0]);
            padViews[padIndex].setPadding((int) (screenWidth / 26.0F), 0, 0, (int) (screenHeight / 18.0F));
        }
    }

    /**
     * Shows a pad's pressed look, with the vibration cue when enabled, on the UI thread for
     * playback note-ons.
     */
    final class PadPressTask implements Runnable {
        private int padIndex;

        PadPressTask(int padIndex) {
            this.padIndex = padIndex;
        }

        @Override
        public void run() {
            if (vibrateEnabled) {
                try {
                    vibrator.vibrate(vibrateDuration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            padViews[padIndex].setBackground(padDrawables[padIndex][1]);
            padViews[padIndex].setPadding((int) (screenWidth / 25.3F), 0, 0, (int) (screenHeight / 18.7F));
        }
    }
}
