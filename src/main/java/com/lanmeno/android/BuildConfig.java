package com.lanmeno.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.lanmeno.android";
    public final static String BUILD_TYPE = "hockey";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 20120;
    public final static String VERSION_NAME = "2.01.20";
}
