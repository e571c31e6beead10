package com.fensara.buy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
