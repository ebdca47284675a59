/*
 * Declares no methods; it serves only as a type marker.
 */
package com.lanvino.common.util;

public interface ICallable {
}
