/*
 * Holds one directory page as immutable fields. The three counts place the page within the whole
 * directory, and the list holds its entries. Nothing is checked or copied, so the list returned is
 * the one passed in.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.List;

/**
 * One page of a user's enterprise directory, as the Xsi server sends it.
 */
public class Enterprise {

    /**
     * One person of the directory.
     */
    public static class DirectoryDetails {
        private final String mFirstName;
        private final String mLastName;

        public DirectoryDetails(String firstName, String lastName) {
            mFirstName = firstName;
            mLastName = lastName;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }
    }

    private final int mStartIndex;
    /**
     * The count the server reported for this page; nothing checks it against the list's size.
     */
    private final int mNumberOfRecords;
    /**
     * Used with the start index and page count to tell whether more follows. For example, start 1
     * with 50 records out of 120 total leaves 70 after record 50.
     */
    private final int mTotalAvailableRecords;
    private final List<DirectoryDetails> mEnterpriseDirectory;

    public Enterprise(int startIndex, int numberOfRecords, int totalAvailableRecords, List<DirectoryDetails> enterpriseDirectory) {
        mStartIndex = startIndex;
        mNumberOfRecords = numberOfRecords;
        mTotalAvailableRecords = totalAvailableRecords;
        mEnterpriseDirectory = enterpriseDirectory;
    }

    /**
     * 1-based index of the page's first record.
     */
    public int getStartIndex() {
        return mStartIndex;
    }

    public int getNumberOfRecords() {
        return mNumberOfRecords;
    }

    public int getTotalAvailableRecords() {
        return mTotalAvailableRecords;
    }

    public List<DirectoryDetails> getEnterpriseDirectory() {
        return mEnterpriseDirectory;
    }
}
