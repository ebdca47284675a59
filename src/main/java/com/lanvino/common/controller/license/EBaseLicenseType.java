package com.lanvino.common.controller.license;

public enum EBaseLicenseType {
    /** no licence was granted */
    eNone,
    eFree,
    eTrial
}
