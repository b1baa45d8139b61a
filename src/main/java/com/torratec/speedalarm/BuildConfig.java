package com.torratec.speedalarm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
