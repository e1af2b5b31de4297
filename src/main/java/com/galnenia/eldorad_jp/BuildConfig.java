package com.galnenia.eldorad_jp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
