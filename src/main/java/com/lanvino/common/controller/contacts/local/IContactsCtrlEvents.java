/*
 * Gives access to the ContactsApi that ContactsCtrl holds.
 */
package com.lanvino.common.controller.contacts.local;

public interface IContactsCtrlEvents {

    ContactsApi getContactsApi();
}
