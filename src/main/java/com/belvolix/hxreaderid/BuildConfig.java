package com.belvolix.hxreaderid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
