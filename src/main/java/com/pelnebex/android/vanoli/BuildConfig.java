package com.pelnebex.android.vanoli;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
