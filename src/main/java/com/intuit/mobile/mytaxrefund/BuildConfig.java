package com.intuit.mobile.mytaxrefund;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
