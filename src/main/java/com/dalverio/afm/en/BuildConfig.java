package com.dalverio.afm.en;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
