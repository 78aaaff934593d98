package com.ralbedex.dMachine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared steps of the tests: preferences, waiting for the app's AsyncTasks, touches, dialogs, toasts, UDP. */
final class TestSupport {
    private TestSupport() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Sets string preferences, as the Settings screen stores them: key, value, key, value... */
    static void setPrefs(String... keysAndValues) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1];
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(keysAndValues[i], Boolean.parseBoolean(value));
            } else {
                editor.putString(keysAndValues[i], value);
            }
        }
        editor.commit();
    }

    /** Waits until the serial AsyncTask executor (the sample loader's) has run all it holds, then idles the UI. */
    static void finishSerialTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the launcher activity and waits for its samples to load. */
    static myDrums startDrums() throws Exception {
        myDrums drums = AppStartTest.startLauncher();
        finishSerialTasks();
        return drums;
    }

    /** Idles the UI every 10 ms until the condition holds, for at most 3 s. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    static ShadowSoundPool sounds() {
        return shadowOf(myDrums.soundPool);
    }

    /** A touch event at the centre of a view, in window coordinates. */
    static MotionEvent eventAt(View view, int action, float size) {
        int[] place = new int[2];
        view.getLocationInWindow(place);
        return MotionEvent.obtain(0, 0, action, place[0] + view.getWidth() / 2f, place[1] + view.getHeight() / 2f,
                1f, size, 0, 1f, 1f, 0, 0);
    }

    static MotionEvent padEvent(myDrums drums, int pad, int action, float size) {
        return eventAt(drums.findViewById(new int[] {0, R.id.pad1, R.id.pad2, R.id.pad3, R.id.pad4, R.id.pad5,
                R.id.pad6, R.id.pad7, R.id.pad8}[pad]), action, size);
    }

    /** A finger enters at the activity's window, as Android delivers it. */
    static void touch(Activity activity, MotionEvent event) {
        activity.dispatchTouchEvent(event);
    }

    static void touchPad(myDrums drums, int pad, int action) {
        touch(drums, padEvent(drums, pad, action, 0.1f));
    }

    /** Presses and releases a view through the window. */
    static void tapView(Activity activity, View view) {
        touch(activity, eventAt(view, MotionEvent.ACTION_DOWN, 0.1f));
        touch(activity, eventAt(view, MotionEvent.ACTION_UP, 0.1f));
    }

    /** Presses and releases a pad. */
    static void tapPad(myDrums drums, int pad) {
        touchPad(drums, pad, MotionEvent.ACTION_DOWN);
        touchPad(drums, pad, MotionEvent.ACTION_UP);
    }

    static String latestDialogText(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(textId)).getText().toString();
    }

    static String latestToastText() {
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** A loopback address of this machine for this test run alone, so that a run beside it gets its own packets. */
    static final String MIDI_HOST = "127.1." + (ProcessHandle.current().pid() >> 8 & 0xff) + "."
            + (ProcessHandle.current().pid() & 0xff);

    /** Starts the main screen again until its MIDI socket gets port 9005, which a run beside this one may hold. */
    static myDrums startDrumsWithMidiSocket() throws Exception {
        myDrums drums = startDrums();
        for (int i = 0; i < 100 && myDrums.midiSocket == null; i++) {
            AppStartTest.launched.pause().stop().destroy();
            Thread.sleep(100);
            drums = startDrums();
        }
        return drums;
    }

    /** A socket on this machine where the MIDI setting points the app's packets. */
    static DatagramSocket midiReceiver(int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName(MIDI_HOST));
        socket.setSoTimeout(3000);
        return socket;
    }

    static int[] receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[3], 3);
        socket.receive(packet);
        byte[] data = packet.getData();
        return new int[] {data[0] & 0xff, data[1] & 0xff, data[2] & 0xff};
    }
}
