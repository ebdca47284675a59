/*
 * Item count and positional access over a provider's items, plus clean.
 */
package com.lanvino.common.uireusable.dataprovider;

public interface ISimpleDataProvider<DataType> {

    int getItemsCount();

    DataType getItemAt(int position);

    void clean();
}
