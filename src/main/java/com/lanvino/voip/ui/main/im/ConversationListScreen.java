/*
 * Shows the user's conversations in up to three tabs (IM, SMS and chat rooms) and turns taps, menu
 * choices and picker results into calls on ConversationListPresenter or into moves to other
 * screens. onCreate builds the RecyclerView around the presenter's data provider. onStart
 * subscribes to the presenter and restores the current tab's scroll position, and onStop saves it
 * and unsubscribes. onResume starts throttled click streams and an SMS-tab visibility stream, and
 * onPause clears them. The presenter talks back through onPresenterEvent, and picker results
 * arrive in onNewMessage. mPopupConversationListIndex carries the long-pressed row from the
 * long-click listener to the popup menu filter, the menu handlers, the confirmation dialogs and
 * the contact-picker result.
 */
package com.lanvino.voip.ui.main.im;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.permission.PermissionRequestCode;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.common.uireusable.adapters.ConversationListAdapter;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.Participant.EParticipantType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.im.ConversationListDataProvider.FilterType;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.shared.helpers.TabletListSelectionHelper;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@Menu(R.menu.conversation_list_menu)
@Layout(R.layout.conversation_list_screen)
public class ConversationListScreen<Presenter extends ConversationListPresenter> extends AbstractScreen<Presenter>
{

    private static final String TAG = "ConversationListScreen";

    /**
     * Dialog ids passed to showDialog and matched in createDialog. They are case labels of one
     * switch there, so they must all differ from one another.
     */
    private static final int ARCHIVE_DIALOG = 851973;
    private static final int LEAVE_DIALOG = 851974;
    private static final int CONTACT_EDIT_OVERLAY = 851969;
    private static final int DELETE_DIALOG = 851970;
    /**
     * Used only in tablet mode, where goToNewChatRoom shows the chat-room setup screen as an
     * overlay instead of navigating to it.
     */
    private static final int CHAT_ROOM_OVERLAY = 13631493;

    /**
     * Keys for the base-class save/restore store, one per tab, so each tab keeps its own scroll
     * position between onStop and the next onStart.
     */
    private static final String IM_STATE = "IM_STATE";
    private static final String SMS_STATE = "SMS_STATE";
    private static final String CHAT_ROOMS_STATE = "CHAT_ROOMS_STATE";
    /**
     * Holds the Bundle returned by mSearchView.saveState in onSaveState, which onRestoreState
     * passes back to the search view.
     */
    private static final String SEARCH_STATE = "CONV_LIST_SEARCH_STATE";

    /**
     * Persists mPopupConversationListIndex across a state save, so a restored screen still knows
     * which row the open popup menu belongs to.
     */
    private static final String KEY_POPUP_INDEX = "POPUP_INDEX";

    /**
     * Holds the Bundle from mAdapter.saveState. onRestoreState restores it only when it is
     * present.
     */
    private static final String KEY_ADAPTER_STATE = "ADAPTER_STATE";

    /**
     * Carries the popup row index into the delete, archive and leave dialogs. onMenuItemClick
     * resets the field to -1 right after showDialog, so the dialog buttons must read the index
     * from their args.
     */
    private static final String KEY_ACTIVE_ITEM_AT = "KEY_ACTIVE_ITEM_AT";

    private static final String KEY_SELECTED_ITEM = "SELECTED_ITEM";

    private static final int BUDDIES_POPUP = 10;

    /**
     * When this boolean is true in the bundle given to onStart or onNewConfig, the buddy picker
     * opens with that bundle wrapped. The text stored under KEY_SHARE_TEXT_VALUE is later handed
     * to the conversation screen as KEY_TEXT_FOR_TEXT_EDIT.
     */
    public static final String KEY_SHARE_TEXT = "KEY_SHARE_TEXT";
    public static final String KEY_SHARE_TEXT_VALUE = "KEY_SHARE_TEXT_VALUE";

    /**
     * Keys used by onSaveState and onRestoreState for the platform saved-state bundle. Those
     * methods read and write only the IM and SMS keys.
     */
    private static final String KEY_LAYOUT_STATE_IM_TAB = "IM_LAYOUT_STATE";
    private static final String KEY_LAYOUT_STATE_SMS_TAB = "SMS_LAYOUT_STATE";
    private static final String KEY_LAYOUT_STATE_CHAT_ROOMS_TAB = "CHAT_ROOMS_LAYOUT_STATE";

    /**
     * Gate for the toolbar's "new" item. A press clears it, and it is set back by a 500 ms timer
     * or by onResume.
     */
    private boolean mNewConversationEnabled = true;
    /**
     * True while the chat-room FAB menu (join and create) is expanded. hideFabMenu, onBackPressed
     * and newImAction all read it.
     */
    private boolean mFabMenuVisible = false;


    @Inject(id = R.id.screen_toolbar_left)
    private     Toolbar mToolbar;
    @Inject(col = false, id = R.id.conversation_list_create_desc)
    private     TextView mCreateDesc;
    @Inject(col = false, id = R.id.conversation_list_join_desc)
    private     TextView mJoinDesc;
    @Inject(col = false, id = R.id.conversation_list_search_view)
    private CustomSearchView mSearchView;
    @Inject(id = R.id.conversation_list_screen_recycler_view)
    private RecyclerView mRecyclerList;
    @Inject(col = false, id = R.id.conversation_list_screen_list_info)
    private TextView mListInfo;
    @Inject(col = false, id = R.id.conversation_list_progress)
    private ProgressBar mSmsSyncProgress;
    @Clickable
    @Inject(R.id.conversation_list_fab_overlay)
    private ImageView mFabOverlay;

    @Inject(id = R.id.conversation_list_screen_tabs)
    private TabLayout mTabWidget;
    /**
     * Taps on the three FABs are handled by the throttled RxView streams set up in onResume.
     */
    @Clickable
    @Inject(back = ESetting.ColorBrandDefault, id = R.id.conversation_list_new_fab)
    private FloatingActionButton mNewConversationFab;
    @Clickable
    @Inject(back = ESetting.ColorBrandDefault, id = R.id.conversation_list_join_room)
    private FloatingActionButton mJoinRoomFab;
    @Clickable
    @Inject(back = ESetting.ColorBrandDefault, id = R.id.conversation_list_create_room)
    private FloatingActionButton mCreateRoomFab;

    /**
     * Created in onCreate. It reads its rows directly from the presenter's data provider, so
     * presenter events only need to trigger notifyDataChanged.
     */
    private ConversationListAdapter mAdapter;

    /**
     * Shared by the scroll listener, saveLayoutState and restoreLayoutState, and the state
     * save/restore methods. It is the only source of scroll position.
     */
    private ScrollLinearLayoutManager mLayoutManager;

