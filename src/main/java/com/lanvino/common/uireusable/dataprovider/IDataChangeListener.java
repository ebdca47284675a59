/*
 * Callbacks for list data: single-item changes by position, plus a whole-data change.
 */
package com.lanvino.common.uireusable.dataprovider;

public interface IDataChangeListener {

    void itemAdded(int position);

    void itemRemoved(int position);

    void itemChanged(int position);

    void dataChanged();
}
