/*
 * Runnable that replays a pad from its third sound slot, pad + 20, through playPadOneShot with the
 * given rate, a thirty-sixth of the volume and a twelfth of the balance.
 */
package com.ralbedex.dMachine;

import static com.ralbedex.dMachine.myDrums.*;

public final class LateEchoTask implements Runnable {
    private int soundSlot;
    private float rate;
    private float volume;
    private float balance;

    LateEchoTask(int pad, float rate, float volume, float balance) {
        this.soundSlot = pad + 20;
        this.rate = rate;
        this.volume = volume;
        this.balance = balance;
    }

    @Override
    public void run() {
        playPadOneShot(soundSlot, rate, volume / 36.0F, balance / 12.0F);
    }
}
