package com.lorberix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
