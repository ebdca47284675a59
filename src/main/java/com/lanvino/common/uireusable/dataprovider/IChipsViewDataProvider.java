package com.lanvino.common.uireusable.dataprovider;

/**
 * The items shown as chips above a picker's list.
 */
public interface IChipsViewDataProvider<T> {
}
