package com.ralbedex.dMachine;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.HashMap;
import java.util.Map;

/** Robolectric's SoundPool shadow, with a new stream id for each play and the rate and volumes last set on each stream. */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool {
    /** Stream id to {rate, left volume, right volume}. */
    final Map<Integer, float[]> streams = new HashMap<>();
    private int lastStream;

    @Override
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        super._play(soundId, leftVolume, rightVolume, priority, loop, rate);
        streams.put(++lastStream, new float[] {rate, leftVolume, rightVolume});
        return lastStream;
    }

    @Implementation
    protected void setRate(int streamId, float rate) {
        streams.computeIfAbsent(streamId, id -> new float[3])[0] = rate;
    }

    @Implementation
    protected void setVolume(int streamId, float leftVolume, float rightVolume) {
        float[] stream = streams.computeIfAbsent(streamId, id -> new float[3]);
        stream[1] = leftVolume;
        stream[2] = rightVolume;
    }
}
