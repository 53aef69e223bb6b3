package com.example.dialatrip;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.dialatrip";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.5.2";
  // The backend; a run points the app elsewhere (the stand-in in stubs/, say) through these settings.
  public static final String SUPABASE_URL =
      System.getProperty("dialatrip.supabase.url", "https://project-ref.supabase.example");
  public static final String SUPABASE_KEY = System.getProperty("dialatrip.supabase.key", "");
}
