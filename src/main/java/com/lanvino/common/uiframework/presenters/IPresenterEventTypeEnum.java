/*
 * Marks the event kinds used by presenter events; each kind reports its type.
 */
package com.lanvino.common.uiframework.presenters;

public interface IPresenterEventTypeEnum {
    IPresenterEventTypeEnum getType();
}
