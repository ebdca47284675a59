/*
 * Throws IllegalArgumentException, carrying String.valueOf of the message, when the expression is
 * false.
 */
package com.lanvino.common.util;

public class Preconditions {

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
