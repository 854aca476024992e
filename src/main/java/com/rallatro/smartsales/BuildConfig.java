package com.rallatro.smartsales;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rallatro.smartsales";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noAdyen";
  public static final int VERSION_CODE = 10010;
  public static final String VERSION_NAME = "1.0.10";
  public static final String EnvironmentApiKey = "YOUR_API_KEY";
  public static final String EnvironmentCertificateUrl = "https://checkoutpos.adyen.com/checkoutpos/v3/auth/certificate";
  public static final String EnvironmentMerchantAccount = "YOUR_MERCHANT_ACCOUNT";
  public static final Boolean ADYEN_ENABLED = false;
}
