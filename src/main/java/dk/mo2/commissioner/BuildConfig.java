package dk.mo2.commissioner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.mo2.commissioner";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.9";
  public static final int VERSION_CODE = 10;
}
