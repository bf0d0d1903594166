package com.taldarix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
