/*
 * Creates the contacts API when the controllers start, hands it out through its own events
 * interface, and destroys it when they end. Before start, getContactsApi returns null.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;

/**
 * Holds the contacts API from the start of the controllers to their end.
 */
public class ContactsCtrl extends RCtrlBase<Object, IContactsCtrlEvents> implements IContactsCtrlEvents {

    private ContactsApi mContactsApi;

    public ContactsCtrl(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onStartCtrl(IController ctrl) {
        super.onStartCtrl(ctrl);
        // The API is built here because it needs the controller passed at start, which the
        // constructor does not have.
        mContactsApi = new ContactsApiImpl(getContext(), ctrl);
    }

    @Override
    public void onDestroyCtrl() {
        super.onDestroyCtrl();
        mContactsApi.destroy();
    }

    @Override
    public IContactsCtrlEvents getEvents() {
        return this;
    }

    @Override
    public ContactsApi getContactsApi() {
        return mContactsApi;
    }
}
