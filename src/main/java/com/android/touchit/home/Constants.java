/*
 * Shared string keys and codes that tie components together: the preference file and its key
 * names, broadcast actions, intent extra keys and activity request codes. A sender and its
 * receiver must use the same constant, so changing a value here breaks any component that still
 * expects the old one.
 */
package com.android.touchit.home;

public class Constants {
    public static final String APP_PREFERENCE_NAME = "app_preference_name";
    public static final String APP_PREFERENCE_KEY_IS_USER_LOGGED_IN = "app_preference_key_is_user_logged_in";
    public static final String APP_PREFERENCE_KEY_USER_ID = "app_preference_key_user_id";
    public static final String APP_PREFERENCE_KEY_USER_NAME = "app_preference_key_user_name";
    public static final String APP_PREFERENCE_KEY_USER_DP_URL = "app_preference_key_user_dp_image_url";
    public static final String APP_PREFERENCE_KEY_USER_EMAIL = "app_preference_key_user_email";
    public static final String APP_PREFERENCE_KEY_USER_SCHOOL_NAME = "app_preference_key_user_school_name";
    /**
     * DownloadApkService sends DOWNLOADING_APK, DOWNLOADING_APK_FAILED and
     * DOWNLOADING_APK_COMPLETE as a download starts or progresses, fails, or completes.
     */
    public static final String ACTION_DOWNLOADING_APK = "com.touchit.downloading.apk";
    public static final String ACTION_APK_UNINSTALLED = "com.touchit.apk.uninstalled";
    public static final String ACTION_DOWNLOADING_APK_FAILED = "com.touchit.downloading.apk.failed";
    public static final String ACTION_DOWNLOADING_APK_COMPLETE = "com.touchit.downloading.apk.complete";
    public static final String ACTION_QUEUEING_APK = "com.touchit.queueing.apk";
    /**
     * Extra keys that DownloadApkService reads from its start intent; COM_APP_ID is also copied
     * into each broadcast it sends.
     */
    public static final String COM_APP_ID = "communication_app_id";
    public static final String COM_APP_NAME = "communication_app_name";
    public static final String COM_APP_LINK = "communication_app_link";
    /**
     * The request codes are distinct (2, 100 and 1), so results and permission callbacks can be
     * told apart.
     */
    public static final int READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE = 100;
    public static final int PHONE_STATE_PERMISSION_REQUEST_CODE = 1;
    /**
     * The progress extra carries the percentage as a string such as "35", not as an int.
     */
    public static final String COM_APK_DOWNLOAD_PERCENTAGE = "communication_apk_download_percentage";
    public static final String COM_APK_FROM_SERVER = "communication_is_apk_from_server";
    public static final String COM_PACKAGE_STRING = "communication_package";
    public static final String COM_APK_FILE_PATH = "communication_apk_file_path";
    /**
     * Extra key for the absolute path of a finished APK in completion broadcasts.
     */
    public static final String DOWNLOAD_LOCATION = "DOWNLOAD_LOCATION";

}
