/*
 * Fills the sound slots on a background thread in three passes over pads 1 to 8, loading each pad
 * into slot pad, then pad + 10, then pad + 20, so every base slot is requested before any echo
 * slot. A nonzero padSampleIds entry selects the bundled resource that soundResIds holds at that
 * index. A zero entry instead hands loadSoundFile the pad's entry of the samples string array.
 * After the passes, onPostExecute calls onSamplesLoaded on the main thread, and that hook does
 * nothing here.
 */
package com.ralbedex.dMachine;

import android.os.AsyncTask;

import static com.ralbedex.dMachine.myDrums.*;

public class SampleLoaderTask extends AsyncTask<String, Integer, Void> {
    protected Void loadSamples(String... params) {
        // each pad is loaded into slots pad, pad + 10 and pad + 20
        for (int pad = 1; pad < 9; pad++) {
            if (padSampleIds[pad] != 0) {
                loadSoundResource(pad, soundResIds[padSampleIds[pad]]);
            } else {
                loadSoundFile(pad, appContext.getResources().getStringArray(R.array.samples)[pad]);
            }
        }
        for (int pad = 1; pad < 9; pad++) {
            if (padSampleIds[pad] != 0) {
                loadSoundResource(pad + 10, soundResIds[padSampleIds[pad]]);
            } else {
                loadSoundFile(pad + 10, appContext.getResources().getStringArray(R.array.samples)[pad]);
            }
        }
        for (int pad = 1; pad < 9; pad++) {
            if (padSampleIds[pad] != 0) {
                loadSoundResource(pad + 20, soundResIds[padSampleIds[pad]]);
            } else {
                loadSoundFile(pad + 20, appContext.getResources().getStringArray(R.array.samples)[pad]);
            }
        }
        return null;
    }

    protected void onSamplesLoaded(Void result) {
    }

    @Override
    protected Void doInBackground(String... params) {
        return loadSamples(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onSamplesLoaded(result);
    }

    @Override
    protected void onPreExecute() {
    }
}
