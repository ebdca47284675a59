/*
 * Positional item access that also supplies an Android Filter through Filterable.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.widget.Filterable;

public interface IFilterableSimpleDataProvider<DataType> extends ISimpleDataProvider<DataType>, Filterable {
}
