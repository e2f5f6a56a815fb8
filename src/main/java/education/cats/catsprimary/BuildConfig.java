package education.cats.catsprimary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "education.cats.catsprimary";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.202107151.1189";
  public static final int VERSION_CODE = 202107151;
}
