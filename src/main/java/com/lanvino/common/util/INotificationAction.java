/*
 * One action that a notifier applies to each observer in turn.
 */
package com.lanvino.common.util;

public interface INotificationAction<T> {
    void execute(T observer);
}
