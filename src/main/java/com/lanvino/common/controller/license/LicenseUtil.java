package com.lanvino.common.controller.license;

import android.content.Context;

import com.lanvino.common.controller.Controllers;

public class LicenseUtil {

    public static EBaseLicenseType getAppBaseLicenseType(Context context) {
        return Controllers.get().license.getBaseLicenseType();
    }
}
