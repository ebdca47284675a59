/*
 * Builds the rows shown for a T9 smart-dial search by merging three sources into one MatrixCursor:
 * device contacts that have a phone or SIP number, softphone numbers held in ContactsDB, and XMPP
 * buddies whose vCard lists phone numbers. The contacts cursor and the buddy list are cached and
 * rebuilt when their controllers report changes; a filter pass walks the cached contacts,
 * interleaves one buddy per contact, then appends the leftover buddies and softphone matches. Each
 * pass replaces the SmartDialNameMatcher, whose match-position map is keyed by contact id for name
 * matches and by id plus "_" plus number for number matches, so the UI can read highlight ranges
 * from getSmartDialNameMatcher() after filtering. Methods that touch the cached state are
 * synchronized, because refreshes arrive on RxJava io threads while filtering runs elsewhere.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyConversion;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.VCard;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.SmartDialMatchPosition;
import com.lanvino.common.util.t9.SmartDialNameMatcher;
import com.lanvino.common.util.t9.T9ListItem;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Rows follow RESULT_PROJECTION in the order contact id, name, number, image URI, number type,
 * image bytes, match type; constructDataObject reads the same column indices that addRow writes.
 */
public class T9DataProvider extends AbstractFilterableCursorDataProvider<T9ListItem> {

	private static final String TAG = "T9DataProvider";
	/**
	 * Checked only between whole contacts or buddies, so one contact with several softphone
	 * numbers can push the row count past 40.
	 */
	private static final int RESULT_LIMIT = 40;
	/**
	 * Negative markers keep these kinds apart from ordinary phone types; vCard types are encoded
	 * at -1000 and below so they cannot collide with either.
	 */
	public static final int SOFTPHONE_TYPE = -1 ;
	public static final int SIP_ADDRESS_TYPE = -2 ;

	private @NonNull ContactsDB mContactsDB;
	private @Nullable Disposable mContactsObserverDisposable;

	private SmartDialNameMatcher mSmartDialNameMatcher;
	private @Nullable Cursor mContactsCursor;

	/**
	 * Ids of every row in the cached contacts cursor, used to look up all softphone numbers of
	 * contacts in one call per filter.
	 */
	private @NonNull Set<String> mContactIds = new HashSet<>();

