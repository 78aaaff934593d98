package com.ralbedex.dMachine;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
