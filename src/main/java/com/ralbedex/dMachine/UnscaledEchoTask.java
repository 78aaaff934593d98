/*
 * Runnable that replays a pad from its second sound slot, pad + 10, through playPadMedium with
 * rate, volume and balance passed on unscaled, so a volume of 0.9 plays at 0.9.
 */
package com.ralbedex.dMachine;

import static com.ralbedex.dMachine.myDrums.*;

public final class UnscaledEchoTask implements Runnable {
    private int soundSlot;
    private float rate;
    private float volume;
    private float balance;

    UnscaledEchoTask(int pad, float rate, float volume, float balance) {
        this.soundSlot = pad + 10;
        this.rate = rate;
        this.volume = volume;
        this.balance = balance;
    }

    @Override
    public void run() {
        playPadMedium(soundSlot, rate, volume, balance);
    }
}
