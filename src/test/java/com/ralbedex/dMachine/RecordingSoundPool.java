package com.ralbedex.dMachine;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's SoundPool shadow for every test (robolectric.properties), with a new stream id for each play and the
 * rate and volumes last set on each stream. Its records are locked, as the app's threads play while the tests read.
 */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool {
    /** Stream id to {rate, left volume, right volume}. */
    private final Map<Integer, float[]> streams = new HashMap<>();
    private int lastStream;

    @Override
    protected synchronized int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop,
            float rate) {
        super._play(soundId, leftVolume, rightVolume, priority, loop, rate);
        streams.put(++lastStream, new float[] {rate, leftVolume, rightVolume});
        return lastStream;
    }

    @Implementation
    protected synchronized void setRate(int streamId, float rate) {
        streams.computeIfAbsent(streamId, id -> new float[3])[0] = rate;
    }

    @Implementation
    protected synchronized void setVolume(int streamId, float leftVolume, float rightVolume) {
        float[] stream = streams.computeIfAbsent(streamId, id -> new float[3]);
        stream[1] = leftVolume;
        stream[2] = rightVolume;
    }

    /** A copy of the rate and volumes last set on a stream. */
    synchronized float[] stream(int streamId) {
        return streams.get(streamId).clone();
    }

    @Override
    public synchronized boolean wasPathPlayed(String path) {
        return super.wasPathPlayed(path);
    }

    @Override
    public synchronized boolean wasResourcePlayed(int resId) {
        return super.wasResourcePlayed(resId);
    }

    @Override
    public synchronized List<Playback> getResourcePlaybacks(int resId) {
        return super.getResourcePlaybacks(resId);
    }

    @Override
    public synchronized void clearPlayed() {
        super.clearPlayed();
    }
}
