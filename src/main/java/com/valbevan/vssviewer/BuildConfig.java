package com.valbevan.vssviewer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
