/*
 * Keeps a 0/1 grant flag for each of nine required permissions, asks the system for the missing
 * ones, and reports how many are still missing. requestPermissions marks already granted entries
 * and requests the rest with request code 1. Below API 23 it posts the current grant results back
 * to the activity's result callback. refreshGranted can later mark newly granted entries. Also
 * holds the shared LicenseManager that CalibrationClient serializes into every request it builds.
 */
package app.calibration;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.calibration2.LicenseManager;

import java.util.ArrayList;
import java.util.Arrays;

import c.b.a.a.ViewUtils;

public class PermissionHelper {
    /**
     * Matched to permissionGranted by index; loops run over permissionGranted.length and index
     * into this array, so both must have the same length.
     */
    public static String[] requiredPermissions = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.VIBRATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    /**
     * 1 means granted; 0 means not granted or not yet checked.
     */
    public static Integer[] permissionGranted = new Integer[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0};


    public static void requestPermissions(Activity activity) {
        Integer count = 0;
        ArrayList<String> permissions = new ArrayList<>();
        for (int i = 0; i < permissionGranted.length; i++) {
            if (ContextCompat.checkSelfPermission(activity, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                count++;
                permissions.add(requiredPermissions[i]);
            }
            else permissionGranted[i] = 1;
        }
        // Nothing is requested when every permission is already granted.
        if (count > 0) {
            Object[] toArray = permissions.toArray();
            String[] permissionArray = Arrays.copyOf(toArray, toArray.length, String[].class);
            if (Build.VERSION.SDK_INT >= 23) {
                ((ActivityCompat.RequestPermissionsRequestCodeValidator) activity).validateRequestPermissionsRequestCode(1);
                activity.requestPermissions(permissionArray, 1);
            } else {
                // Before runtime permissions, report the current grant state back to the activity
                new Handler(Looper.getMainLooper()).post(() -> {
                    int[] grantResults = new int[permissionArray.length];
                    PackageManager packageManager = activity.getPackageManager();
                    String packageName = activity.getPackageName();
                    for (int i = 0; i < permissionArray.length; i++) {
                        grantResults[i] = packageManager.checkPermission(permissionArray[i], packageName);
                    }
                    ((ActivityCompat.OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(1, permissionArray, grantResults);
                });
            }
        }
    }



    /**
     * Relies on the entries being 0 or 1. For example, with 7 of 9 granted the result is 9 - 7 =
     * 2.
     */
    public static Integer countMissing() {
        return permissionGranted.length - ViewUtils.sumIntegers(permissionGranted);
    }




    public static boolean allGranted() {
        return permissionGranted.length == ViewUtils.sumIntegers(permissionGranted);
    }




    /**
     * Only raises entries to 1 and never resets one to 0.
     */
    public static void refreshGranted(Context context) {
        for (int i = 0; i < permissionGranted.length; i++) {
            if (ContextCompat.checkSelfPermission(context, requiredPermissions[i]) == PackageManager.PERMISSION_GRANTED) {
                permissionGranted[i] = 1;
            }
        }
    }





    /**
     * Shared store that CalibrationClient serializes under "licenses" in every non-resend request.
     */
    public static LicenseManager licenseStore = new LicenseManager();










}
