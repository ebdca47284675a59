/*
 * A single-line text field that starts hidden; a caller opens and closes it, and the changes are
 * reported to an EventHandler and to Observable subscribers. Each text change cancels the pending
 * search. While the field is open and not empty, a new search is scheduled after the delayed
 * search interval, so only the last text of a burst of typing is searched. An emptied field
 * reports onClear at once instead. saveState and restoreState carry the open flag and the text
 * across recreation.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A search field that opens over a list; the text typed is handed to the EventHandler once it has
 * rested for the delayed search interval.
 */
public class CustomSearchView extends FrameLayout {

    private static final String KEY_OPEN = "OPEN";
    private static final String KEY_TEXT = "TEXT";

    public interface EventHandler {
        void searchFor(String searchString);

        void onOpened();

        void onClosed();

        void onClear();
    }

    private final EditText mEditText;
    private EventHandler mEventHandler;
    /**
     * Milliseconds; the value is read each time a search is scheduled, so a change applies to the
     * next keystroke.
     */
    private int mDelayedSearchInterval = 300;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as false, so getValue is never null and new subscribers get the current state at
     * once.
     */
    private final BehaviorSubject<Boolean> mIsOpen = BehaviorSubject.createDefault(false);
    /**
     * Reads the text when it runs, so it searches the latest text. Nothing happens when no handler
     * is set.
     */
    private final Runnable mSearch = () -> {
        if (mEventHandler != null) {
            mEventHandler.searchFor(getSearchString());
        }
    };

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setSingleLine();
        mEditText.setHint(android.R.string.search_go);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Hidden until open is called.
        setVisibility(GONE);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: typing "a" and then "b" 100ms apart with a 300ms interval gives a
                // single search for "ab", 300ms after "b".
                mHandler.removeCallbacks(mSearch);
                // The empty check comes before the open check, so onClear is reported even while
                // the field is closed.
                if (s.length() == 0 && mEventHandler != null) {
                    mEventHandler.onClear();
                } else if (isOpen()) {
                    // While closed, typing schedules no search.
                    mHandler.postDelayed(mSearch, mDelayedSearchInterval);
                }
            }
        });
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public int getDelayedSearchInterval() {
        return mDelayedSearchInterval;
    }

    public void setDelayedSearchInterval(int millis) {
        mDelayedSearchInterval = millis;
    }

    public boolean isOpen() {
        return mIsOpen.getValue();
    }

    public Observable<Boolean> getIsOpenObservable() {
        return mIsOpen;
    }

    public void open(boolean requestFocus) {
        setVisibility(VISIBLE);
        // The subject is updated before focus is requested and before onOpened, so the handler
        // already sees isOpen as true.
        mIsOpen.onNext(true);
        if (requestFocus) {
            mEditText.requestFocus();
        }
        if (mEventHandler != null) {
            mEventHandler.onOpened();
        }
    }

    public void close() {
        mIsOpen.onNext(false);
        // Clearing the text runs the watcher, which cancels any pending search; the handler hears
        // onClear before onClosed.
        mEditText.setText("");
        setVisibility(GONE);
        if (mEventHandler != null) {
            mEventHandler.onClosed();
        }
    }

    public String getSearchString() {
        return mEditText.getText().toString();
    }

    public void setSearchString(String text) {
        mEditText.setText(text);
        // Puts the cursor at the end of the new text.
        mEditText.setSelection(text.length());
    }

    public boolean isEmpty() {
        return mEditText.getText().length() == 0;
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putBoolean(KEY_OPEN, isOpen());
        state.putString(KEY_TEXT, getSearchString());
        return state;
    }

    public void restoreState(Bundle state) {
        // A null state, or one saved while closed, leaves the view as it is.
        if (state != null && state.getBoolean(KEY_OPEN)) {
            // Opened before the text is set, so the watcher schedules a search for the restored
            // text; focus is not requested.
            open(false);
            setSearchString(state.getString(KEY_TEXT, ""));
        }
    }
}
