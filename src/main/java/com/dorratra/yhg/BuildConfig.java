package com.dorratra.yhg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
