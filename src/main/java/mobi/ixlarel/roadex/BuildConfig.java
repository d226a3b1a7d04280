package mobi.ixlarel.roadex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mobi.ixlarel.hkvisualtraffic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hong_kong";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "11.11";
}
