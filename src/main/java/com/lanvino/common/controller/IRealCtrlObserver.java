package com.lanvino.common.controller;

/**
 * Marks the observers of a controller.
 */
public interface IRealCtrlObserver {
}
