package com.belvotia.mpt;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
