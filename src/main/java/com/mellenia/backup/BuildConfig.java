package com.mellenia.backup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
