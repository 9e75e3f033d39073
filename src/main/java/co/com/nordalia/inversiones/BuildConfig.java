package co.com.nordalia.inversiones;

public final class BuildConfig {
  public static final String APPLICATION_ID = "co.com.nordalia.inversiones";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 45;

  public static final String VERSION_NAME = "45 Build-2022.07.23";
}
