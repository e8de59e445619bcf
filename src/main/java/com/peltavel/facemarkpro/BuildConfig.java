package com.peltavel.facemarkpro;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
