package com.zalnovik.test.ui;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
