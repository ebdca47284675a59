/*
 * Base class for screens. A host attaches a screen to an activity, then drives it from onCreate
 * through onDestroy. The screen inflates its @Layout, fills @Inject fields with views (colouring
 * them and wiring clicks as the annotations say), and, when not inside a dialog, sets up the
 * activity's toolbar with its @Menu, title and colour. The presenter is looked up from the
 * activity by class and is released only when the screen is destroyed while finishing. Dialogs
 * shown by id are tracked in mDialogs, so one per id is open and all are dismissed on destroy.
 * mState follows the lifecycle calls and gates menu refreshes and visibility.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.Coordinator;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.voip.R;

import java.lang.reflect.Field;

import io.reactivex.disposables.CompositeDisposable;

/**
 * One screen: its layout (@Layout) with its views filled in (@Inject, @Clickable), its toolbar
 * menu (@Menu) and its presenter, which outlives configuration changes. A host (the activity's
 * back stack, or a ScreenHolderDialog) takes it through its lifecycle.
 */
public abstract class AbstractScreen<P extends AbstractPresenter> implements View.OnClickListener {

    /**
     * The one dialog id the base createDialog understands; subclass ids need to differ from it.
     */
    public static final int DIALOG_WIFI_WARNING = 13631492;

    public enum EScreenState {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }

    /**
     * Created in attach for this screen and its holder dialog; null before attach.
     */
    protected Coordinator mCoordinator;
    /**
     * Runs post() work on the main thread; onDestroy drops whatever is still pending.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds subscriptions that live from start to stop. onStop disposes them, and the container
     * stays usable for the next start.
     */
    protected final CompositeDisposable mStartStopDisposables = new CompositeDisposable();

    private AbstractActivity mActivity;
    private IScreenEnum mScreenEnum;
    /**
     * Null when the screen is shown in the activity rather than in a dialog.
     */
    private ScreenHolderDialog mHolderDialog;
    private P mPresenter;
    private View mView;
    /**
     * Null until onCreate; after that it holds the state of the last lifecycle call.
     */
    private EScreenState mState;
    /**
     * Open dialogs keyed by the id they were shown with.
     */
    private final SparseArray<Dialog> mDialogs = new SparseArray<>();
    /**
     * At most one popup at a time; showPopupMenu and dismissPopup keep it that way.
     */
    private PopupMenu mPopup;

    /**
     * Called by the host before onCreate.
     */
    public void attach(AbstractActivity activity, IScreenEnum screenEnum, ScreenHolderDialog holderDialog) {
        // attach must come first: onCreate, the toolbar code and the resource helpers all use
        // mActivity.
        mActivity = activity;
        mScreenEnum = screenEnum;
        mHolderDialog = holderDialog;
        mCoordinator = new Coordinator(activity, this, holderDialog);
        // Looked up by class in the activity rather than created here; destroyPresenter releases
        // it by the same class.
        mPresenter = (P) activity.getPresenter(getPresenterClass());
    }

    public abstract Class<? extends P> getPresenterClass();

    // ---- lifecycle, called by the host ----

    public void onCreate(Bundle bundle) {
        mState = EScreenState.CREATED;
        Layout layout = getClass().getAnnotation(Layout.class);
        // Without @Layout, nothing is inflated and mView stays null, so no fields are injected and
        // showSnack has no view to use.
        if (layout != null) {
            // Inflated with no parent, so the host decides where the view is placed.
            mView = LayoutInflater.from(mActivity).inflate(layout.value(), null, false);
            injectViews();
        }
    }

    public void onStart(Bundle bundle) {
        mState = EScreenState.STARTED;
        // The toolbar belongs to the activity, so a screen inside a dialog leaves it alone.
        if (!isInsideDialog()) {
            setupToolbar();
        }
    }

    public void onResume() {
        mState = EScreenState.RESUMED;
    }

    public void onPause(boolean finishing) {
        mState = EScreenState.PAUSED;
        // Closes any open popup so it does not stay up over a screen that has lost the foreground.
        dismissPopup();
    }

    public void onStop(boolean finishing) {
        mState = EScreenState.STOPPED;
        mStartStopDisposables.clear();
    }

