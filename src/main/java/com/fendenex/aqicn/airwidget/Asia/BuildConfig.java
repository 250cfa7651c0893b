package com.fendenex.aqicn.airwidget.Asia;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
