package cc.dorledex.major1;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cc.dorledex.major1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "metro_googleplay";
  public static final int VERSION_CODE = 2000630;
  public static final String VERSION_NAME = "2.0.6.30";
  public static final boolean LOG_ENABLED = false;
}