    public void onDestroy(boolean finishing) {
        mState = EScreenState.DESTROYED;
        // Every tracked dialog is dismissed and the map emptied, so no dialog outlives the screen.
        for (int i = 0; i < mDialogs.size(); i++) {
            mDialogs.valueAt(i).dismiss();
        }
        mDialogs.clear();
        // A null token removes every pending callback and message of this handler, including work
        // queued through post().
        mHandler.removeCallbacksAndMessages(null);
        // Only a finishing destroy releases the presenter; otherwise it stays in the activity for
        // the next instance of the screen.
        if (finishing) {
            destroyPresenter();
        }
    }

    public void onSaveState(Bundle out) {
    }

    public void onRestoreState(Bundle state) {
    }

    /**
     * The screen is shown again, with these arguments.
     */
    public void onNewConfig(Bundle bundle) {
    }

    /**
     * Called on the main thread for each event the presenter fires while this screen is
     * subscribed; it does nothing here.
     */
    public void onPresenterEvent(IPresenterEvent<?, ?> event) {
    }

    @Override
    public void onClick(View v) {
    }

    public boolean onMenuItemClick(MenuItem item) {
        // Serves both the toolbar menu and popups; false means the item was not handled.
        return false;
    }

    /**
     * Called after each inflation with the reason MENU_INFLATION_NORMAL, MENU_INFLATION_UPDATE or
     * MENU_INFLATION_POPUP, so subclasses can hide or change items.
     */
    public void updateMenuItems(android.view.Menu menu, String reason) {
    }

    /**
     * A result of a screen this one showed for result, or a message another screen sent.
     *
     * @param sender the screen that sent it
     */
    public void onNewMessage(Bundle message, IScreenEnum sender) {
    }

    /**
     * @return true when the press is used up here
     */
    public boolean onBackPressed(boolean willGoToParent) {
        // By default the press is left to the host.
        return false;
    }

