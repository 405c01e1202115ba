package com.rscja.deviceapi;

public final class BuildConfig {
  public static final boolean isDebug = false;
  public static final String packageName = "com.rscja.deviceapi";
  public static final String buildType = "release";
  public static final String version = "ver20250209";
}
