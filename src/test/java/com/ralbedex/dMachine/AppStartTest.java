package com.ralbedex.dMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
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

    /** Starts the activity that the manifest names as the launcher, as the README's start command does. */
    static myDrums startLauncher() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.ralbedex.dMachine");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        ActivityController<?> controller = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch);
        controller.setup();
        ShadowLooper.idleMainLooper();
        return (myDrums) controller.get();
    }

    @Test
    public void launcherStarts() throws Exception {
        myDrums drums = startLauncher();
        String[] names = {"Crash", "Tom", "Rim", "Clap", "Kick", "Snare", "O-Hat", "C-Hat"};
        int[] pads = {R.id.pad1, R.id.pad2, R.id.pad3, R.id.pad4, R.id.pad5, R.id.pad6, R.id.pad7, R.id.pad8};
        for (int i = 0; i < 8; i++) {
            assertEquals(names[i], ((TextView) drums.findViewById(pads[i])).getText().toString());
        }
        assertEquals("0:00", ((TextView) drums.findViewById(R.id.VremeTxt)).getText().toString());
    }
}
