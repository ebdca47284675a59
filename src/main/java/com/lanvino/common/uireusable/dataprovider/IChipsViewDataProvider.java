package com.lanvino.common.uireusable.dataprovider;

import java.util.List;

/**
 * The items shown as chips above a picker's list.
 */
public interface IChipsViewDataProvider<T> {

    /**
     * The chosen items, in the order they were chosen; the picker adds to and removes from it.
     */
    List<T> getChips();
}
