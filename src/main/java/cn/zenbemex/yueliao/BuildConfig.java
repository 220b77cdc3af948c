package cn.zenbemex.yueliao;

/** Automatic generated class for the application package. Do not modify. */
public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "cn.zenbemex.yueliao";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "0.2.0";
}
