/*
 * Observer type of the BroadWorks controller; it declares no callbacks.
 */
package com.lanvino.common.controller.broadworks;

public interface IBroadworksCtrlObserver {
}