    /**
     * Reads flags from the creation bundle in onCreate and is released in onDestroy.
     */
    private TabletListSelectionHelper mTabletListSelectionHelper = new TabletListSelectionHelper();

    /**
     * Cleared in onPause so it can be reused by the next onResume. It is disposed for good in
     * onDestroy; anything added after that is disposed at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Index of the long-pressed row. -1 means no row, and in that case updateMenuItems strips
     * every row-specific popup option.
     */
    private int mPopupConversationListIndex = -1;

    /**
     * Wires the adapter, layout manager, scroll tracking, tabs and search view. The presenter is
     * already available here, since every step asks it for data.
     */
    @MainThread
    @Override
    public void onCreate(@Nullable Bundle bundle)
    {
        super.onCreate(bundle);

        // A bundle carrying the fast-shortcut key opens the buddy picker immediately, with no
        // extras.
        if (bundle != null && bundle.containsKey("FAST_SHORTCUT_ACTION_MESSAGE"))
        {
            showBuddyPicker(null);
        }

        Log.d(TAG, "toolbar is null: " + (mToolbar == null));

        // The adapter draws from the presenter's data provider. A click forwards the row position
        // to the presenter, and a long click opens the row popup on phones.
        mAdapter = new ConversationListAdapter(mRecyclerList, R.layout.v2_im_session_item);
        mAdapter.setDataProvider(getPresenter().getDataProvider());
        mAdapter.setOnItemClickListener(new OnItemClickListener());
        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener());

