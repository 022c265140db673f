package ai.solvolix.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.solvolix.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.5.0";
  public static final int VERSION_CODE = 5;
}
