package it.brasabex.mobipos_order;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.wypos.wynotecloud";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wynote";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "2.0.2.8";
  public static final String BUILD_TIME = "260917.0913";
}
