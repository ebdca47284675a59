/*
 * Groups app-wide queries into static nested classes: build facts, a system feature check,
 * branding and device details. Some answers are fixed constants, while others read the package
 * manager, the application info or android.os.Build.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    public static class Build {

        /**
         * This build is not wrapped by Good Dynamics.
         */
        public static boolean isGoodDynamicsBuild(Context context) {
            return false;
        }

        public static boolean isCpcCrashHandlerEnabled(Context context) {
            // Reports whether CpcExceptionHandler.install has run in this process, because install
            // is what sets the handler's marker file.
            return CpcExceptionHandler.isInstalled();
        }

        public static String getApplicationName(Context context) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public static String getLongApplicationName(Context context) {
            // An application label of Phone gives "Phone for Android".
            return getApplicationName(context) + " for Android";
        }

        public static String getFullVersion(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be found yields an empty version string.
                return "";
            }
        }
    }

    public static class System {

        public static boolean isChromebook(Context context) {
            return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        }
    }

    public static class Brands {

        /**
         * The brand is fixed at build time; this one is not Phytter.
         */
        public static boolean isPhytterBrand(Context context) {
            return false;
        }
    }

    public static class Device {

        public String getDeviceModelVerbose() {
            return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        }

        public String getFirmwareVersion() {
            return android.os.Build.VERSION.RELEASE;
        }
    }

    public static Device getDevice(Context context) {
        // The context is not used; each call returns a fresh Device, which holds no state.
        return new Device();
    }
}
