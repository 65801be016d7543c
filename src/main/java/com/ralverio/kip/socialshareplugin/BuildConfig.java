package com.ralverio.kip.socialshareplugin;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
