/*
 * An event a presenter sends to its screen: a typed kind plus a payload.
 */
package com.lanvino.common.uiframework.presenters;

public interface IPresenterEvent<T extends IPresenterEventTypeEnum, D> {

    T getType();

    D getData();
}
