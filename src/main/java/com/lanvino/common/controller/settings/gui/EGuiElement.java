/*
 * Names GUI elements; only the call transfer control is listed.
 */
package com.lanvino.common.controller.settings.gui;

public enum EGuiElement {
    CallControlTransfer
}
