package com.lanvino.common.controller.license.features;

public enum EFeature {
    IMPS
}
