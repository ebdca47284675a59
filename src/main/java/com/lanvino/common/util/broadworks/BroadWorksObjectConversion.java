/*
 * Builds one contact data object per directory entry, in the page's order, from first and last
 * name only; the page's paging counts are not used.
 */
package com.lanvino.common.util.broadworks;

import com.lanvino.common.controller.contacts.bw.BWContactDataObject;
import com.lanvino.common.util.broadworks.object.Enterprise;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns what the Xsi server sends into the app's data objects.
 */
public class BroadWorksObjectConversion {

    public static List<BWContactDataObject> toDataObjects(Enterprise enterprise) {
        List<BWContactDataObject> contacts = new ArrayList<>();
        for (Enterprise.DirectoryDetails details : enterprise.getEnterpriseDirectory()) {
            // Names pass through unchanged, so a missing name stays null in the contact.
            contacts.add(new BWContactDataObject(details.getFirstName(), details.getLastName()));
        }
        return contacts;
    }
}
