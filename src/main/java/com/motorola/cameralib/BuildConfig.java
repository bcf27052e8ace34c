package com.motorola.cameralib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
