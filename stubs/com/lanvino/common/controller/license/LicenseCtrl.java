// Stands in for the licensing service, which cannot be had here: it grants no licence and no feature.
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.features.EFeature;

/**
 * Stand-in for the licensing service, which can't be reached here: it grants no licence and no
 * feature, always.
 */
public class LicenseCtrl {

    public EBaseLicenseType getBaseLicenseType() {
        return EBaseLicenseType.eNone;
    }

    public boolean checkFeature(EFeature feature) {
        return false;
    }
}
