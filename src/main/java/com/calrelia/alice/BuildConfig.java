package com.calrelia.alice;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