    public void onUpNavigationClicked(View v) {
        // By default, Up navigation moves to the parent through the coordinator's flow.
        mCoordinator.flow().goUp();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onSoftKeyboardOpen(int keyboardHeight) {
    }

    public String getTitle() {
        // No title by default; updateTitle passes whatever this returns to the toolbar.
        return null;
    }

    // ---- what screens use ----

    public P getPresenter() {
        return mPresenter;
    }

    public void destroyPresenter() {
        mActivity.destroyPresenter(getPresenterClass());
    }

    public AbstractActivity getActivity() {
        return mActivity;
    }

    public Coordinator getCoordinator() {
        return mCoordinator;
    }

    public IScreenEnum getScreenEnum() {
        return mScreenEnum;
    }

    public View getView() {
        return mView;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public EScreenState getState() {
        return mState;
    }

    public boolean isVisible() {
        // PAUSED still counts as visible; CREATED, STOPPED, DESTROYED and the null state before
        // onCreate do not.
        return mState == EScreenState.STARTED || mState == EScreenState.RESUMED || mState == EScreenState.PAUSED;
    }

    public boolean isInsideDialog() {
        return mHolderDialog != null;
    }

    public void dismissScreenHolderDialog() {
        if (mHolderDialog != null) {
            mHolderDialog.dismiss();
        }
    }

    public boolean isInTabletMode() {
        // A smallest width of 600dp or more counts as tablet mode, in either orientation.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isInsideCallScreen() {
        return mActivity.isCallActivity();
    }

    public Resources getResources() {
        return mActivity.getResources();
    }

    public String getString(int id) {
        return mActivity.getString(id);
    }

    public String getString(int id, Object... args) {
        return mActivity.getString(id, args);
    }

    public void post(Runnable runnable, long delayMs) {
        // Runs on the main thread after delayMs, unless the screen is destroyed first.
        mHandler.postDelayed(runnable, delayMs);
    }

    public void save(String key, Object value) {
        // Keys are prefixed with the class name, so "list" saved from a FooScreen is stored as its
        // full class name followed by "list". Different screen classes never collide, but
        // instances of the same class share keys.
        mActivity.saveForScreen(getClass().getName() + key, value);
    }

    public Object restore(String key) {
        return mActivity.restoreForScreen(getClass().getName() + key);
    }

    public void toastShort(int id) {
        toastShort(getString(id));
    }

    public void toastShort(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }

    public void toastLong(int id) {
        toastLong(getString(id));
    }

    public void toastLong(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
    }

    public void showSnack(String text) {
        // Needs mView, so it only works for screens that have a @Layout.
        Snackbar.make(mView, text, Snackbar.LENGTH_LONG).show();
    }

    public boolean checkPermission(String permission) {
        return PermissionHandler.checkPermission(mActivity, permission);
    }

    /**
     * The answer comes to onRequestPermissionsResult.
     */
    public void requestPermission(String permission, int requestCode, String rationale) {
        // When the system asks for a rationale, it is shown as a long toast; the permission is
        // requested either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
            toastLong(rationale);
        }
        ActivityCompat.requestPermissions(mActivity, new String[]{permission}, requestCode);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
    }

    // ---- dialogs ----

    public void showDialog(int id) {
        showDialog(id, null);
    }

    public void showDialog(int id, Bundle data) {
        Dialog dialog = createDialog(id, data);
        // When createDialog returns null for this id, nothing is shown or tracked.
        if (dialog != null) {
            // A ScreenHolderDialog is given this screen as its result receiver.
            if (dialog instanceof ScreenHolderDialog) {
                ((ScreenHolderDialog) dialog).setResultReceiver(this);
            }
            // Any older dialog with the same id is dismissed first, so only one per id is open and
            // tracked.
            dismissDialog(id);
            mDialogs.put(id, dialog);
            dialog.show();
        }
    }

    public void dismissDialog(int id) {
        Dialog dialog = mDialogs.get(id);
        if (dialog != null) {
            dialog.dismiss();
            // Removed only after it is dismissed; an id with no dialog does nothing.
            mDialogs.remove(id);
        }
    }

    /**
     * @return the dialog for that id, or null for an id this screen does not know
     */
    protected Dialog createDialog(int id, Bundle data) {
        // Subclasses that override this keep the Wi-Fi warning only if they pass ids they do not
        // know up to this method.
        if (id == DIALOG_WIFI_WARNING) {
            return new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.tNotConnectedToWiFi)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return null;
    }

    public void checkWiFiWarning() {
        // Shown only when the Wi-Fi-only setting is on and the current connection is not Wi-Fi.
        if (mPresenter.isWifiOnlyRegistration() && mPresenter.noWiFiConnectivity()) {
            showDialog(DIALOG_WIFI_WARNING);
        }
    }

    public void showScreenForResult(IScreenEnum screen) {
        showScreenForResult(screen, null);
    }

    public void showScreenForResult(IScreenEnum screen, Bundle args) {
        // Null args become an empty Bundle, so the shown screen always receives a bundle.
        ScreenHolderDialog dialog = createDialogForResult(screen, args != null ? args : new Bundle());
        dialog.setResultReceiver(this);
        dialog.show();
    }

    /**
     * @param style how the dialog looks; this build draws every style alike
     */
    public void showScreenForResult(IScreenEnum screen, int style, Bundle args) {
        // The style is ignored; the call is the same as the two-argument one.
        showScreenForResult(screen, args);
    }

    protected ScreenHolderDialog createDialogForResult(IScreenEnum screen, Bundle args) {
        return ScreenHolderDialog.builder(mActivity).screen(screen).bundle(args).build();
    }

    /**
     * The target screen, if it is open, gets the message through onNewMessage.
     */
    public void sendMessage(Bundle message, IScreenEnum target) {
        // This screen's enum is passed as the sender, so the receiver can tell where the message
        // came from.
        mActivity.deliverMessage(message, target, mScreenEnum);
    }

    // ---- toolbar and menus ----

    public Toolbar getToolbar() {
        return mActivity.getToolbar();
    }

    private void setupToolbar() {
        Toolbar toolbar = getToolbar();
        // Menu first, then listeners, title and colour; each later step works on the toolbar as
        // this screen has set it up.
        inflateMenu(toolbar, "MENU_INFLATION_NORMAL");
        // Method references send toolbar events to the overridable handlers of this screen.
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        toolbar.setNavigationOnClickListener(this::onUpNavigationClicked);
        updateTitle();
        recolorToolbar();
    }

    /**
     * Makes the shown screen's menu again, so that items that updateMenuItems removed before can
     * come back.
     */
    public void invalidateMenu() {
        // Only while the screen is started or resumed and not inside a dialog; otherwise the call
        // does nothing.
        if (!isInsideDialog() && (mState == EScreenState.STARTED || mState == EScreenState.RESUMED)) {
            inflateMenu(getToolbar(), "MENU_INFLATION_UPDATE");
        }
    }

    private void inflateMenu(Toolbar toolbar, String reason) {
        // Cleared first, so items from another screen or an earlier pass do not remain. Without
        // @Menu the toolbar is left empty.
        toolbar.getMenu().clear();
        Menu menu = getClass().getAnnotation(Menu.class);
        if (menu != null) {
            toolbar.inflateMenu(menu.value());
            updateMenuItems(toolbar.getMenu(), reason);
        }
    }

    public void updateTitle() {
        if (!isInsideDialog()) {
            getToolbar().setTitle(getTitle());
        }
    }

    public void recolorToolbar() {
        // The presenter's colour string is decoded to an int colour for the toolbar background.
        getToolbar().setBackgroundColor(Coloring.get().decodeColor(mPresenter.getToolbarColor()));
    }

    public void showPopupMenu(int menuRes, View anchor, int gravity) {
        // Any earlier popup is closed first, so only one is open.
        dismissPopup();
        mPopup = new PopupMenu(mActivity, anchor, gravity);
        mPopup.inflate(menuRes);
        updateMenuItems(mPopup.getMenu(), "MENU_INFLATION_POPUP");
        mPopup.setOnMenuItemClickListener(this::onMenuItemClick);
        mPopup.show();
    }

    public void dismissPopup() {
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }

    // ---- views ----

    private void injectViews() {
        // Walks from the runtime class up to, but not including, AbstractScreen, so fields
        // declared in intermediate subclasses are injected too.
        for (Class<?> c = getClass(); c != AbstractScreen.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Inject inject = field.getAnnotation(Inject.class);
                if (inject == null) {
                    continue;
                }
                // value wins when it is non-zero; for example, value 0 with id set to a view id
                // uses that id.
                int id = inject.value() != 0 ? inject.value() : inject.id();
                View view = mView.findViewById(id);
                if (view == null) {
                    // Views outside the screen's layout are looked up in the activity as a
                    // fallback.
                    view = mActivity.findViewById(id);
                }
                if (view == null) {
                    // When the view is not found, the field keeps its current value instead of
                    // causing an error.
                    continue;
                }
                if (inject.col()) {
                    // Colouring and click wiring happen before the view is stored in the field.
                    color(view, inject);
                }
                if (field.getAnnotation(Clickable.class) != null) {
                    view.setOnClickListener(this);
                }
                try {
                    // setAccessible lets private fields be filled as well.
                    field.setAccessible(true);
                    field.set(this, view);
                } catch (IllegalAccessException e) {
                    // Wrapped as unchecked, so injection failures surface from onCreate.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void color(View view, Inject inject) {
        // ESetting.None means that colour is left unchanged.
        if (inject.back() != ESetting.None) {
            view.setBackgroundColor(colorOf(inject.back(), inject));
        }
        // The foreground colour sets text colour on a TextView and a colour filter on an
        // ImageView; other view types ignore it.
        if (inject.fore() != ESetting.None && view instanceof TextView) {
            ((TextView) view).setTextColor(colorOf(inject.fore(), inject));
        } else if (inject.fore() != ESetting.None && view instanceof ImageView) {
            ((ImageView) view).setColorFilter(colorOf(inject.fore(), inject));
        }
    }

    private static int colorOf(ESetting setting, Inject inject) {
        // The setting's string is decoded by Coloring to an ARGB int.
        int color = Coloring.get().decodeColor(Controllers.get().settings.getStr(setting));
        if (inject.inv()) {
            // Inverts the RGB and keeps alpha: 0xFF112233 becomes 0xFFEEDDCC.
            color ^= 0x00FFFFFF;
        }
        if (inject.fade()) {
            // Halves alpha and keeps RGB: color >>> 25 is alpha >> 1, so an alpha of 0xFF becomes
            // 0x7F.
            color = (color & 0x00FFFFFF) | ((color >>> 25) << 24);
        }
        return color;
    }
}
