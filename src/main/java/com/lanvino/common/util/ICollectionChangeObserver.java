/*
 * A generic observer type that declares no methods of its own.
 */
package com.lanvino.common.util;

public interface ICollectionChangeObserver<T> {
}
