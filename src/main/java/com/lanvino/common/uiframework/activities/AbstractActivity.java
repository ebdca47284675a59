/*
 * Runs a stack of screens in one activity: each Entry pairs a screen enum with its screen and
 * arguments, only the top entry's view sits in the container, and the activity's start, resume,
 * pause and stop reach the top screen only. onCreate either opens the root screen or rebuilds the
 * stack from what onSaveInstanceState wrote. goTo, leave and popTo push and pop entries, using
 * mStarted and mResumed so a screen shown mid-life catches up with the activity. Presenters and
 * objects stored for screens sit in a Retained object handed across configuration changes.
 */
package com.lanvino.common.uiframework.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts a back stack of screens under a toolbar; the top one is shown. Presenters and what screens
 * save() outlive configuration changes.
 */
public abstract class AbstractActivity extends AppCompatActivity {

    private static final String TAG = "AbstractActivity";
    private static final String KEY_STACK = "SCREEN_STACK";

    /**
     * One back-stack slot; args is reassigned by popTo, so on its next onStart a screen below gets
     * the latest result rather than its first arguments.
     */
    private static class Entry {
        final IScreenEnum screenEnum;
        final AbstractScreen<?> screen;
        Bundle args;

        Entry(IScreenEnum screenEnum, AbstractScreen<?> screen, Bundle args) {
            this.screenEnum = screenEnum;
            this.screen = screen;
            this.args = args;
        }
    }

    /**
     * Handed from the old instance to the new one through onRetainCustomNonConfigurationInstance
     * and picked up in onCreate, so presenters, keyed by class name, and screen-stored objects
     * survive a configuration change.
     */
    private static class Retained {
        final Map<String, AbstractPresenter> presenters = new HashMap<>();
        final Map<String, Object> screenStore = new HashMap<>();
    }

    private final List<Entry> mStack = new ArrayList<>();
    private Retained mRetained;
    private Toolbar mToolbar;
    private ViewGroup mContainer;
    /**
     * Mirror the activity's lifecycle so hide and showTop send start, resume, pause and stop to a
     * screen only when the activity itself is in that state.
     */
    private boolean mStarted;
    private boolean mResumed;

    /**
     * The screen the activity opens with.
     */
    protected abstract IScreenEnum getRootScreen();

