package com.lanvino.common.controller.contacts.buddy.repository;

/**
 * The buddies as IImData hands them out; its callers use no member of it yet.
 */
public class BuddyRepository {
}
