package com.telrivia.monitor;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.telrivia.monitor";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.12.0";
    public static final int VERSION_CODE = 15;

    public static final String OMD_BASE_URL = "https://ingest.service.example/";
    public static final String OMD_INGEST_KEY = "";
    public static final String OMD_STUDY_ID = "omd-pilot-a";
}
