package uk.co.dorrelor.thermalprep;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "uk.co.examplemaker.thermalprep";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "0.6.2";
  public static final String SOURCE_REVISION = "3d86aed41d6c631e3bc0ef3653a78bdd479c9df6";
}
