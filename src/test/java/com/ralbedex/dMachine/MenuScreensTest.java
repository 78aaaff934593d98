/*
 * Robolectric tests for the screens reached from the main screen's menu: the sliding menu,
 * Settings with its defaults and reset, the about and usage screens, and the mixer. openFromMenu
 * clicks a menu entry by tag and hands off to AppStartTest.openStarted for the started activity.
 * Several tests then cycle the launched main activity through stop and restart to check that
 * changed preferences reach static fields of myDrums.
 */
package com.ralbedex.dMachine;

import static com.ralbedex.dMachine.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * Assigned from startDrums at the start of each test, before openFromMenu uses it.
     */
    private myDrums drums;

    @After
    public void stopActivity() {
        // No null check here, so every test must have started the main activity.
        AppStartTest.launched.pause().stop().destroy();
    }

    /**
     * Calls onResume directly before clicking the entry with the given tag, then returns what
     * openStarted gives for the screen class and view id.
     */
    private Activity openFromMenu(String tag, Class<?> screen, int viewId) {
        drums.onResume();
        drums.findViewById(R.id.Menu).findViewWithTag(tag).performClick();
        return AppStartTest.openStarted(drums, screen, viewId);
    }

    @Test
    @Config(qualifiers = "ldpi") // a density below 1 still steps the menu open and shut
    public void menuSlidesOpenAndShutAndExits() throws Exception {
        drums = startDrums();
        View menu = drums.findViewById(R.id.Menu);
        View button = null;
        for (View view : drums.findViewById(R.id.space_).getTouchables()) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals("Menu")) {
                button = view;
            }
        }
        // The open height is 65 dp truncated to pixels; on ldpi (density 0.75) that is (int) 48.75
        // = 48, and the second click must bring it back to 0.
        int open = (int) (65 * drums.getResources().getDisplayMetrics().density);
        for (int expected : new int[] {open, 0}) {
            button.performClick();
            // The slide runs in real time, so the test waits up to about 2 s, idling the looper
            // every 10 ms, then waits 50 ms more to check that the height stays at the target.
            for (int i = 0; i < 200 && menu.getLayoutParams().height != expected; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            assertEquals(expected, menu.getLayoutParams().height);
        }
        // Tag 3 is the exit entry and finishes the main activity.
        menu.findViewWithTag("3").performClick();
        assertTrue(drums.isFinishing());
    }

    /**
     * Opening Settings must store every key listed below, with Boolean values for switches and
     * String values for the rest.
     */
    @Test
    public void settingsHoldEveryKeyWithTheMainScreensDefaults() throws Exception {
        drums = startDrums();
        Settings settings = (Settings) openFromMenu("1", Settings.class, android.R.id.list);
        Map<String, ?> stored = prefs().getAll();
        Object[][] defaults = {{"set_aftertouch", false}, {"set_keypresses", true}, {"set_velocity", false},
                {"set_vibrate", false}, {"set_vibrato", false}, {"set_sensor", false}, {"set_screen", true},
                {"set_bend_", false}, {"set_keep", false}, {"set_bend", false}, {"set_loop", true}, {"set_keys", "1"},
                {"set_patch", "0"}, {"set_vtime", "33"}, {"set_delay", "500"}, {"set_volume", "90"},
                {"set_channel", "0"}, {"set_sensorp", "50"}, {"set_sensorv", "50"}, {"set_protocol", "0"},
                {"set_typeface", "0"}, {"set_background", "1"}, {"set_trem_level", "33"}, {"set_trem_delay", "100"},
                {"set_vibra_level", "33"}, {"set_after_level", "33"}, {"set_vibra_delay", "500"}};
        for (Object[] entry : defaults) {
            // The key name is the failure message, so a failure shows which default differs.
            assertEquals((String) entry[0], entry[1], stored.get(entry[0]));
        }
        assertNotNull(settings.findPreference("set_midi_host"));

        ((EditTextPreference) settings.findPreference("set_volume")).setText("50");
        settings.finish();
        // Restarting the launched activity makes it read the preferences again, turning volume 50
        // into masterVolume 0.5.
        AppStartTest.launched.pause().stop().restart().start().resume();
        assertEquals(0.5f, myDrums.masterVolume, 0f);
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        setPrefs("set_volume", "20", "set_patch", "3");
        drums = startDrums();
        myDrums.defaultLayer = 2;
        myDrums.defaultPlayMode = 3;
        Settings settings = (Settings) openFromMenu("1", Settings.class, android.R.id.list);
        Preference reset = settings.findPreference("set_reset");
        // Calls the click listener directly instead of going through the preference list.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        assertEquals("Default settings loaded", latestToastText());
        assertTrue(settings.isFinishing());
        // Reset empties the preferences and zeroes the static patch, layer and play-mode fields;
        // after a restart the volume falls back to 90, so masterVolume is 0.9.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, myDrums.patchNumber);
        assertEquals(0, myDrums.defaultLayer);
        assertEquals(0, myDrums.defaultPlayMode);
        AppStartTest.launched.pause().stop().restart().start().resume();
        assertEquals(0.9f, myDrums.masterVolume, 0f);
    }

    @Test
    public void usageAndAboutTellHowToUseAndWhatVersion() throws Exception {
        drums = startDrums();
        Activity about = openFromMenu("2", myAbout.class, R.id.about_title);
        assertEquals("dMachine", ((TextView) about.findViewById(R.id.about_title)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        Settings settings = (Settings) openFromMenu("1", Settings.class, android.R.id.list);
        Preference custom = settings.findPreference("set_custom");
        custom.getOnPreferenceClickListener().onPreferenceClick(custom);
        Activity howTo = AppStartTest.openStarted(settings, myUsage.class, R.id.usage_title);
        // The usage text is the first child of the view that follows the title in the title's
        // parent.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) howTo.findViewById(R.id.usage_title).getParent()).getChildAt(1);
        String usage = ((TextView) scroll.getChildAt(0)).getText().toString();
        for (String topic : new String[] {"Pads", "Rec", "Menu", "Sequencer", "Edit"}) {
            assertTrue(topic, usage.contains(topic));
        }
    }

    @Test
    public void mixerSetsEachPadsVolume() throws Exception {
        drums = startDrums();
        drums.findViewById(R.id.RadioEdit).performClick();
        ((myEditor) AppStartTest.openStarted(drums, myEditor.class, R.id.text1)).select(null);
        Activity mixer = openFromMenu("5", myMixer.class, R.id.mixer_channels);
        // Child 1 of the channel list is the row for pad 2, labelled Tom, with its volume bar at
        // full 100.
        LinearLayout channel = (LinearLayout) ((ViewGroup) mixer.findViewById(R.id.mixer_channels)).getChildAt(1);
        assertEquals("Tom", ((TextView) channel.getChildAt(0)).getText().toString());
        SeekBar volume = (SeekBar) channel.getChildAt(1);
        assertEquals(100, volume.getProgress());
        volume.setProgress(50);
        // The listener is called with fromUser true; progress 50 must store 0.25 in
        // padVelocities[2].
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 50, true);
        assertEquals(0.25f, myDrums.padVelocities[2], 0f);
        // Clicks every Button on the mixer screen; afterwards the mixer must be finishing.
        for (View view : mixer.findViewById(android.R.id.content).getTouchables()) {
            if (view instanceof android.widget.Button) {
                view.performClick();
            }
        }
        assertTrue(mixer.isFinishing());
        // the custom machine is loaded again on coming back from Settings
        openFromMenu("1", Settings.class, android.R.id.list);
        drums.onResume();
        finishSerialTasks();
        tapPad(drums, 2);
        // After the reload, the tom plays at the mixer's 0.25 times the default 0.9.
        assertEquals(0.25f * 0.9f, sounds().getResourcePlaybacks(R.raw.r808tom).get(0).leftVolume, 1e-4f);
    }
}