        // On tablets one row can stay highlighted; onNewMessage drives it through selectById and
        // clearSelections.
        if (isInTabletMode())
        {
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single);
        }

        // Vertical, non-reversed list. Rows are read top-down, so position 0 is the first row.
        mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerList.setAdapter(mAdapter);
        mRecyclerList.setLayoutManager(mLayoutManager);
        mRecyclerList.setHasFixedSize(true);

        mRecyclerList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Reports the last fully or partly visible position on every scroll step.
                // LinearLayoutManager gives RecyclerView.NO_POSITION (-1) when no row is shown.
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                getPresenter().updateLastVisibleItem(lastVisibleItemPosition);
            }
        });

        // The bundle may be null here on a fresh creation.
        mTabletListSelectionHelper.checkForFlags(bundle);
        updateNewConversationFab();
        setupTabs();

        // Also called from onResume. Here it starts the first load after the tabs have been built
        // and the current tab selected.
        getPresenter().updateConversations();

        // The presenter keeps the query across screen re-creation, so a non-empty string reopens
        // the search view with the same text.
        String activeSearchString = getPresenter().getActiveSearchString();
        if (!activeSearchString.isEmpty())
        {
            mSearchView.setSearchString(activeSearchString);
            mSearchView.open(true);
        }

        // Every change of query goes to searchForRooms, and clearing sends an empty string.
        // Opening and closing the view do nothing by themselves.
        mSearchView.setEventHandler(new CustomSearchView.EventHandler()
        {
            @Override
            public void searchFor(@NonNull String text)
            {
                getPresenter().searchForRooms(text);
            }

            @Override
            public void onClear()
            {
                getPresenter().searchForRooms("");
            }

            @Override
            public void onOpened(){}

            @Override
            public void onClosed(){}
        });
        mSearchView.setDelayedSearchInterval(0); //search runs on every change, without delay
    }

    /**
     * Handles a new configuration delivered to an existing screen. It repeats the shortcut and
     * share-text checks that onCreate and onStart do for a fresh one.
     */
    @MainThread
    @Override
    public void onNewConfig(@Nullable Bundle bundle)
    {
        super.onNewConfig(bundle);

        if (bundle != null && bundle.containsKey("FAST_SHORTCUT_ACTION_MESSAGE"))
        {
            showBuddyPicker(null);
        }

        // The whole incoming bundle is nested under KEY_OPAQUE_PAYLOAD_BUNDLE. onNewMessage looks
        // for it under that key in the buddy picker's result to pick up the shared text.
        if (bundle != null && bundle.getBoolean(KEY_SHARE_TEXT, false))
        {
            Bundle extraBundle = new Bundle();
            extraBundle.putBundle("KEY_OPAQUE_PAYLOAD_BUNDLE", bundle);
            showBuddyPicker(extraBundle);
        }
    }

    /**
     * Subscribes to presenter events. The matching unsubscribe is in onStop, so events are only
     * delivered between start and stop.
     */
    @MainThread
    @Override
    public void onStart(@Nullable Bundle bundle)
    {
        Log.d(TAG, "onStart");
        super.onStart(bundle);

        getPresenter().subscribe(this);
        // Reads the state saved by saveLayoutState in the previous onStop for whichever tab is
        // current now.
        restoreLayoutState();

        // Same share-text handling as onNewConfig, for a bundle that arrives with the start.
        if (bundle != null && bundle.getBoolean(KEY_SHARE_TEXT, false))
        {
            Bundle extraBundle = new Bundle();
            extraBundle.putBundle("KEY_OPAQUE_PAYLOAD_BUNDLE", bundle);

            showBuddyPicker(extraBundle);
        }
    }

    /**
     * Saves the scroll state under the current tab's key before the presenter subscription ends.
     */
    @MainThread
    @Override
    public void onStop(boolean isFinishing)
    {
        super.onStop(isFinishing);

        saveLayoutState();

        // The search view is closed and its handler detached only when the screen is finishing. On
        // a plain stop the query survives to the next start.
        if (isFinishing)
        {
            mSearchView.close();
            mSearchView.setEventHandler(null);
        }

        getPresenter().unsubscribe();
    }

    /**
     * Starts every stream that lives between resume and pause, then refreshes the list and the
     * toolbar.
     */
    @SuppressLint("RxSubscribeOnError")
    @MainThread
    @Override
    public void onResume()
    {
        super.onResume();

        // The 500 ms re-enable timer from onMenuItemClick is cleared by onPause, so the flag is
        // reset here.
        mNewConversationEnabled = true;
        // throttleFirst passes the first tap and drops the others for 500 ms. For example, taps at
        // 0, 200 and 600 ms run the action at 0 and at 600 only.
        disposables.add(RxView.clicks(mNewConversationFab).throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(aVoid ->
        {
            newImAction();
        }));

        disposables.add(RxView.clicks(mCreateRoomFab).throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(aVoid ->
        {
            goToNewChatRoom();
            hideFabMenu();
        }));

        disposables.add(RxView.clicks(mJoinRoomFab).throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(aVoid ->
        {
            mCoordinator.flow().goTo(EScreenList.JOIN_CHAT_ROOM_SCREEN);
            hideFabMenu();
        }));

        // distinctUntilChanged rebuilds the tabs only when the SMS tab's visibility actually
        // flips, plus the first emission. observeOn moves the work to the main thread, because
        // setupTabs touches views. Errors are routed to CrashInDebug.
        disposables.add(getPresenter().getIsSmsTabVisibleObservable().distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe((Boolean isVisible) ->
        {
            setupTabs();
        }, (Throwable error) -> CrashInDebug.with(TAG, error)));

        getPresenter().updateConversations();
        updateToolbarAndFilter();
        // The Wi-Fi warning is checked only when registration is restricted to Wi-Fi and no Wi-Fi
        // connection is present.
        if (getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity())
        {
            checkWiFiWarning();
        }
    }

    /**
     * Tablets get the chat-room setup screen as an untitled overlay dialog. Phones navigate to it
     * as a full screen.
     */
    private void goToNewChatRoom()
    {
        if (isInTabletMode())
        {
            showDialog(CHAT_ROOM_OVERLAY);
        }
        else
        {
            mCoordinator.flow().goTo(EScreenList.CHAT_ROOM_CONF_SCREEN);
        }
    }

    @MainThread
    @Override
    public void onDestroy(boolean isFinishing)
    {
        super.onDestroy(isFinishing);

        // Disposal is final here, unlike the clear in onPause.
        disposables.dispose();

        mTabletListSelectionHelper.destroy();
    }

    @MainThread
    @Override
    public void onPause(boolean isFinishing)
    {
        super.onPause(isFinishing);

        // clear disposes the current subscriptions but leaves the container usable for the next
        // onResume.
        disposables.clear();
    }

    /**
     * The FAB clicks do not come through here; only the overlay is handled, by collapsing the FAB
     * menu.
     */
    @Override
    public void onClick(@NonNull View view)
    {
        super.onClick(view);

        if (view.getId() == R.id.conversation_list_fab_overlay)
        {
            hideFabMenu();
        }
    }

    /**
     * Stores the layout manager's Parcelable under the key of the tab that is current at stop
     * time. A filter type outside the three cases stores nothing.
     */
    protected void saveLayoutState()
    {
        //save layout states for later use
        final Parcelable state = mLayoutManager.onSaveInstanceState();
        switch (getPresenter().getCurrentFilterType())
        {
            case IM:
                save( IM_STATE , state );
                break;
            case SMS:
                save( SMS_STATE, state );
                break;
            case CHAT_ROOM:
                save( CHAT_ROOMS_STATE, state );
                break;
        }
    }

    /**
     * Restores the current tab's saved scroll position. If nothing was saved, or the type has no
     * key, the position is left unchanged.
     */
    protected void restoreLayoutState()
    {
        final Parcelable state;

        switch ( getPresenter().getCurrentFilterType() )
        {
            case IM:
                state = (Parcelable) restore( IM_STATE );
                break;
            case SMS:
                state = (Parcelable) restore( SMS_STATE );
                break;
            case CHAT_ROOM:
                state = (Parcelable) restore( CHAT_ROOMS_STATE );
                break;
            default:
                state = null;
                break;
        }

        // A null state happens on the first start of a tab that has never been stopped.
        if ( state != null )
        {
            mLayoutManager.onRestoreInstanceState( state );
        }
    }

    /**
     * The double cast through the raw Class type is needed because Java has no class literal for
     * the generic Presenter parameter.
     */
    @NonNull
    @Override
    public Class<Presenter> getPresenterClass()
    {
        //noinspection unchecked
        return (Class<Presenter>) (Class) ConversationListPresenter.class;
    }

    /**
     * On tablets the title is a fixed string. On phones the presenter supplies it.
     */
    @Override
    public String getTitle()
    {
        if (isInTabletMode())
        {
            return getString(R.string.tMessaging);
        }
        else
        {
            return getPresenter().getTitle();
        }
    }

    /**
     * Builds the dialogs for this screen's ids and passes every other id (for example
     * DIALOG_WIFI_WARNING) to the base class.
     */
    @Nullable
    @Override
    protected Dialog createDialog(int dialogId, @Nullable Bundle args)
    {
        switch (dialogId)
        {
            // Hosts the chat-room setup screen in a dialog without a title. Used only from
            // goToNewChatRoom on tablets.
            case CHAT_ROOM_OVERLAY:
                return ScreenHolderDialog.builder(getActivity()).screen(EScreenList.CHAT_ROOM_CONF_SCREEN)
                        .style(4).showTitle(false).build();
            // The args bundle comes from the GO_TO_CONTACT_EDIT_SCREEN event data through
            // goToAddSipBuddy.
            case CONTACT_EDIT_OVERLAY:
                return ScreenHolderDialog.builder(getActivity()).screen(EScreenList.CONTACT_EDIT)
                        .style(4).bundle(args).build();

            // args always holds KEY_ACTIVE_ITEM_AT when this dialog is shown from onMenuItemClick.
            // Because the dialog is not cancelable, only Yes (delete that row) or No can close it.
            case DELETE_DIALOG:
            {
                return new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.tAreYouSureDialog)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tYes, (dialog, which) ->
                        {
                            getPresenter().deleteSession(args.getInt(KEY_ACTIVE_ITEM_AT));
                        })
                        .setNegativeButton(R.string.tNo, (dialog, which) ->
                        {
                            dismissDialog(DELETE_DIALOG);
                        }).create();
            }

            case LEAVE_DIALOG:
            {
                return new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.tAreYouSureLeaveChatRoomDialog)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tYes, (dialog, which) ->
                        {
                            getPresenter().leaveSession(args.getInt(KEY_ACTIVE_ITEM_AT));
                        })
                        .setNegativeButton(R.string.tNo, (dialog, which) ->
                        {
                            dismissDialog(LEAVE_DIALOG);
                        }).create();
            }

            // Confirming calls leaveSession with the stored row index, just as LEAVE_DIALOG does;
            // only the message differs. The archive option is offered only to a room's owner.
            case ARCHIVE_DIALOG:
            {
                return new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.tAreYouSureArchiveChatRoomDialog)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tYes, (dialog, which) ->
                        {
                            getPresenter().leaveSession(args.getInt(KEY_ACTIVE_ITEM_AT));
                        })
                        .setNegativeButton(R.string.tNo, (dialog, which) ->
                        {
                            dismissDialog(ARCHIVE_DIALOG);
                        }).create();
            }

            default:
                return super.createDialog(dialogId, args);
        }
    }

    /**
     * The SMS and buddy pickers are full dialogs on phones. On tablets they are popups anchored
     * below the toolbar's "new" item.
     */
    @Override
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum screen, @NonNull Bundle args)
    {
        if (screen == EScreenList.SMS_PICKER)
        {
            if (!isInTabletMode())
            {
                return ScreenHolderDialog.builder(getActivity()).screen(screen).style(4).bundle(args).build();
            }
            else
            {
                // The toolbar color decides both the arrow and the background, so the popup looks
                // attached to the toolbar.
                int bgColor = Coloring.get().decodeColor(getPresenter().getToolbarColor());
                return ScreenHolderDialog.builder(getActivity()).screen(screen)
                        .anchorView(getToolbar().findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(bgColor)
                        .backgroundColor(bgColor)
                        .bundle(args).build();
            }
        }
        else if (screen == EScreenList.BUDDY_PICKER)
        {
            if (!isInTabletMode())
            {
                return ScreenHolderDialog.builder(getActivity()).screen(screen).style(4).bundle(args).build();
            }
            else
            {
                int bgColor = Coloring.get().decodeColor(getPresenter().getToolbarColor());
                return ScreenHolderDialog.builder(getActivity())
                        .screen(EScreenList.BUDDY_PICKER)
                        .anchorView(getToolbar().findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(bgColor)
                        .backgroundColor(bgColor)
                        .bundle(args).build();
            }
        }
        return super.createDialogForResult(screen, args);
    }

    /**
     * Dispatches each presenter event by its type. Data attached to the event is cast per case: a
     * Bundle for navigation, and a String or resource id for toasts.
     */
    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent uiEvent)
    {

        // The cast assumes that every event this screen receives carries a
        // ConversationListPresenter.Events type.
        final ConversationListPresenter.Events event = (ConversationListPresenter.Events) uiEvent.getType();
        Log.d(TAG, "onPresenterEvent: " + event.toString());
        switch (event)
        {
            // A tab change closes the search view and refreshes the FAB and the menu, because each
            // of these depends on the filter type.
            case FILTER_TYPE_CHANGED:
            {
                mSearchView.close();
                updateNewConversationFab();
                invalidateMenu();
            }
            break;

            // Jumps to the top row on a new message, but only when the list has rows to scroll to.
            case MESSAGE_RECEIVED:
            {
                if (mAdapter.getItemCount() > 0)
                {
                    mLayoutManager.scrollToPosition(0);
                }
            }
            break;

            // The event is ignored when it carries no data.
            case GO_TO_ADD_XMPP_BUDDY_SCREEN:
            {
                if (uiEvent.getData() != null)
                {
                    mCoordinator.flow((Bundle) uiEvent.getData()).goTo(EScreenList.XMPP_BUDDY_ADD);
                }
            }
            break;

            // The event data becomes the navigation bundle for the conversation screen.
            case GO_TO_SESSION_DETAILS:
            {
                mCoordinator.flow((Bundle) uiEvent.getData()).goTo(EScreenList.CONVERSATION);
            }
            break;

            case GO_TO_CONTACT_EDIT_SCREEN:
            {
                if (uiEvent.getData() != null)
                {
                    Bundle data = (Bundle) uiEvent.getData();
                    goToAddSipBuddy(data);
                }
            }
            break;

            case OPEN_PRESENCE_CHANGE_SCR:
            {
                mCoordinator.flow().goTo(EScreenList.PRESENCE_CHANGE);
            }
            break;

            case PRESENCE_UPDATE:
            {
                updateToolbarAndFilter();
            }
            break;

            // Refreshes the list after the presenter's data changed and shows "no results" only
            // while a search query is active.
            case SESSIONS_UPDATED:
            {

                // An empty list with no query keeps the info text hidden. For example, zero rows
                // with the query "bob" shows it, while zero rows with an empty search box does
                // not.
                boolean noResults = mAdapter.getItemCount() == 0 && !mSearchView.isEmpty();

                mListInfo.setText(R.string.tNoResults);
                mListInfo.setVisibility(noResults ? View.VISIBLE : View.GONE);

                mAdapter.notifyDataChanged();
                // Any open row popup is closed after the refresh, because row positions may have
                // changed.
                dismissPopup();
            }
            break;

            case SHOW_CONTACT_SELECTOR:
            {
                showSMSPicker();
            }
            break;

            // A String is shown as is, and an Integer is treated as a string resource id. Any
            // other type shows nothing.
            case SHOW_TOAST:
            {
                if (uiEvent.getData() instanceof String)
                {
                    toastLong((String) uiEvent.getData());
                }
                else if (uiEvent.getData() instanceof Integer)
                {
                    toastLong(getString((Integer) uiEvent.getData()));
                }
            }
            break;

            case SHOW_XMPP_BUDDY_DISPLAY:
            {
                mCoordinator.flow((Bundle) uiEvent.getData()).goTo(EScreenList.BUDDY_DISPLAY);
            }
            break;

            case SHOW_CONTACT_DISPLAY:
            {
                mCoordinator.flow((Bundle) uiEvent.getData()).goTo(EScreenList.CONTACT_DISPLAY);
            }
            break;

            // Shows the error text, then, if the presenter configures a display time, keeps
            // re-showing the same toast.
            case SHOW_ERROR:
            {
                final Toast errorToast = Toast.makeText(getActivity(), (String) uiEvent.getData(), Toast.LENGTH_SHORT);

                errorToast.show();

                // The CountDownTimer ticks every 1000 ms until displayTime runs out, then fires
                // onFinish. For example, with 3000 ms the toast is re-shown about once a second
                // and once more at the end. A value of 0 or less shows it only once.
                int displayTime = getPresenter().getMessageDelFailedErrorTime();
                if (displayTime > 0)
                {
                    //keep re-showing the error toast for the configured time
                    CountDownTimer timer = new CountDownTimer(displayTime, 1000)
                    {
                        public void onTick(long millisUntilFinished)
                        {
                            errorToast.show();
                        }

                        public void onFinish()
                        {
                            errorToast.show();
                        }
                    };
                    timer.start();
                }
            }
            break;
        }
    }

    /**
     * The FAB and the toolbar "new" item are complementary. The FAB shows on phones, or on tablets
     * in the chat-room tab. updateMenuItems removes the toolbar item in exactly those cases.
     */
    private void updateNewConversationFab()
    {
        boolean tabChat = getPresenter().getCurrentFilterType() == FilterType.CHAT_ROOM;
        mNewConversationFab.setVisibility(!isInTabletMode() || tabChat ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts a new conversation in the way the current tab requires. It is reached from both the
     * FAB stream and the toolbar "new" item.
     */
    protected void newImAction()
    {
        switch (getPresenter().getCurrentFilterType())
        {
            case SMS:
                // When restricted to Wi-Fi without a Wi-Fi connection, the base class's Wi-Fi
                // warning dialog is shown instead of any picker.
                if (getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity())
                {
                    showDialog(DIALOG_WIFI_WARNING);
                    return;
                }
                // Zero SMS accounts shows a toast, one goes straight to the picker (subject to
                // permission), and several first open the account selector.
                int accountsCount = getPresenter().getNoOfSMSAccounts();
                if (accountsCount == 0)
                {
                    Toast.makeText(getActivity(), R.string.tNoActiveSmsAccount, Toast.LENGTH_LONG).show();
                }
                else if (accountsCount == 1)
                {
                    // With one SMS account the picker opens directly, but only after READ_CONTACTS
                    // is held; its request code reopens it in onRequestPermissionsResult.
                    if (!checkPermission("android.permission.READ_CONTACTS"))
                    {
                        requestPermission("android.permission.READ_CONTACTS", PermissionRequestCode.CP_PERMISSION_VIEW_CONTACT, getActivity().getString(R.string.tPermissionContacts));
                    }
                    else
                    {
                        showSMSPicker();
                    }
                }
                else
                {
                    // The account selector's result comes back through onNewMessage as
                    // ACCOUNT_SELECT and is passed to finishAccountSelection.
                    Bundle extras = getPresenter().getSelectSMSAccountData();
                    showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, extras);
                }
                break;
            case IM:
                showBuddyPicker(null);
                break;
            // In the chat-room tab the FAB expands into the join and create actions instead of
            // opening a picker.
            case CHAT_ROOM:
                if (mFabMenuVisible)
                {
                    mFabMenuVisible = false;
                }
                else
                {
                    mFabMenuVisible = true;
                    showFabMenu();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fades in the overlay, lifts the join FAB by one list-item height, and shows the join and
     * create labels once the move ends.
     */
    private void showFabMenu()
    {
        mFabMenuVisible = true;
        // ViewPropertyAnimator keeps the last listener set on it. Setting one here on every run
        // stops the overlay-hiding listener from hideFabMenu from firing when this fade-in ends.
        mFabOverlay.animate().alpha(1).setListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart(Animator animator)
            {
                mFabOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {

            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
        // At the start the new-conversation FAB is hidden and both action FABs are shown. Only the
        // join FAB moves; the create FAB appears in place.
        mJoinRoomFab.animate().translationY(-getResources().getDimension(R.dimen.list_item_size)).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                mNewConversationFab.setVisibility(View.GONE);
                mJoinRoomFab.setVisibility(View.VISIBLE);
                mCreateRoomFab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                mJoinDesc.setVisibility(View.VISIBLE);
                mCreateDesc.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
    }

    /**
     * Reverses showFabMenu. The flag is cleared first, so repeated calls from a tab change, the
     * back key or an overlay click do nothing.
     */
    private void hideFabMenu()
    {
        if (mFabMenuVisible)
        {
            mFabMenuVisible = false;
            // The join FAB returns to its resting position. When it arrives, both action FABs and
            // the overlay are hidden, and updateNewConversationFab decides again whether the new
            // FAB shows.
            mJoinRoomFab.animate().translationY(0).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator)
                {
                    mFabOverlay.setVisibility(View.VISIBLE);
                    mJoinDesc.setVisibility(View.GONE);
                    mCreateDesc.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                    mFabOverlay.setVisibility(View.GONE);
                    mJoinRoomFab.setVisibility(View.GONE);
                    mCreateRoomFab.setVisibility(View.GONE);
                    updateNewConversationFab();
                }

                @Override
                public void onAnimationCancel(Animator animator)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {

                }
            });

            // Fades the overlay out and hides it at the end. This listener also replaces the
            // fade-in listener from showFabMenu.
            mFabOverlay.animate().alpha(0).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationEnd(Animator animator)
                {
                    mFabOverlay.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {

                }

                @Override
                public void onAnimationStart(Animator animator)
                {

                }
            });
        }
    }

    /**
     * Receives results from screens opened by this one and routes them by sender.
     */
    @MainThread
    @Override
    public void onNewMessage(@NonNull Bundle msg, @NonNull IScreenEnum sender)
    {
        super.onNewMessage(msg, sender);

        if (sender.equals(EScreenList.BUDDY_PICKER))
        {
            // The presenter validates the chosen ids first. A valid but null or empty list then
            // returns silently, without navigating.
            ArrayList<String> list = msg.getStringArrayList("chosen");

            if (getPresenter().isBuddyListValid(list)) //if list is valid
            {
                Bundle args = new Bundle();
                args.putStringArrayList("BUDDY_IDS", list);
                if (list == null || list.isEmpty())
                {
                    return;
                }

                // The type of the first chosen participant decides the conversation type for the
                // whole selection.
                Participant participant = new Participant(list.get(0));
                EParticipantType type = participant.getType();
                if(type == null)
                {
                    return;
                }

                // One participant gives a SIP or XMPP one-to-one type, and several XMPP
                // participants give a group chat. convType stays -1 for any other participant
                // type.
                int convType = -1;
                if(list.size() == 1)
                {
                    if(type == EParticipantType.SIP)
                    {
                        convType = ImConversationData.TYPE_SIP;
                    }
                    else if(type == EParticipantType.XMPP)
                    {
                        convType = ImConversationData.TYPE_XMPP;
                    }
                }
                else
                {
                    if(type == EParticipantType.SIP)
                    {
                        convType = 12;
                        Log.e(TAG,"SIP Group chat not supported");
                    }
                    else if(type == EParticipantType.XMPP)
                    {
                        convType = ImConversationData.TYPE_GROUP_CHAT;
                    }


                }

                // The int is boxed into an Integer and stored as a Serializable.
                args.putSerializable("CONVERSATION_TYPE", convType);

                // Present when the picker was opened for shared text. A non-empty text pre-fills
                // the message editor of the new conversation.
                Bundle overlayPayloadBundle = msg.getBundle("KEY_OPAQUE_PAYLOAD_BUNDLE");
                if (overlayPayloadBundle != null)
                {
                    String text = overlayPayloadBundle.getString(KEY_SHARE_TEXT_VALUE);
                    if (!TextUtils.isEmpty(text))
                    {
                        args.putString("KEY_TEXT_FOR_TEXT_EDIT", text);
                    }
                }

                mCoordinator.flow(args).goTo(EScreenList.CONVERSATION);
            }
            else
            {
                Toast.makeText(getActivity(), R.string.tUnableToCreateSessionForBuddies, Toast.LENGTH_SHORT).show();
            }
        }
        else if (sender.equals(EScreenList.SMS_PICKER))
        {
            // The SMS conversation type follows the SMS account's type: SmsApi accounts get
            // TYPE_SMS_API, and all others get TYPE_SMS.
            int smsAccountsCount = getPresenter().getNoOfSMSAccounts();
            if (smsAccountsCount > 0)
            {
                Bundle args = new Bundle();
                if (getPresenter().getSMSAccount().getType() == EAccountType.SmsApi)
                {
                    args.putInt("CONVERSATION_TYPE", ImConversationData.TYPE_SMS_API);
                }
                else
                {
                    args.putInt("CONVERSATION_TYPE", ImConversationData.TYPE_SMS);
                }

                args.putString("KEY_ACCOUNT", getPresenter().getSMSAccount().getStr(EAccountSetting.Nickname));
                // Contact ids and raw numbers are copied unchanged from the picker's result keys
                // into the conversation bundle.
                args.putStringArrayList("SMS_CONTACT_IDS", msg.getStringArrayList("contacts_ids"));
                args.putParcelableArrayList("RAW_SMS_NUMBERS", msg.getParcelableArrayList("selected_numbers"));

                mCoordinator.flow(args).goTo(EScreenList.CONVERSATION);
            }
            else
            {
                toastLong(getString(R.string.tNoActiveSmsAccount));
            }
        }
        else if (sender == EScreenList.ACCOUNT_SELECT)
        {
            // A missing ACCOUNT_ID arrives as -1. The presenter decides how to finish with it.
            int accId = msg.getInt("ACCOUNT_ID", -1);
            getPresenter().finishAccountSelection(accId);
        }
        else if (sender == EScreenList.CONVERSATION)
        {
            // When a conversation reports a session type different from the current tab, the
            // matching tab is selected. mTabListener then updates the presenter's filter.
            if (msg.containsKey("SESSION_TYPE"))
            {
                FilterType sessionType = (FilterType) msg.getSerializable("SESSION_TYPE");
                if (sessionType != null && getPresenter().getCurrentFilterType() != sessionType)
                {
                    TabLayout.Tab tab = getTabByFilterType(sessionType);
                    if (tab != null)
                    {
                        tab.select();
                    }
                }
            }
            // On tablets, the conversation screen asks this list to highlight its row or to clear
            // the highlight.
            if (msg.containsKey("ACTION"))
            {
                if (msg.getString("ACTION").equals("SELECT_ACTIVE_CONVERSATION"))
                {
                    long conversationId = msg.getLong("CONVERSATION_ID");
                    Log.d(TAG, "selectById: " + conversationId);
                    mAdapter.selectById(String.valueOf(conversationId));
                }
                else if (msg.getString("ACTION").equals("DESELECT_ALL_CONVERSATIONS"))
                {
                    mAdapter.clearSelections();
                    Log.d(TAG, "clear all conversations");
                }
            }
        }
        else if(sender.equals(EScreenList.CONTACT_PICKER))
        {
            // Only the first selected contact is used, together with the stored popup row. The
            // index is then reset to -1.
            ArrayList<String> selectedIDs = msg.getStringArrayList("contacts_ids");
            if(selectedIDs != null && !selectedIDs.isEmpty())
            {
                getPresenter().handleAddToExisting(selectedIDs.get(0), mPopupConversationListIndex);
                mPopupConversationListIndex = -1;
            }
        }
    }

    /**
     * Trims the toolbar menu and the row popup menu according to tablet mode, the current tab and
     * the long-pressed row.
     */
    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, final String inflationReason)
    {
        super.updateMenuItems(menu, inflationReason);

        // Toolbar pass: the "new" item stays only on tablets outside the chat-room tab. Search
        // stays only for chat-room sessions.
        if (TextUtils.isEmpty(inflationReason) || "MENU_INFLATION_NORMAL".equals(inflationReason) || "MENU_INFLATION_UPDATE".equals(inflationReason))
        {
            if (!isInTabletMode() || getPresenter().getCurrentFilterType() == FilterType.CHAT_ROOM)
            {
                menu.removeItem(R.id.conversation_list_new);
            }

            if (!getPresenter().isSessionTypeChatRoom())
            {
                menu.removeItem(R.id.conversation_list_search);
            }
        }

        // Popup pass: "view" is always removed. Each row option is kept only when a row is set and
        // the presenter allows the option for it.
        if ("MENU_INFLATION_POPUP".equals(inflationReason))
        {
            menu.removeItem(R.id.chat_option_view);

            if (mPopupConversationListIndex == -1 || !getPresenter().isSessionTypeIM())
            {
                menu.removeItem(R.id.chat_option_delete_im);
            }

            if (mPopupConversationListIndex == -1 || !getPresenter().isSessionTypeSMS())
            {
                menu.removeItem(R.id.chat_option_delete_sms);
            }

            if (mPopupConversationListIndex == -1 || !getPresenter().isSessionTypeChatRoom())
            {
                menu.removeItem(R.id.chat_option_delete_chat_room);
            }

            // Archive is kept only for the owner of a chat room that has not been left.
            if (mPopupConversationListIndex == -1 || !getPresenter().isSessionTypeChatRoom() || !getPresenter().isUserChatRoomOwner(mPopupConversationListIndex) ||
                    getPresenter().isChatRoomLeft(mPopupConversationListIndex))
            {
                menu.removeItem(R.id.chat_option_archive_chat_room);
            }

            // Leave is kept only for a non-owner of a room not yet left. For example, owner and
            // not left keeps archive; non-owner and not left keeps leave; a room already left
            // keeps neither.
            if (mPopupConversationListIndex == -1 || !getPresenter().isSessionTypeChatRoom() ||
                    getPresenter().isUserChatRoomOwner(mPopupConversationListIndex) || getPresenter().isChatRoomLeft(mPopupConversationListIndex))
            {
                menu.removeItem(R.id.chat_option_leave_chat_room);
            }

            // The three add options each depend on the presenter's check for the stored row.
            if (mPopupConversationListIndex == -1 || !getPresenter().canSaveBuddy(mPopupConversationListIndex))
            {
                menu.removeItem(R.id.chat_option_add_buddy);
            }

            if (mPopupConversationListIndex == -1 || !getPresenter().canSaveContact(mPopupConversationListIndex))
            {
                menu.removeItem(R.id.chat_option_add_contact);
            }

            if (mPopupConversationListIndex == -1 || !getPresenter().canAddToExisting(mPopupConversationListIndex))
            {
                menu.removeItem(R.id.chat_option_add_to_existing);
            }
        }
    }

    /**
     * Handles toolbar and popup items. The destructive items are confirmed through dialogs that
     * receive the row index in their args.
     */
    @SuppressLint("RxSubscribeOnError")
    @MainThread
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.chat_option_delete_sms
                || item.getItemId() == R.id.chat_option_delete_im
                || item.getItemId() == R.id.chat_option_delete_chat_room)
        {
            // The index is copied into args before the field is reset to -1, so the dialog keeps
            // the right row.
            Bundle args = new Bundle(1);
            args.putInt(KEY_ACTIVE_ITEM_AT, mPopupConversationListIndex);
            showDialog(DELETE_DIALOG, args);
            mPopupConversationListIndex = -1;
            return true;
        }
        else if (item.getItemId() == R.id.chat_option_archive_chat_room)
        {
            Bundle args = new Bundle(1);
            args.putInt(KEY_ACTIVE_ITEM_AT, mPopupConversationListIndex);
            showDialog(ARCHIVE_DIALOG, args);
            mPopupConversationListIndex = -1;
            return true;
        }
        else if (item.getItemId() == R.id.chat_option_leave_chat_room)
        {
            Bundle args = new Bundle(1);
            args.putInt(KEY_ACTIVE_ITEM_AT, mPopupConversationListIndex);
            showDialog(LEAVE_DIALOG, args);
            mPopupConversationListIndex = -1;
            return true;
        }
        else if (item.getItemId() == R.id.chat_option_view)
        {
            // Shows the contact behind the stored row, then forgets the row.
            getPresenter().viewContactForSession(mPopupConversationListIndex);
            mPopupConversationListIndex = -1;
            return true;
        }
        else if (item.getItemId() == R.id.conversation_list_new)
        {
            // While the gate is closed, the press does nothing here and falls through to the base
            // handler.
            if (mNewConversationEnabled)
            {
                mNewConversationEnabled = false;
                // Each press schedules a 500 ms timer on the main thread that re-enables the menu
                // action (onResume re-enables it too, since onPause clears the timer); while
                // disabled, further presses fall through to the base handler without starting
                // another conversation.
                disposables.add(Observable.timer(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(aLong ->
                {
                    mNewConversationEnabled = true;
                }));
                newImAction();
            }
        }
        else if (item.getItemId() == R.id.conversation_list_search)
        {
            // Opens search with the same call onCreate uses to restore an active query.
            mSearchView.open(true);
            return true;
        }
        else if(item.getItemId() == R.id.chat_option_add_buddy)
        {
            // The save-buddy and save-contact actions leave the popup index set.
            getPresenter().handleSaveBuddy(mPopupConversationListIndex);
        }
        else if (item.getItemId() == R.id.chat_option_add_contact)
        {
            getPresenter().handleSaveContact(mPopupConversationListIndex);
        }
        else if (item.getItemId() == R.id.chat_option_add_to_existing)
        {
            // Adding to an existing contact needs WRITE_CONTACTS; if missing, it is requested and
            // the picker opens on grant.
            if (checkOrRequestContactsPermission(PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT))
            {
                showContactPicker();
            }
        }
        // Reached by the items above that do not return early, and by any item this screen does
        // not handle.
        return super.onMenuItemClick(item);
    }

    /**
     * Tablets show the contact editor as an overlay dialog. Phones navigate to it.
     */
    private void goToAddSipBuddy(Bundle data)
    {
        if (isInTabletMode())
        {
            showDialog(CONTACT_EDIT_OVERLAY, data);
        }
        else
        {

            mCoordinator.flow(data).goTo(EScreenList.CONTACT_EDIT);
        }
    }

    /**
     * Returns true only if WRITE_CONTACTS is already held. Otherwise it requests the permission
     * and returns false; the caller then continues in onRequestPermissionsResult with the same
     * request code.
     */
    private boolean checkOrRequestContactsPermission(int requestCode)
    {
        if (!checkPermission("android.permission.WRITE_CONTACTS"))
        {
            requestPermission("android.permission.WRITE_CONTACTS", requestCode, getString(R.string.tPermissionContacts));
            return false;
        }
        return true;
    }

    /**
     * Limits the contact picker to one choice. The result arrives as CONTACT_PICKER in
     * onNewMessage.
     */
    private void showContactPicker()
    {
        Bundle args = new Bundle(1);
        args.putInt("max_number_of_choices", 1);
        showScreenForResult(EScreenList.CONTACT_PICKER, 4, args);
    }

    /**
     * Re-applies the tab bar visibility, the presence icon, the title and the toolbar colors. Runs
     * on resume and on presence updates.
     */
    private void updateToolbarAndFilter()
    {
        Log.d(TAG, "updateToolbarAndFilter");
        mTabWidget.setVisibility(getPresenter().isFilterBarVisible() ? View.VISIBLE : View.GONE);

        // A resource id of 0 means there is no presence icon. Tablets never show it.
        int reid = getPresenter().getPresenceIcon();
        if (reid != 0 && !isInTabletMode())
        {
            showPresenceIcon(reid);
        }
        else
        {
            hidePresenceIcon();
        }

        updateTitle();

        recolorToolbar();
    }

    /**
     * Returns the single listener instance, so setupTabs can remove exactly the one it added.
     */
    TabLayout.OnTabSelectedListener getTabListener()
    {
        return mTabListener;
    }

    /**
     * Rebuilds the tabs from the presenter's visibility flags and selects the one matching the
     * current filter.
     */
    protected void setupTabs()
    {
        // The listener is detached during the rebuild, so adding and selecting tabs does not call
        // setCurrentFilterType or hide the FAB menu. It is attached again at the end.
        getTabWidget().removeAllTabs();
        getTabWidget().removeOnTabSelectedListener(getTabListener());

        // Tabs are always added in the order IM, SMS, rooms. Each is tagged with its FilterType,
        // which mTabListener and getTabByFilterType read back.
        if (getPresenter().isImTabVisible())
        {
            TabLayout.Tab tab = getTabWidget().newTab().setText(getString(R.string.tIM)).setTag(FilterType.IM);
            getTabWidget().addTab(tab);

            if (getPresenter().getCurrentFilterType() == FilterType.IM)
            {
                tab.select();
            }
        }

        if (getPresenter().isSMSTabVisible())
        {
            TabLayout.Tab tab = getTabWidget().newTab().setText(getString(R.string.tSMS)).setTag(FilterType.SMS);
            getTabWidget().addTab(tab);

            if (getPresenter().getCurrentFilterType() == FilterType.SMS)
            {
                tab.select();
            }
        }

        if (getPresenter().isChatRoomTabVisible())
        {
            TabLayout.Tab tab = getTabWidget().newTab().setText(getString(R.string.tRooms)).setTag(FilterType.CHAT_ROOM);
            getTabWidget().addTab(tab);

            if (getPresenter().getCurrentFilterType() == FilterType.CHAT_ROOM)
            {
                tab.select();
            }
        }

        // Colors are applied after all tabs exist, so the customizer sees the final set.
        recolorTabs();
        getTabWidget().addOnTabSelectedListener(getTabListener());
    }

    /**
     * Applies the branding customizer registered for TabLayout to this screen's tab bar.
     */
    void recolorTabs()
    {
        AbstractCustomizer customizer = Coloring.get().getCustomizer(TabLayout.class);
        customizer.setTarget(getTabWidget());
        customizer.applyChanges();
    }

    /**
     * Linear scan over the current tabs. Returns null when the filter's tab is not shown, for
     * example when the SMS tab is hidden.
     */
    @Nullable
    private TabLayout.Tab getTabByFilterType(@NonNull FilterType filterType)
    {
        for (int i = 0; i < mTabWidget.getTabCount(); i++)
        {
            TabLayout.Tab tab = mTabWidget.getTabAt(i);
            // Identity comparison is enough because the tags are enum constants.
            if (tab != null && tab.getTag() == filterType)
            {
                return tab;
            }
        }
        return null;
    }

    TabLayout getTabWidget()
    {
        return mTabWidget;
    }

    /**
     * Opens the SMS picker limited to one contact. Its result arrives as SMS_PICKER in
     * onNewMessage.
     */
    protected void showSMSPicker()
    {
        Bundle extras = new Bundle();
        extras.putInt("max_number_of_choices", 1);
        showScreenForResult(EScreenList.SMS_PICKER, extras);
    }

    /**
     * The bundle may be null (shortcut, IM tab) or may wrap shared text (share flow).
     */
    protected void showBuddyPicker(Bundle bundle)
    {
        showScreenForResult(EScreenList.BUDDY_PICKER, bundle);
    }

    /**
     * Removes the navigation icon, its up-affordance and its click handler together.
     */
    private void hidePresenceIcon()
    {
        Log.d(TAG, "hidePresenceIcon");
        mToolbar.setNavigationIcon(null);
        if (getActivity().getSupportActionBar() != null)
        {
            getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        mToolbar.setNavigationOnClickListener(null);
    }

    /**
     * While the FAB menu is expanded, back collapses it and consumes the key. Otherwise the base
     * class handles back.
     */
    @Override
    public boolean onBackPressed(boolean finish)
    {
        if (!mFabMenuVisible)
        {
            return super.onBackPressed(finish);
        }
        hideFabMenu();
        return true;

    }

    /**
     * The navigation icon becomes the presence indicator, and tapping it tells the presenter.
     */
    private void showPresenceIcon(int reid)
    {
        Log.d(TAG, "showPresenceIcon");
        if (getActivity().getSupportActionBar() != null)
        {
            getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The listener is set before the icon, so the first tap after it appears is handled.
        mToolbar.setNavigationOnClickListener(view -> getPresenter().presenceIconClicked());
        mToolbar.setNavigationIcon(reid);
        mToolbar.setNavigationContentDescription(R.string.tChangeYourPresenceStatus);
    }

    /**
     * Writes the platform saved state. Layout state is stored only for the IM and SMS tabs, while
     * the adapter, the popup index and the search view are always stored.
     */
    @MainThread
    @Override
    public void onSaveState(@NonNull Bundle state)
    {
        switch (getPresenter().getCurrentFilterType())
        {
            case IM:
                state.putParcelable(KEY_LAYOUT_STATE_IM_TAB, mLayoutManager.onSaveInstanceState());
                break;
            case SMS:
                state.putParcelable(KEY_LAYOUT_STATE_SMS_TAB, mLayoutManager.onSaveInstanceState());
                break;
            default:
                break;
        }

        // The base class is called last, after this screen's keys are in the bundle.
        state.putBundle(KEY_ADAPTER_STATE, mAdapter.saveState());
        state.putInt(KEY_POPUP_INDEX, mPopupConversationListIndex);
        state.putBundle(SEARCH_STATE, mSearchView.saveState());

        super.onSaveState(state);
    }

    /**
     * Restores what onSaveState wrote. The base class goes first, so presenter state such as the
     * current filter is in place before it is used.
     */
    @MainThread
    @Override
    public void onRestoreState(@NonNull Bundle state)
    {
        super.onRestoreState(state);

        Parcelable layoutState = null;
        // The key is chosen by the current filter, so scroll state is found only if the restored
        // tab matches the one saved.
        switch (getPresenter().getCurrentFilterType())
        {
            case IM:
                layoutState = state.getParcelable(KEY_LAYOUT_STATE_IM_TAB);
                break;
            case SMS:
                layoutState = state.getParcelable(KEY_LAYOUT_STATE_SMS_TAB);
                break;
            default:
                break;
        }

        if (layoutState != null)
        {
            mLayoutManager.onRestoreInstanceState(layoutState);
        }

        Bundle adapterState = state.getBundle(KEY_ADAPTER_STATE);
        if (adapterState != null)
        {
            mAdapter.restoreState(adapterState);
        }

        // The popup index falls back to -1 when the key is absent.
        mSearchView.restoreState(state.getBundle(SEARCH_STATE));
        mPopupConversationListIndex = state.getInt(KEY_POPUP_INDEX, -1);
    }

    /**
     * Continues the actions that waited for a contacts permission, matched by request code.
     */
    @MainThread
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request was interrupted. Nothing is done then.
        if (grantResults.length == 0)
        {
            return;
        }

        // The SMS picker opens on its request whether or not READ_CONTACTS was granted; only
        // the contact picker's request checks the grant result.
        if (requestCode == PermissionRequestCode.CP_PERMISSION_VIEW_CONTACT)
        {
            showSMSPicker();
        }

        // The contact picker for "add to existing" opens only if WRITE_CONTACTS was actually
        // granted.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT)
        {
            showContactPicker();
        }
    }

    /**
     * Turns a tab selection into a filter change. It is attached only outside setupTabs' rebuild.
     */
    private TabLayout.OnTabSelectedListener mTabListener = new TabLayout.OnTabSelectedListener()
    {
        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            // Every tab gets a FilterType tag in setupTabs. A null tag is reported in debug builds
            // and ignored.
            FilterType filterType = (FilterType) tab.getTag();
            if (filterType == null)
            {
                CrashInDebug.with(TAG, "Filter type is null.");
                return;
            }
            // Leaving for the IM or SMS tab collapses the chat-room FAB menu; selecting the
            // chat-room tab leaves it as is.
            switch (filterType)
            {
                case IM:
                    hideFabMenu();
                    break;
                case SMS:
                    hideFabMenu();
                    break;
                case CHAT_ROOM:
                    break;
                default:
                    CrashInDebug.with(TAG, "Unexpected filter type: " + filterType);
                    break;
            }
            // The presenter is updated first, because invalidateMenu and updateNewConversationFab
            // both read its filter type.
            getPresenter().setCurrentFilterType(filterType);
            invalidateMenu();
            updateNewConversationFab();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {

        }
    };

    /**
     * Long presses open the row popup on phones only. On tablets they do nothing.
     */
    class OnItemLongClickListener implements OnRecyclerItemLongClickListener
    {
        @Override
        public void onItemLongClick(View view, int index)
        {
            if (!isInTabletMode())
            {
                // The index is stored before the popup is shown, because the popup branch of
                // updateMenuItems and the menu handlers read it.
                mPopupConversationListIndex = index;
                showPopupMenu(R.menu.chat_list_operations, view, Gravity.BOTTOM);
            }
        }

    }

    /**
     * A tap passes only the row position to the presenter, which decides where to go.
     */
    class OnItemClickListener implements OnRecyclerItemClickListener
    {
        @Override
        public void onItemClick(View itemView, int position)
        {
            getPresenter().listItemClicked(position);
        }
    }
}
