package com.zenderen.fzsp.app;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
