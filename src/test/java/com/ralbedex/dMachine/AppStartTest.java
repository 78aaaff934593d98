/*
 * Robolectric tests that the app starts from its launcher entry and that each screen opens from
 * the control that opens it. startLauncher builds the launcher activity, idles the main looper,
 * keeps its controller in launched and empties opened. openStarted builds whatever activity the
 * given one last started and adds its controller to opened. EditorPadTest reuses openStarted, and
 * the teardowns of EditorPadTest and FilesTest close the controllers held here.
 */
package com.ralbedex.dMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The controller of the last launcher activity started, to move it through its lifecycle. */
    static ActivityController<?> launched;
    /** The controllers of the screens openStarted opened, to close them after a test. */
    static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    /** Starts the activity that the manifest names as the launcher, as the README's start command does. */
    static myDrums startLauncher() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.ralbedex.dMachine");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Exactly one activity in the package may answer the MAIN/LAUNCHER intent; its class is
        // then loaded by name, so the test follows the manifest rather than a fixed class.
        assertEquals(1, found.size());
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        ActivityController<?> controller = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch);
        controller.setup();
        ShadowLooper.idleMainLooper();
        launched = controller;
        // opened is emptied on each launch so that a teardown only closes the screens of the
        // current test.
        opened.clear();
        return (myDrums) controller.get();
    }

    @Test
    public void launcherStarts() throws Exception {
        myDrums drums = startLauncher();
        // Default labels for pads 1 to 8 in the order of the pad views, and an elapsed time of
        // 0:00 at start.
        String[] names = {"Crash", "Tom", "Rim", "Clap", "Kick", "Snare", "O-Hat", "C-Hat"};
        int[] pads = {R.id.pad1, R.id.pad2, R.id.pad3, R.id.pad4, R.id.pad5, R.id.pad6, R.id.pad7, R.id.pad8};
        for (int i = 0; i < 8; i++) {
            assertEquals(names[i], ((TextView) drums.findViewById(pads[i])).getText().toString());
        }
        assertEquals("0:00", ((TextView) drums.findViewById(R.id.VremeTxt)).getText().toString());
    }

    /** Starts what the activity last asked to start, and checks that it shows a view of its layout. */
    static Activity openStarted(Activity from, Class<?> expected, int viewId) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // The started intent must name the expected class, and the screen is built from that same
        // intent so whatever it carries reaches the new activity.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(expected.asSubclass(Activity.class), started);
        opened.add(controller);
        Activity screen = controller.setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.findViewById(viewId));
        return screen;
    }

    @Test
    public void everyScreenOpensFromWhereTheAppOpensIt() throws Exception {
        myDrums drums = startLauncher();
        View menu = drums.findViewById(R.id.Menu);
        // Each row holds the menu button's tag, the class it must start and a view id that class's
        // layout contains.
        Object[][] items = {{"1", Settings.class, android.R.id.list}, {"2", myAbout.class, R.id.about_version},
                {"4", mySequencer.class, R.id.seq8_16}, {"5", myMixer.class, R.id.mixer_channels}};
        for (Object[] item : items) {
            menu.findViewWithTag(item[0]).performClick();
            openStarted(drums, (Class<?>) item[1], (Integer) item[2]);
            // The main screen is put back through onResume before the next item's click.
            drums.onResume();
        }
        drums.findViewById(R.id.RadioIns).performClick();
        openStarted(drums, myInstruments.class, R.id.RadioButtonI16);
        drums.findViewById(R.id.Logo).performClick();
        openStarted(drums, myEffects.class, R.id.RadioButtonE14);
        drums.findViewById(R.id.RadioEdit).performClick();
        Activity editor = openStarted(drums, myEditor.class, R.id.text8);
        View label = editor.findViewById(R.id.text3);
        // Tapping the third pad label in the editor opens the pad screen for pad 3, which records
        // it in the static padIndex.
        TestSupport.tapView(editor, label);
        openStarted(editor, myPad.class, R.id.dialog_sb_volume);
        assertEquals(3, myPad.padIndex);
    }
}
