package com.lanvino.common.controller.contacts.buddy.repository;

/**
 * The owner's buddies, as ImData hands them on.
 */
public class BuddyRepository {
}
