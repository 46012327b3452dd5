package timur.prose;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "timur.prose";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10503;
  public static final String VERSION_NAME = "1.5.3";
  public static final String BASE_URL_STRING = "https://app.example/prose/";
}
