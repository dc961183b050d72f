package com.galverix.glance;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
