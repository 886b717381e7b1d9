package com.lornevio.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