	/**
	 * Kept in a field so the same instance can be detached in clean(); only buddy-list changes
	 * matter, because presence and filter changes do not alter which buddies have numbers.
	 */
	private @NonNull IBuddyCtrlObserver mIBuddyCtrlObserver = new IBuddyCtrlObserver() {
		@Override
		public void onBuddyListUpdated() {
			updateXmppBuddiesWithNumbers();
		}

		@Override
		public void onBuddyPresenceChanged(Buddy buddy) {
		}

		@Override
		public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType) {
		}
	};
	/**
	 * Null until first requested; after any rebuild it is a list, empty when the buddy controller
	 * returns none.
	 */
	private @Nullable List<XmppBuddy> mXmppBuddiesWithNumbers;

	public T9DataProvider(@NonNull Context context) {
		super(context);
		mContactsDB = ContactsDB.get(context);

		// Contact changes are throttled to at most about one refresh per second, keeping the
		// latest, and the refresh runs on an io thread.
		mContactsObserverDisposable = Controllers.get().contacts.getContactsApi()
				.getObservable()
				.subscribeOn(Schedulers.io())
				.throttleLatest(1 ,TimeUnit.SECONDS , Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(
						next -> updateContactsCursor(),
						e -> Log.d(TAG, "Error: " + e.getMessage()));
		Observables.get().buddy.attachWeakObserver(mIBuddyCtrlObserver);
	}

	private synchronized void updateContactsCursor() {
		// The old cursor is closed before the query so a refresh never leaks the previous result
		// set.
		closeContactsCursor();
		if (mContentResolver != null) {
			mContactsCursor =
					mContentResolver.query(ContactQueries.T9Query.URI, ContactQueries.T9Query.PROJECTION, "mimetype=? OR mimetype=?", ContactQueries.T9Query.SELECTION_ARGS,
							"LOWER(display_name) ASC");
		}
		// Runs even when no resolver is set, in which case the cursor is null and the id set
		// becomes empty.
		mContactIds = extractIds(mContactsCursor);
	}

	private synchronized void closeContactsCursor() {
		if (mContactsCursor != null) {
			mContactsCursor.close();
			mContactsCursor = null;
		}
	}

	private synchronized Cursor getContactsCursor() {
		if (mContactsCursor == null) {
			updateContactsCursor();
		}
		return mContactsCursor;
	}

	private synchronized List<XmppBuddy> getXmppBuddiesWithNumbers() {
		if (mXmppBuddiesWithNumbers == null) {
			updateXmppBuddiesWithNumbers();
		}
		return mXmppBuddiesWithNumbers;
	}

	private synchronized void updateXmppBuddiesWithNumbers() {
		List<Buddy> listOfBuddiesSorted = Controllers.get().buddy.getListOfBuddiesSorted(Buddy.EBuddyType.XMPP);
		ArrayList<XmppBuddy> xmppBuddiesWithNumbers = null;
		if (listOfBuddiesSorted != null) {
			xmppBuddiesWithNumbers = new ArrayList<>(listOfBuddiesSorted.size());
			for (Buddy b : listOfBuddiesSorted) {
				XmppBuddy buddy = (XmppBuddy) b;
				// Only buddies with a non-empty display name and at least one vCard phone are
				// kept, which is why processXmppBuddy can call getVCard() without a null check.
				if (!TextUtils.isEmpty(buddy.getDisplayName()) && (buddy.getVCard() != null && !buddy.getVCard().getPhoneList().isEmpty())) {
					xmppBuddiesWithNumbers.add(buddy);
				}
			}
			xmppBuddiesWithNumbers.trimToSize();
		}

		mXmppBuddiesWithNumbers = xmppBuddiesWithNumbers == null ? new ArrayList<>() : xmppBuddiesWithNumbers;
	}

	@Override
	protected synchronized
	@NonNull
	T9ListItem constructDataObject(@NonNull Cursor cursor, int position) {
		// An out-of-range position yields an empty item instead of throwing.
		if (position < 0 || position >= cursor.getCount()) {
			return T9ListItem.createBuilder().build();
		}
		cursor.moveToPosition(position);
		return T9ListItem.createBuilder()
				.setContactId(cursor.getString(0))
				.setDisplayName(cursor.getString(1))
				.setImageUri(cursor.getString(3))
				.setImageBytes(cursor.getBlob(5))
				.setMatchType(cursor.getInt(6))
				.setNumber(cursor.getString(2))
				.setNumberType(cursor.getInt(4))
				.build();
	}

	@Override
	protected @NonNull Cursor provideFullDataSet(@NonNull ContentResolver resolver) {
		// not supported
		return new MatrixCursor(ContactQueries.T9Query.RESULT_PROJECTION, 1);
	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected synchronized @NonNull Cursor provideFilteredDataSet(@NonNull ContentResolver resolver, @NonNull String constraint) {

		// Softphone numbers matching the query, per contact id; each id starts as "not yet
		// emitted" so the same numbers are added at most once per pass.
		Map<String, List<String>> idSoftphonePairForQuery = mContactsDB.getIdSoftphonePairForQuery(constraint);
		Map<String, Boolean> contactIdsWithSoftphoneAdded = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : idSoftphonePairForQuery.entrySet()) {
			contactIdsWithSoftphoneAdded.put(entry.getKey(), false);
		}

		Iterator<XmppBuddy> xmppBuddiesIterator = getXmppBuddiesWithNumbers().iterator();

		boolean contactsExist = false;
		MatrixCursor filteredCursor = null;
		Cursor contactsCursor;
		int numberOfItems = 0;

		// A new matcher per pass discards highlight positions from the previous query.
		mSmartDialNameMatcher = new SmartDialNameMatcher(constraint);

		try {
			contactsCursor = getContactsCursor();
			if (contactsCursor != null && contactsCursor.moveToFirst()) {
				filteredCursor = new MatrixCursor(ContactQueries.T9Query.RESULT_PROJECTION, Math.min(RESULT_LIMIT, contactsCursor.getCount()));
				contactsExist = true;
				// All softphone numbers for every cached contact, used when the contact's name
				// matches so its softphone numbers appear beside it.
				Map<String, List<String>> idSoftphonePairForIds = mContactsDB.getIdSoftphonePairForIds(mContactIds);

				do {
					String id = contactsCursor.getString(0);
					List<String> softphoneNumbers = idSoftphonePairForQuery.get(id);
					String name = contactsCursor.getString(1);
					String number = contactsCursor.getString(2);
					String imageUri = contactsCursor.getString(3);
					// Column 5 holds the row's mimetype; SIP rows get SIP_ADDRESS_TYPE and others
					// keep their phone type from column 4.
					int type = "vnd.android.cursor.item/sip_address".equals(contactsCursor.getString(5)) ? SIP_ADDRESS_TYPE : contactsCursor.getInt(4);

					boolean matchesName = mSmartDialNameMatcher.matchesName(name);
					SmartDialMatchPosition matchesNumber = mSmartDialNameMatcher.matchesNumber(number);
					boolean numberMatched = matchesNumber != null;
					boolean containsSoftphoneNumber = softphoneNumbers != null;

					// A name match adds the contact's number with match type 0 and then, once, all
					// its softphone numbers, marking the id as emitted so the query-match branch
					// below skips it.
					if (matchesName) {
						mSmartDialNameMatcher.getSmartDialMatchPositions().put(id, mSmartDialNameMatcher.getMatchPositions());

						numberOfItems = addRow(filteredCursor, numberOfItems, id, name, number, imageUri, 0, type);

						List<String> otherSoftphoneNumbers = idSoftphonePairForIds.get(id);
						if (otherSoftphoneNumbers != null) {
							Boolean softphoneAdded = contactIdsWithSoftphoneAdded.get(id);

							if (!Boolean.TRUE.equals(softphoneAdded)) {
								contactIdsWithSoftphoneAdded.put(id, true);

								for (String softphoneNumber : otherSoftphoneNumbers) {
									numberOfItems = addRow(filteredCursor, numberOfItems, id, name, softphoneNumber, imageUri, 0, SOFTPHONE_TYPE);
								}
							}
						}
					}

					// Softphone numbers that matched the query are highlighted over the whole
					// constraint, e.g. query "123" gives position 0 to 3.
					if (containsSoftphoneNumber) {
						Boolean softphoneAdded = contactIdsWithSoftphoneAdded.get(id);

						if (!softphoneAdded) {
							contactIdsWithSoftphoneAdded.put(id, true);

							for (String softphoneNumber : softphoneNumbers) {
								numberOfItems = addRow(filteredCursor, numberOfItems, id, name, softphoneNumber, imageUri, 2, SOFTPHONE_TYPE);
								mSmartDialNameMatcher.getSmartDialMatchPositions()
										.put(id + "_" + softphoneNumber, Collections.singletonList(new SmartDialMatchPosition(0, constraint.length())));
							}
						}
					}

					if (numberMatched) {
						// A number match is added only when the name did not already add this row,
						// avoiding a duplicate.
						if (!matchesName) {
							numberOfItems = addRow(filteredCursor, numberOfItems, id, name, number, imageUri, 1, type);
							mSmartDialNameMatcher.getSmartDialMatchPositions().put(id + "_" + number, Collections.singletonList(matchesNumber));
						}
					}

					// One buddy per contact row interleaves buddies with contacts instead of
					// listing them all at the end.
					if (xmppBuddiesIterator.hasNext()) {
						XmppBuddy buddy = xmppBuddiesIterator.next();
						numberOfItems = processXmppBuddy(filteredCursor, buddy, numberOfItems);
					}

				} while (contactsCursor.moveToNext() && (numberOfItems < RESULT_LIMIT));
			}
		} catch (Exception exception) {
			Log.e(TAG, "Contacts exception " + exception.getMessage());
		}

		// Without any contacts, an empty result cursor is still needed for the buddy and softphone
		// rows below.
		if (!contactsExist) {
			filteredCursor = new MatrixCursor(ContactQueries.T9Query.RESULT_PROJECTION, RESULT_LIMIT);
		}

		while (numberOfItems < RESULT_LIMIT && xmppBuddiesIterator.hasNext()) {
			XmppBuddy buddy = xmppBuddiesIterator.next();
			numberOfItems = processXmppBuddy(filteredCursor, buddy, numberOfItems);
		}

		// Softphone matches whose contact was never reached, for instance because the loop stopped
		// at the limit, are added here with only their first number, using name and photo from a
		// single-contact lookup.
		for (Map.Entry<String, Boolean> entry : contactIdsWithSoftphoneAdded.entrySet()) {
			if (numberOfItems >= RESULT_LIMIT) {
				break;
			}
			if (!entry.getValue()) {
				String id = entry.getKey();
				try (Cursor data = ContactDataProvider.getContactRow(id, mContentResolver)) {
					if (data != null) {
						if (data.moveToFirst()) {
							String name = data.getString(0);
							String softphoneNumber = idSoftphonePairForQuery.get(id).get(0);
							String imageUri = data.getString(1);
							numberOfItems = addRow(filteredCursor, numberOfItems, id, name, softphoneNumber, imageUri, 2, SOFTPHONE_TYPE);
							mSmartDialNameMatcher.getSmartDialMatchPositions()
									.put(id + "_" + softphoneNumber, Collections.singletonList(new SmartDialMatchPosition(0, constraint.length())));
						}
					}
				} catch (Exception exception) {
					Log.e(TAG, "Error while gathering data for a Softphone contact", exception);
				}
			}
		}

		return filteredCursor;
	}

	@Override
	protected String performQuerySanitization(@NonNull String constraint) {
		return sanitizeQuery(constraint);
	}

	// matchType: 0 = name match, 1 = number match, 2 = softphone number match
	private static int addRow(MatrixCursor cursor, int numberOfItems, String contactId, String name, String number, String imageUri, int matchType, int type) {
		cursor.newRow()
				.add(contactId)
				.add(name)
				.add(number)
				.add(imageUri)
				.add(type)
				.add(null)
				.add(matchType);
		return ++numberOfItems;
	}

	/**
	 * Takes image bytes for buddy photos and writes an empty string as the image URI.
	 */
	private static int addRow(MatrixCursor cursor, int numberOfItems, String contactId, String name, String number, byte[] imageBytes, int matchType, int type) {
		cursor.newRow()
				.add(contactId)
				.add(name)
				.add(number)
				.add("")
				.add(type)
				.add(imageBytes)
				.add(matchType);
		return ++numberOfItems;
	}

	private static @NonNull Set<String> extractIds(@Nullable Cursor cursor) {
		if (cursor == null) {
			return new HashSet<>();
		}

		Set<String> contactIds = new HashSet<>(cursor.getCount());

		// The cursor's position is restored afterwards so callers see it where they left it.
		final int position = cursor.getPosition();
		if (cursor.moveToFirst()) {
			do {
				contactIds.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.moveToPosition(position);

		return contactIds;
	}

	/**
	 * Null before the first filter pass and after clean().
	 */
	public @Nullable SmartDialNameMatcher getSmartDialNameMatcher() {
		return mSmartDialNameMatcher;
	}

	@Override
	public void clean() {
		super.clean();

		// Disposing before the cursor is closed stops throttled refreshes from reopening a cursor
		// afterwards.
		if (mContactsObserverDisposable != null) {
			mContactsObserverDisposable.dispose();
		}
		Observables.get().buddy.detachObserver(mIBuddyCtrlObserver);
		closeContactsCursor();
		if (mSmartDialNameMatcher != null) {
			mSmartDialNameMatcher.getSmartDialMatchPositions().clear();
			mSmartDialNameMatcher = null;
		}
	}

	private static String sanitizeQuery(@NonNull String query) {
		// Whitespace is dropped only for digit queries: "12 3" becomes "123", while "ab c" is
		// returned unchanged so name matching keeps its spaces.
		String trimmed = query.replaceAll("\\s", "");
		return (!trimmed.isEmpty() && TextUtils.isDigitsOnly(trimmed)) ? trimmed : query;
	}

	private int processXmppBuddy(@NonNull MatrixCursor filteredCursor, @Nullable XmppBuddy buddy, int numberOfItems) {
		if (buddy == null) {
			return numberOfItems;
		}
		String id = buddy.getUniqueIdentifier();
		String name = buddy.getDisplayName();
		byte[] imageBytes = getBuddyPhotoAsBytes(buddy);

		List<VCard.PhoneNumberType> phones = buddy.getVCard().getPhoneList();

		// On a name match every vCard phone is added with match type 0; otherwise only phones
		// whose number matches are added, with match type 1 and their own highlight range.
		if (mSmartDialNameMatcher.matchesName(name)) {
			for (VCard.PhoneNumberType phone : phones) {
				int type = encodeVCardNumberType(phone.phoneType);
				numberOfItems = addRow(filteredCursor, numberOfItems, id, name, phone.number, imageBytes, 0, type);
				mSmartDialNameMatcher.getSmartDialMatchPositions().put(id, mSmartDialNameMatcher.getMatchPositions());
			}
		} else {
			for (VCard.PhoneNumberType phone : phones) {
				SmartDialMatchPosition matchesNumber = mSmartDialNameMatcher.matchesNumber(phone.number);
				if (matchesNumber != null) {
					int type = encodeVCardNumberType(phone.phoneType);
					numberOfItems = addRow(filteredCursor, numberOfItems, id, name, phone.number, imageBytes, 1, type);
					mSmartDialNameMatcher.getSmartDialMatchPositions().put(id + "_" + phone.number, Collections.singletonList(matchesNumber));
				}
			}
		}
		return numberOfItems;
	}

	private static int encodeVCardNumberType(@NonNull VCard.EPhoneType type) {
		// Shifts ordinals into the negative range; ordinal 3 becomes -997, and
		// decodeVCardNumberType adds 1000 back to return 3.
		return type.ordinal() - 1000;
	}

	public static VCard.EPhoneType decodeVCardNumberType(int type) {
		return VCard.EPhoneType.values()[type + 1000];
	}

	private static byte[] getBuddyPhotoAsBytes(@NonNull XmppBuddy buddy) {
		Bitmap photo = BuddyConversion.getPhoto(buddy);
		if (photo == null) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG at quality 100 keeps the photo lossless in the image-bytes column.
		photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
}
