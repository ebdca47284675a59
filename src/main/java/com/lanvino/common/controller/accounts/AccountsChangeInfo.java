package com.lanvino.common.controller.accounts;

/**
 * Tells observers that accounts were added, changed or removed.
 */
public class AccountsChangeInfo {
}
