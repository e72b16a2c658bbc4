package net.dordetor.dongdian;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.dordetor.dongdian.teacher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "teacher";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.2";
  public static final String APP_ROLE = "teacher";
  public static final String APP_ORIGIN = "https://teacher.portal.example";
}
