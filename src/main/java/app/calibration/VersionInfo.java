/*
 * Reads the installed package's version and keeps it in static fields, plus a JsonMap copy for
 * requests. init always assigns all three fields, and falls back to 0 and an empty name when the
 * package lookup fails. check runs init only when nothing has been read yet.
 */
package app.calibration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.calibration2.JsonMap;

/**
 * The installed app's version. info is sent as "user_info" with every server request, so the
 * server can tell an outdated version.
 */
public class VersionInfo {
    /**
     * The package versionCode; null until init runs.
     */
    public static Integer versionCode;

    public static String versionName;

    /**
     * version_code and version_name of the package; null until init runs.
     */
    public static JsonMap info;

    /**
     * Reads the version from the package manager and builds info.
     */
    public static void init(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Non-null fallbacks, so check does not call init again after a failed lookup.
            versionCode = 0;
            versionName = "";
        }
        // A new map on each init, so a map taken from info earlier keeps the values it had.
        info = new JsonMap();
        info.put("version_code", versionCode);
        info.put("version_name", versionName);
    }

    /**
     * Makes sure the version has been read, for screens that can be reached without FirstActivity.
     */
    public static void check(Context context) {
        if (versionCode == null || info == null) {
            init(context);
        }
    }
}
