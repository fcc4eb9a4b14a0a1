package com.valvatix.kp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
