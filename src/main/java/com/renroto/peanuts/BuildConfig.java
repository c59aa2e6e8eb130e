package com.renroto.peanuts;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bradaza.peanuts";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "storeGoogleplayAllAbisActivisionIronsource";
  public static final int VERSION_CODE = 1198;
  public static final String VERSION_NAME = "4.1.7";
  // Field from product flavor: store
  public static final String FLAVOR_env = "store";
  // Field from product flavor: googleplay
  public static final String FLAVOR_marketplace = "googleplay";
  // Field from product flavor: allAbis
  public static final String FLAVOR_abi = "allAbis";
  // Field from product flavor: activision
  public static final String FLAVOR_package = "activision";
  // Field from product flavor: ironsource
  public static final String FLAVOR_ads = "ironsource";
}
