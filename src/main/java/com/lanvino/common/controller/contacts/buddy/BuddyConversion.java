package com.lanvino.common.controller.contacts.buddy;

import android.graphics.Bitmap;

/**
 * Turns buddies into what other parts of the app show.
 */
public class BuddyConversion {

    /**
     * The buddy's vCard photo, or null.
     */
    public static Bitmap getPhoto(Buddy buddy) {
        return buddy.getAvatarIcon();
    }
}