    public boolean isCallActivity() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_activity);
        mToolbar = findViewById(R.id.screen_toolbar_left);
        mContainer = findViewById(R.id.screen_container);
        mRetained = (Retained) getLastCustomNonConfigurationInstance();
        if (mRetained == null) {
            mRetained = new Retained();
        }
        // No saved stack means a fresh start, and the root screen opens with the intent extras.
        ArrayList<Bundle> saved = savedInstanceState != null ? savedInstanceState.getParcelableArrayList(KEY_STACK) : null;
        if (saved == null) {
            goTo(getRootScreen(), getIntent().getExtras());
            return;
        }
        // Saved entries are bottom first, so adding them in order puts the old top back on top;
        // every screen is created and restored, but only the top one is shown.
        for (Bundle entry : saved) {
            IScreenEnum screenEnum = enumOf(entry.getString("enumClass"), entry.getString("enumName"));
            Bundle state = entry.getBundle("state");
            Entry e = new Entry(screenEnum, newScreen(screenEnum, null), entry.getBundle("args"));
            // onCreate sees the state with the args laid over it, so args win a clash: state {a=1}
            // and args {a=2} give a=2, while onRestoreState gets the state alone.
            Bundle all = new Bundle(state);
            if (e.args != null) {
                all.putAll(e.args);
            }
            e.screen.onCreate(all);
            e.screen.onRestoreState(state);
            mStack.add(e);
        }
        if (!mStack.isEmpty()) {
            showTop();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return mRetained;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<Bundle> saved = new ArrayList<>();
        for (Entry e : mStack) {
            Bundle entry = new Bundle();
            // Stored as class name plus constant name so enumOf can find it again; the cast means
            // every screen enum on the stack must be an enum constant.
            entry.putString("enumClass", e.screenEnum.getClass().getName());
            entry.putString("enumName", ((Enum<?>) e.screenEnum).name());
            entry.putBundle("args", e.args);
            Bundle state = new Bundle();
            e.screen.onSaveState(state);
            entry.putBundle("state", state);
            saved.add(entry);
        }
        outState.putParcelableArrayList(KEY_STACK, saved);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static IScreenEnum enumOf(String className, String name) {
        try {
            return (IScreenEnum) Enum.valueOf((Class<Enum>) Class.forName(className), name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        if (top() != null) {
            top().screen.onStart(top().args);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (top() != null) {
            top().screen.onResume();
        }
    }

    @Override
    protected void onPause() {
        mResumed = false;
        if (top() != null) {
            top().screen.onPause(isFinishing());
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        mStarted = false;
        if (top() != null) {
            top().screen.onStop(isFinishing());
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Every screen, not only the top, is destroyed, from the top down, told whether the
        // activity is finishing.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            mStack.get(i).screen.onDestroy(isFinishing());
        }
        mStack.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Entry top = top();
        // The top screen may consume back; its argument says whether a screen lies below. If it
        // does not, two or more screens pop the top, and one screen or none falls through to the
        // default handling.
        if (top == null || !top.screen.onBackPressed(mStack.size() > 1)) {
            if (top != null && mStack.size() > 1) {
                leave(top.screen, null);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Loops to the shorter array; each permission goes to PermissionHandler as "GRANTED" or
        // "DENIED", then the whole result goes to the contacts API and to the top screen.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            PermissionHandler.notify(permissions[i], requestCode,
                    grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED");
        }
        Controllers.get().contacts.getContactsApi().permissionsResult(requestCode, permissions, grantResults);
        if (top() != null) {
            top().screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (top() != null) {
            top().screen.getPresenter().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    // ---- screens ----

    private Entry top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    /**
     * Makes the screen and takes it through onCreate; for a host other than the back stack, pass
     * its dialog.
     */
    public AbstractScreen<?> newScreen(IScreenEnum screenEnum, ScreenHolderDialog dialog) {
        try {
            // The screen class needs a no-argument constructor; onCreate is not called here, so
            // goTo, the restore loop and ScreenHolderDialog each call it themselves.
            AbstractScreen<?> screen = screenEnum.getScreenClass().getDeclaredConstructor().newInstance();
            screen.attach(this, screenEnum, dialog);
            return screen;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + screenEnum, e);
        }
    }

    protected void goTo(IScreenEnum screenEnum, Bundle args) {
        if (screenEnum.getScreenClass() == null) {
            Log.w(TAG, "goTo " + screenEnum + ": that screen is not part of this build");
            return;
        }
        // A screen already on the stack is returned to, not pushed twice: with A, B, C open,
        // goTo(A, x) destroys C and B, shows A again and hands it x through onNewConfig.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).screenEnum == screenEnum) {
                popTo(i, args);
                return;
            }
        }
        Entry old = top();
        if (old != null) {
            // The covered screen is paused and stopped with finishing false and its view removed,
            // but it stays on the stack undestroyed.
            hide(old, false);
        }
        Entry e = new Entry(screenEnum, newScreen(screenEnum, null), args);
        e.screen.onCreate(args);
        mStack.add(e);
        showTop();
    }

    void leave(AbstractScreen<?> screen, Bundle result) {
        Entry top = top();
        if (top == null || top.screen != screen) {
            return;
        }
        // Leaving the last screen closes the activity; clearing the stack here leaves onDestroy
        // nothing to destroy a second time.
        if (mStack.size() == 1) {
            hide(top, true);
            top.screen.onDestroy(true);
            mStack.clear();
            finish();
            return;
        }
        popTo(mStack.size() - 2, result);
    }

    /**
     * Closes the screens above that one, which is shown again and gets the bundle, if any, in
     * onNewConfig.
     */
    private void popTo(int index, Bundle args) {
        // popping is false when index is already the top: with A, B open, goTo(B, x) gives index 1
        // and size 2, so B only gets onNewConfig(x) and stays shown.
        boolean popping = mStack.size() > index + 1;
        if (popping) {
            // Only the top needs hiding; screens below were paused, stopped and emptied from the
            // container when they were covered.
            hide(top(), true);
        }
        while (mStack.size() > index + 1) {
            mStack.remove(mStack.size() - 1).screen.onDestroy(true);
        }
        if (args != null) {
            top().args = args;
            top().screen.onNewConfig(args);
        }
        if (popping) {
            showTop();
        }
    }

    private void hide(Entry e, boolean finishing) {
        if (mResumed) {
            e.screen.onPause(finishing);
        }
        if (mStarted) {
            e.screen.onStop(finishing);
        }
        mContainer.removeAllViews();
    }

    private void showTop() {
        Entry top = top();
        // A back arrow appears only when a screen lies below; the root shows none.
        mToolbar.setNavigationIcon(mStack.size() > 1
                ? AppCompatResources.getDrawable(this, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material) : null);
        if (top.screen.getView() != null) {
            mContainer.addView(top.screen.getView());
        }
        // A screen shown while the activity is already started or resumed is brought to that state
        // at once.
        if (mStarted) {
            top.screen.onStart(top.args);
        }
        if (mResumed) {
            top.screen.onResume();
        }
    }

    /**
     * Every open screen of that kind gets the message.
     */
    public void deliverMessage(Bundle message, IScreenEnum target, IScreenEnum sender) {
        // Iterates a copy so a receiver can change the stack, for example by goTo or leave,
        // without disturbing the loop.
        for (Entry e : new ArrayList<>(mStack)) {
            if (e.screenEnum == target) {
                e.screen.onNewMessage(message, sender);
            }
        }
    }

    // ---- what outlives configuration changes ----

    public AbstractPresenter getPresenter(Class<? extends AbstractPresenter> presenterClass) {
        // One presenter per class, made lazily with its no-argument constructor; onCreate runs
        // once, when it is made, and later calls, even after a configuration change, return the
        // same object.
        AbstractPresenter presenter = mRetained.presenters.get(presenterClass.getName());
        if (presenter == null) {
            try {
                presenter = presenterClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make " + presenterClass, e);
            }
            mRetained.presenters.put(presenterClass.getName(), presenter);
            presenter.onCreate();
        }
        return presenter;
    }

    public void destroyPresenter(Class<? extends AbstractPresenter> presenterClass) {
        // After removal, the next getPresenter for that class makes a fresh one; a class with no
        // presenter does nothing.
        AbstractPresenter presenter = mRetained.presenters.remove(presenterClass.getName());
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    public void saveForScreen(String key, Object value) {
        // Values live only in the retained object, not in the saved-state bundle; a second put
        // with the same key replaces the first.
        mRetained.screenStore.put(key, value);
    }

    public Object restoreForScreen(String key) {
        return mRetained.screenStore.get(key);
    }
}
