package com.lanvino.common.controller.contacts.bw;

import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;

public interface IBWContactCtrlEvents {

    /**
     * Loads the whole enterprise directory again, in the background; observers hear
     * onContactListUpdated when it is done.
     */
    void reloadContactData();

    /**
     * The directory contacts, as a provider that callers can filter.
     */
    IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider();
}
