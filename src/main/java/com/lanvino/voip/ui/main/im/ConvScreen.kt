/*
 * Runs the chat conversation screen. It binds the injected views, builds two message lists (the
 * full history and a search-filtered copy) and passes user actions to the presenter, whose events
 * it turns back into view changes in onPresenterEvent. onCreate builds the adapters and listeners
 * once. onStart subscribes to the presenter, restores the unsent draft and starts the Rx
 * subscriptions, and onStop saves the draft and unsubscribes. Whether the compose box is enabled,
 * its hint and its mention autocomplete are recomputed from presenter.canSendMessages. Scroll
 * position, panel visibility and text selection survive through onSaveState and onRestoreState,
 * and the list scroll is re-applied in listUpdated only when the saved conversation id still
 * matches.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.speech.RecognizerIntent
import android.support.annotation.MainThread
import android.support.constraint.ConstraintLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.TooltipCompat
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.adapter.FilterableInstantMessageListAdapter
import com.lanvino.common.controller.im.refactoring.adapter.InstantMessageListAdapter
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.permission.PermissionRequestCode
import com.lanvino.common.ui.util.EditTextUtils
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.kotlin.setInvisible
import com.lanvino.common.util.kotlin.setVisible
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConvPresenter.Events
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsTokenizer
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.helpers.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

/**
 * The type parameter lets a subclass bind a ConvPresenter subtype, although getPresenterClass
 * still returns ConvPresenter's own class cast to Presenter. The class is also the key listener of
 * the compose field, so a back key press there can stop the typing animation.
 */
@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter: ConvPresenter>(): AbstractScreen<Presenter>(), View.OnKeyListener{
    /**
     * Holds the bundle keys written in onSaveState and read in onRestoreState, and the integer ids
     * that showDialog passes back to createDialog to pick which dialog to build.
     */
    companion object {
        const val TAG = "ConvScreen"

        /**
         * Used both in the saved outState and in the temporary lastListState bundle, so
         * listUpdated can read the layout manager state under the same key.
         */
        private const val KEY_LAYOUT_STATE_LIST = "LAYOUT_CONVERSATION_STATE"
        /**
         * Stores the id of the conversation whose scroll state was saved. Reads default to -1, so
         * a missing value never matches a real id and the old scroll position is simply dropped.
         */
        private const val KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID = "LAYOUT_STATE_SAVED_CONVERSATION_ID"
        private const val KEY_FILE_CONTAINER_VISIBLE = "FILE_CONTAINER_VISIBLE"
        private const val KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE =
            "KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE"
        private const val KEY_LAYOUT_STATE_FOCUSED = "LAYOUT_STATE_FOCUSED"
        private const val MESSAGE_SELECTION_START_KEY = "MESSAGE_SELECTION_START_KEY"
        private const val MESSAGE_SELECTION_END_KEY = "MESSAGE_SELECTION_END_KEY"

        private const val KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG = "LAYOUT_NEW_MESSAGES_STATE"
        private const val SEARCH_STATE = "CONV_SCREEN_SEARCH_STATE"

        /**
         * Dialog ids given to showDialog and matched one by one in createDialog. An id that none
         * of the branches matches falls through to the base createDialog.
         */
        private const val CONTACT_EDIT_OVERLAY = 851969
        private const val DIALOG_DELETE_IMS = 13631490
        private const val DELETE_CONTACT_DIALOG = 13631491
        private const val NUMBER_CHOOSER_DIALOG = 13631492
        private const val CHAT_ROOM_OVERLAY = 851974

        /**
         * Compared with the display's heightPixels in onCreate. A 1920 px tall screen is below it
         * and gets the smaller collaboration min height, while a 2400 px screen gets the default
         * popup height.
         */
        private const val COLLAB_SCREEN_SMALL_SIZE = 2000 //2000px
    }

    /**
     * Root layout of the screen. When the conversation is embedded in a call screen on a phone,
     * onCreate gives it a minimum height chosen from the display height.
     */
    @Inject(R.id.conversation_screen_holder)
    private lateinit var mScreenHolder: ConstraintLayout

    /**
     * While open, updateRecyclerViewVisibility swaps the main list for the filterable list, and
     * the isOpenObservable subscription in onStart hides the compose area.
     */
    @Inject(id = R.id.conversation_screen_search_view, col = false)
    protected lateinit var mSearchView: CustomSearchView

    /**
     * Normal title bar. updateSelectionToolbar swaps it with mSelectToolbar whenever the count of
     * selected messages changes between zero and non-zero.
     */
    @Inject(R.id.conversation_screen_toolbar_container)
    private lateinit var mFakeToolbar: ConstraintLayout

    @Inject(R.id.conversation_screen_compose_container)
    private lateinit var mComposeContainer: View

    @Inject(id = R.id.compose_message_send_file)
    @Clickable
    private lateinit var mSendFile: ImageView

    /**
     * Attachment menu (image and document buttons). Its visibility must follow
     * sendFileContainerVisible and is set only in updateSendFileMenu, so change the flag and then
     * call that method instead of setting the visibility directly.
     */
    @Inject(id = R.id.conversation_screen_send_file_container)
    private lateinit var mSendFileContainer: ConstraintLayout

    @Inject(id = R.id.compose_message_send_image)
    @Clickable
    private lateinit var mSendImage: ImageView

    @Inject(id = R.id.compose_message_send_doc)
    @Clickable
    private lateinit var mSendDoc: ImageView

    /**
     * Compose field. mMessageTextWatcher caps its length, its draft is saved to the presenter on
     * stop and on conversation switch and restored in onStart, and in chat rooms updateScreen
     * turns on mention autocompletion.
     */
    @Inject(R.id.compose_message_text)
    private lateinit var mMessageText: MultiAutoCompleteTextView

    /**
     * Starts the platform speech recognizer. It is shown only when the presenter reports voice
     * input as enabled in onStart.
     */
    @Inject(R.id.compose_message_text_voice)
    @Clickable
    private lateinit var voiceInput: ImageView

    @Inject(id = R.id.compose_message_send_message, fade = true, fore = ESetting.ColorBrandTint)
    @Clickable
    private lateinit var mSendButton: ImageView

    @Inject(R.id.conversation_screen_messages_container)
    private lateinit var mListContainer: FrameLayout

    /**
     * Pull-to-refresh wrapper of the search results list. updateSwipeRefresh disables it, so only
     * listUpdated ever touches its refreshing flag.
     */
    @Inject(R.id.conversation_screen_filterable_swipe_refresh)
    private lateinit var mFilterableSwipeRefresh: SwipeRefreshLayout

    @Inject(R.id.conversation_screen_filterable_recycler_view)
    private lateinit var filterableRecyclerList: RecyclerView

    /**
     * Pull-to-refresh wrapper of the main history. A pull calls adapter.loadMoreMessages, and the
     * spinner is cleared by listUpdated, by MESSAGES_FETCHED or by the sync timeout.
     */
    @Inject(R.id.conversation_screen_swipe_refresh)
    private lateinit var mSwipeRefresh: SwipeRefreshLayout

    @Inject(R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: RecyclerView

    /**
     * New-messages banner. The adapter callback shows it, scrolling near the bottom or tapping it
     * hides it, and its visibility is saved and restored with the screen state.
     */
    @Inject(R.id.conversation_screen_more_messages_container)
    private lateinit var mMoreMessagesContainer: LinearLayout

    @Inject(R.id.conversation_screen_more_messages)
    @Clickable
    private lateinit var mMoreMessagesText: TextView

    @Inject(R.id.conversation_screen_ivTyping)
    private lateinit var typingImage: ImageView
    /**
     * Frame animation taken from typingImage's background. It is reassigned in both onCreate and
     * onStart, and animateTyping dereferences it with !!, so it must be set before any typing
     * event arrives.
     */
    private var animationDrawable: AnimationDrawable? = null

    @Inject(id = R.id.conversation_screen_tvContactName, tag = 5, back = ESetting.ColorNavBar, inv = true)
    private lateinit var mTitleView: TextView

    @Inject(id = R.id.conversation_screen_tvContactName_image)
    private lateinit var mTitleViewIcon: ImageView

    @Inject(id = R.id.conversation_screen_tvPresenceNote, tag = 5, back = ESetting.ColorNavBar, inv = true)
    private lateinit var mSubtitleView: TextView

    @Inject(R.id.conversation_screen_ivPresenceImage)
    private lateinit var mPresenceIcon: ImageView

    /**
     * Toolbar shown while one or more messages are selected. It holds the count, forward, copy,
     * delete and back actions, which are routed through onClick.
     */
    @Inject(id = R.id.conversation_screen_msel_toolbar, tag = 5, back = ESetting.ColorNavBar)
    private lateinit var mSelectToolbar: LinearLayout

    @Inject(id = R.id.conversation_screen_msel_number, back = ESetting.ColorNavBar, inv = true)
    private lateinit var mSelectNumber: TextView

    @Inject(id = R.id.conversation_screen_msel_forward, back = ESetting.ColorNavBar, inv = true)
    @Clickable
    private lateinit var mSelectForward: ImageView

    @Inject(id = R.id.conversation_screen_msel_back, back = ESetting.ColorNavBar, inv = true)
    @Clickable
    private lateinit var mSelectBack: ImageView

    @Inject(id = R.id.conversation_screen_msel_copy, back = ESetting.ColorNavBar, inv = true)
    @Clickable
    private lateinit var mSelectCopy: ImageView

    @Inject(id = R.id.conversation_screen_msel_del, back = ESetting.ColorNavBar, inv = true)
    @Clickable
    private lateinit var mSelectDelete: ImageView

    /**
     * Compact participant list that updateParticipantsContainer fills for group chats. Only one of
     * the short and the expanded participant containers is visible at a time.
     */
    @Inject(R.id.conversation_screen_participants_panel_text_view)
    private lateinit var mParticipantsPanelShortList: TextView

    @Inject(R.id.conversation_screen_participants_panel_container)
    private lateinit var mParticipantsContainer: ViewGroup

    @Inject(R.id.conversation_screen_expanded_participants_panel_text_view)
    private lateinit var mParticipantsExpandedPanelText: TextView

    @Inject(R.id.conversation_screen_participants_container)
    private lateinit var mParticipantsShortContainer: ViewGroup

    @Inject(R.id.conversation_screen_expanded_participants_panel_container)
    private lateinit var mParticipantsExpandedPanelContainer: ViewGroup

    /**
     * Progress bar injected from the layout. This class does not change it.
     */
    @Inject(R.id.conversation_screen_progress)
    private lateinit var mProgressBar: ProgressBar

    /**
     * Character counter. onStart hides it, and onResume sets its text from the presenter's SMS
     * counter for the current draft length.
     */
    @Inject(R.id.compose_message_counter)
    private lateinit var letterCounter: TextView

    @Inject (fore = ESetting.ColorBrandTint, id = R.id.conversation_screen_participant_panel_details_button, tag = 9)
    @Clickable
    private lateinit var mParticipantsPanelDetailsButton: TextView

    @Inject (fore = ESetting.ColorBrandTint, id = R.id.conversation_screen_expanded_participant_panel_hide_button, tag = 9)
    @Clickable
    private lateinit var mParticipantsExpandedPanelHideButton: TextView

    /**
     * Adapter of the main history, created in onCreate. Being lateinit, any use before onCreate
     * throws, and the selection state it keeps drives the selection toolbar.
     */
    private lateinit var adapter: InstantMessageListAdapter
    /**
     * Adapter of the search results list. Its contents are replaced through filterData by the
     * search view handler, and an empty query clears the filter.
     */
    private lateinit var filterableAdapter: FilterableInstantMessageListAdapter
    /**
     * Suggestion source for @-mentions, taken from the dependency graph when the screen is
     * constructed. updateScreen attaches it to the compose field only for chat rooms and refreshes
     * its member keys there.
     */
    private val chatRoomMentionsAdapter: ChatRoomMentionsAdapter
    /**
     * Layout manager of the main list. It is used for saving the scroll state, for finding visible
     * positions and for the bottom check.
     */
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Pending scroll state copied in onRestoreState. listUpdated uses it once, applying it only if
     * its conversation id equals the current one, and then sets it to null so later updates scroll
     * to the position the adapter asks for.
     */
    private var lastListState: Bundle? = null
    /**
     * Whether the attachment menu should be open. It is toggled by the attach button, forced false
     * on a conversation switch, on phone keyboard open or when files can't be sent, and saved
     * across state restores.
     */
    private var sendFileContainerVisible = false
    /**
     * Guard for menu clicks. It is cleared on a click and set again 500 ms later, so a double tap
     * within that time goes to super.onMenuItemClick instead of running the action twice.
     */
    private var menuItemClickEnabled = true

    init {
        this.chatRoomMentionsAdapter = BriaSipGraph.chatRoomMentionsAdapter()
    }

    /**
     * Rules for selection mode. With zero messages selected, a tap does nothing and a long press
     * selects the item. Once at least one is selected, both a tap and a long press toggle the
     * item, so unselecting the last one leaves selection mode.
     */
    private val clickListener = object : IOnRecyclerViewItemEventsListener {
        override fun onItemClick(view: View?, position: Int) {
            if (adapter.selectedMessageCount > 0) {
                adapter.toggleSelectionByIndex(position)
            }
        }

        override fun onItemLongClick(view: View?, position: Int) {
            if (adapter.selectedMessageCount == 0) {
                adapter.toggleSelectionByIndex(position)
            } else {
                onItemClick(view, position)
            }
        }
    }

    /**
     * A single instance is kept so that fetchSyncedMsgsEnd can remove exactly the callback that
     * fetchSyncedMsgsStart posted.
     */
    private val mRunnableImSyncLoadComplete = Runnable { fetchSyncedMsgsEnd() }

    /**
     * Enforces the presenter's maximum message length and reports typing state. It is added in
     * onStart and removed in onStop, so it only runs while the screen is started.
     */
    private val mMessageTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        // The toast fires as soon as the length reaches the limit, equality included, and it fires
        // on every later change made at that length.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.length >= presenter.getMessageMaxLength())
                toastLong(R.string.tMaxMeassage)
        }

        // Sends a typing notification that is true whenever the field is non-empty. It then trims
        // from the end until the length fits. With a limit of 10, pasting 13 plain characters
        // loses three single characters, and when ImpsUtils.isLast2CharEmoji matches, the last two
        // chars are removed together so that pair is not split.
        override fun afterTextChanged(s: Editable) {
            presenter.sendTypingNotification(!TextUtils.isEmpty(s))
            while(s.length > presenter.getMessageMaxLength()) {
                if (ImpsUtils.isLast2CharEmoji(s)) {
                    s.delete(s.length - 2, s.length)
                }
                else {
                    s.delete(s.length - 1, s.length)
                }
            }
        }
    }

    /**
     * Callbacks from the search results list. goToMessage leaves search mode first so that the
     * main list is visible before the marked message is scrolled to.
     */
    private val filterAdapterCallbacks = object : FilterableInstantMessageListAdapter.ICallbacks {
        override fun goToMessage(messageId: Long) {
            mSearchView.close()
            updateRecyclerViewVisibility()
            val position = adapter.markMessageAndGetPosition(messageId)
            // A miss is -1 and does not scroll.
            if (position >= 0) {
                recyclerList.scrollToPosition(position)
            }
        }

        override fun displayBuddy(buddy: XmppBuddy) {
            displayXmppBuddy(buddy)
        }

    }

    /**
     * Hooks the main list adapter calls back into. They cover send permission, opening received
     * files, scroll restoration after a list update, the new-messages banner and buddy display.
     */
    private val callback = object : InstantMessageListAdapter.IInstantMessageListAdapterCallback {
        override fun canSendMessage(): Boolean {
            return this@ConvScreen.canSendMessage(true)
        }

        override fun openFile(filePath: String?) {
            if (filePath != null) {
                val file = File(filePath)
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(activity, activity.packageName, file)
                } else {
                    Uri.fromFile(file)
                }
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    toastLong("No handler for this type of file.")
                }

            } else {
                toastLong("File could not be found")
            }
        }

        // Called after the list data changes. It first stops both refresh spinners. A pending
        // restored state takes precedence over desiredPosition for this one update, and a null
        // desiredPosition leaves the scroll unchanged.
        override fun listUpdated(desiredPosition: Int?) {
            mSwipeRefresh.isRefreshing = false
            mFilterableSwipeRefresh.isRefreshing = false
            if (lastListState != null) {
                Log.d(TAG, "Loading previous screen state")
                val listState = lastListState?.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)
                val conversationIdSaved = lastListState?.getLong(
                    KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID,
                    -1
                )
                val conversationId = presenter.conversationData.id

                // A state saved for another conversation (or with no id, read as -1) is dropped,
                // but lastListState is still cleared below.
                if (conversationIdSaved != null && conversationIdSaved == conversationId) {
                    Log.d(TAG, "Confirmed same Id")
                    recyclerList.layoutManager?.onRestoreInstanceState(listState)
                }
                lastListState = null
            } else {
                Log.d(TAG, "scroll to: $desiredPosition")
                if (desiredPosition != null) {
                    recyclerList.scrollToPosition(desiredPosition)
                }
            }

        }

        // Uses GONE rather than INVISIBLE, so a hidden banner takes no layout space.
        override fun setMoreMessagesVisibility(visible: Boolean) {
            mMoreMessagesContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }

        override fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
            presenter.acceptIncomingFileClicked(messageListItemData)
        }

        override fun displayBuddy(buddy: XmppBuddy) {
            displayXmppBuddy(buddy)
        }

    }


    /**
     * Builds everything that lives for the whole screen: the Glide request setup for thumbnails,
     * both adapters, the layout managers, the scroll listener, the compose IME action and the
     * search handler. The images are fetched at the article thumbnail size, kept in the disk cache
     * as resources but not in memory, and replaced by a placeholder on error.
     */
    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val avatarSize: Int = activity.resources.getDimensionPixelSize(R.dimen.article_thumbnail_width)
        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .override(avatarSize, avatarSize)
            .skipMemoryCache(true)
            .error(R.drawable.article_photo_placeholder)
        val glide: RequestManager = Glide.with(activity as FragmentActivity)
        val imageRequester: RequestBuilder<Bitmap> = glide.asBitmap()

        // The chat_typing background must be an AnimationDrawable, otherwise this cast throws.
        typingImage.setBackgroundResource(R.drawable.chat_typing)
        animationDrawable = typingImage.background as AnimationDrawable

        val chatRoomMembersProvider = fun(): Set<String> {
            return presenter.getAllChatRoomMembers()
        }
        val participantMatcher = ParticipantMatcher(
            50,
            activity
        )

        adapter = InstantMessageListAdapter(
            activity,
            imageRequester,
            options,
            participantMatcher,
            clickListener,
            presenter.dataProvider,
            callback,
            presenter.getImListAdapterMentionsHelper()
        )

        filterableAdapter = FilterableInstantMessageListAdapter(
            activity, participantMatcher,
            clickListener, presenter.filterableDataProvider, presenter.getImListAdapterMentionsHelper(), filterAdapterCallbacks
        )

        // Stacking from the end fills the list from the bottom, so a short conversation sits above
        // the compose box and new messages appear next to it.
        layoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        layoutManager.setStackFromEnd(true)
        layoutManager.supportsPredictiveItemAnimations()

        // Each scroll reports the visible range to the adapter and hides the new-messages banner
        // near the bottom. Image loads are paused while dragging or settling and resumed when the
        // list goes idle, which keeps fast scrolling from starting loads for rows that go by.
        recyclerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateVisibleMessages()
                if(isScrolledToTheBottom()) {
                    mMoreMessagesContainer.visibility = View.GONE
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> glide.resumeRequests()
                    RecyclerView.SCROLL_STATE_DRAGGING,
                    RecyclerView.SCROLL_STATE_SETTLING -> glide.pauseRequests()
                }
            }
        })
        // Only on a phone-sized layout inside a call screen. The min height depends on whether the
        // display is shorter than COLLAB_SCREEN_SMALL_SIZE pixels.
        if (isInsideCallScreen() && !isInTabletMode) {
            val displayMetrics = android.util.DisplayMetrics()
            val windowManager = activity.windowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            if(displayMetrics.heightPixels < COLLAB_SCREEN_SMALL_SIZE) {
                mScreenHolder.minHeight = resources.getDimensionPixelSize(R.dimen.collab_conversation_screen_minheight)
            } else {
                mScreenHolder.minHeight = resources.getDimensionPixelSize(R.dimen.popup_window_default_height)
            }
        }
        recyclerList.adapter = adapter
        recyclerList.layoutManager = layoutManager
        mSwipeRefresh.visibility = View.VISIBLE
        recyclerList.visibility = View.VISIBLE
        recyclerList.itemAnimator = DefaultItemAnimator()

        // The search results list starts hidden. It becomes visible only through
        // updateRecyclerViewVisibility while the search view is open.
        filterableRecyclerList.adapter = filterableAdapter
        val filterableListLayoutManager = ScrollLinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL, false
        )
        filterableRecyclerList.layoutManager = filterableListLayoutManager
        filterableRecyclerList.visibility = View.GONE
        filterableRecyclerList.itemAnimator = DefaultItemAnimator()
        val mDividerItemDecoration = DividerItemDecoration(
            activity,
            filterableListLayoutManager.orientation
        )
        filterableRecyclerList.addItemDecoration(mDividerItemDecoration)

        // The header starts blank and without presence, and setupActionBar fills it later from the
        // presenter.
        mSubtitleView.text = ""
        mSubtitleView.visibility = View.GONE
        mPresenceIcon.setImageDrawable(null)
        mPresenceIcon.visibility = View.GONE
        mMoreMessagesContainer.visibility = View.GONE

        // The keyboard shows a Send action. Pressing it calls sendMessage and consumes the event,
        // and any other action returns false for default handling.
        mMessageText.imeOptions = EditorInfo.IME_ACTION_SEND
        mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        mMessageText.setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                true
            } else {
                false
            }
        }

        TooltipCompat.setTooltipText(mSelectForward, getString(R.string.tForward))
        TooltipCompat.setTooltipText(mSelectCopy, getString(R.string.tCopy))
        TooltipCompat.setTooltipText(mSelectDelete, getString(R.string.tDelete))
        // Every query change filters the results list, with a null query treated as empty. Closing
        // or clearing resets the filter to empty, and opening or closing also swaps which list is
        // visible.
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String?) {
                filterableAdapter.filterData(searchString ?: "")
            }

            override fun onClosed() {
                updateRecyclerViewVisibility()
                filterableAdapter.filterData("")
            }

            override fun onOpened() {
                updateRecyclerViewVisibility()
            }

            override fun onClear() {
                filterableAdapter.filterData("")
            }
        })
        mSearchView.setDelayedSearchInterval(0)
    }

    /**
     * Keeps exactly one of the two lists, with its refresh wrapper, visible. On opening it also
     * gives the filterable adapter the current self info from the presenter.
     */
    fun updateRecyclerViewVisibility() {
        if (mSearchView.isOpen) {
            recyclerList.visibility = View.GONE
            mSwipeRefresh.visibility = View.GONE
            filterableRecyclerList.visibility = View.VISIBLE
            mFilterableSwipeRefresh.visibility = View.VISIBLE
            filterableAdapter.setSelfInfo(presenter.getSelfInfo())
        } else {
            recyclerList.visibility = View.VISIBLE
            mSwipeRefresh.visibility = View.VISIBLE
            filterableRecyclerList.visibility = View.GONE
            mFilterableSwipeRefresh.visibility = View.GONE
        }
    }

    /**
     * Runs each time the screen starts. It subscribes to the presenter and initialises the
     * conversation when args are given. The text watcher added here is removed in onStop, so each
     * start adds it only once.
     */
    @MainThread
    override fun onStart(args: Bundle?) {
        super.onStart(args)
        presenter.subscribe(this)
        if (null != args) {
            presenter.initConversation(args)
        }
        mMessageText.setOnKeyListener(this)
        mMessageText.addTextChangedListener(mMessageTextWatcher)
        typingImage.visibility = View.GONE
        letterCounter.visibility = View.GONE
        updateSwipeRefresh()
        typingImage.setBackgroundResource(R.drawable.chat_typing)
        animationDrawable = typingImage.background as AnimationDrawable
        typingImage.visibility = View.GONE
        voiceInput.visibility = if (presenter.isVoiceInputEnabled) View.VISIBLE else View.GONE
        // The draft is restored after the watcher is attached, so a non-empty draft goes through
        // afterTextChanged and sends a typing notification and a length trim.
        updateLastUnsentMessage()

        // Selection changes are debounced by 100 ms on the computation scheduler and delivered on
        // the main thread. Three quick toggles within that window produce one toolbar update with
        // the final count.
        mStartStopDisposables += adapter.selectedMessageCountObservable
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<Int> { selectedCount -> updateSelectionToolbar(selectedCount) },
                ConvScreenOnStartErrorConsumer
            )
        // the compose area is hidden while the search view is open
        mStartStopDisposables += mSearchView.isOpenObservable
            .map { isOpen -> !isOpen }
            .subscribe(
                Consumer<Boolean> { composeVisible -> mComposeContainer.isVisible = composeVisible },
                ConvScreenOnStartErrorConsumer
            )
    }


    /**
     * Called when the screen is reused with new arguments. For a different conversation it
     * collapses the participant panel and closes the attachment menu. The current draft is handed
     * to the presenter before initConversation(config) runs, while the previous conversation is
     * still loaded.
     */
    @MainThread
    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        if (config != null && !presenter.isSameId(config)) {
            setExpandedParticipantsPanelVisibility(false)
            sendFileContainerVisible = false
            updateSendFileMenu()
        }
        if (mMessageText.isEnabled) {
            presenter.setLastUnsentMessage(mMessageText.text.toString())
        }
        if (config != null) {
            presenter.initConversation(config)
        }
    }

    /**
     * Maps each presenter event to view work. Each branch casts eventEnum.data to the type it
     * expects, so an event sent with the wrong data type throws ClassCastException. Events this
     * screen does not handle are ignored.
     */
    @SuppressLint("SetTextI18n")
    @MainThread
    override fun onPresenterEvent(eventEnum: IPresenterEvent<*, *>) {
        val e = eventEnum.type as Events
        Log.d(TAG, "OnPresenterEvent " + e.name)
        when (e) {
            // The typing indicator is cleared, and the upward navigation is posted 500 ms later
            // and only when the screen is visible.
            Events.GO_UP -> {
                presenter.sendTypingNotification(false)
                if (isVisible) {
                    post(java.lang.Runnable { coordinator.flow().goUp() }, 500)
                }
            }
            Events.PUBLISH_ACTIVE_CONVERSATION -> {
                val chatParams = eventEnum.data as Bundle
                publishActiveConversation(chatParams)
            }
            // The params bundle is sent to the conversation list 200 ms after the event arrives.
            Events.DESELECT_ALL_CONVERSATIONS -> {
                post(java.lang.Runnable {
                    val conversationParams = eventEnum.data as Bundle
                    sendMessage(
                        conversationParams,
                        EScreenList.CONVERSATION_LIST
                    )
                }, 200)
            }
            // Null data means the other side stopped typing.
            Events.USER_TYPING -> animateTyping(eventEnum.data != null && eventEnum.data as Boolean)
            Events.CONVERSATION_UPDATED -> updateScreen()
            Events.SET_INPUT_TEXT -> setInputText(eventEnum.data as String)
            Events.TITLE_UPDATED -> {
                // When the event has no title, it falls back to the presenter's current title. The
                // menu is then rebuilt because its items depend on conversation state.
                val title = if (eventEnum.data != null) eventEnum.data as String else presenter.getTitle()
                mTitleView.text = title
                invalidateMenu()
            }
            Events.INVALIDATE_MENU -> invalidateMenu()
            // On tablets the contact edit screen opens as a dialog overlay with the buddy bundle,
            // and on phones it opens as a full screen flow. Null data does nothing.
            Events.GO_TO_CONTACT_EDIT_SCREEN -> if (eventEnum.data != null) {
                val buddyBundle = eventEnum.data as Bundle
                if (isInTabletMode) {
                    showDialog(CONTACT_EDIT_OVERLAY, buddyBundle)
                } else {
                    coordinator.flow(buddyBundle)
                        .goTo(EScreenList.CONTACT_EDIT)
                }
            }
            Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> if (eventEnum.data != null) {
                val data = eventEnum.data as Bundle
                coordinator.flow(data)
                    .goTo(EScreenList.XMPP_BUDDY_ADD)
            }
            Events.ON_IM_ERROR -> toastLong((eventEnum.data as BriaError).getDescription())
            Events.SHOW_NUMBER_CHOOSER_4CALL -> showDialog(NUMBER_CHOOSER_DIALOG)
            Events.SHOW_TOAST -> {
                // Accepts either a string resource id or literal text.
                if (eventEnum.data is Int) toastShort(eventEnum.data as Int)
                if (eventEnum.data is String) toastShort(eventEnum.data as String)
            }
            // The selection is cleared even when there is no target bundle and no navigation
            // happens.
            Events.FORWARD_MESSAGES -> {
                if (eventEnum.data != null) {
                    coordinator.flow()
                        .withBundle(eventEnum.data as Bundle)
                        .goTo(EScreenList.CONVERSATION)
                }
                adapter.clearSelection()
            }
            Events.START_CONVERSATION -> if (eventEnum.data != null) {
                coordinator.flow()
                    .withBundle(eventEnum.data as Bundle)
                    .goTo(EScreenList.CONVERSATION)
            }
            // A live room enables the compose field with the normal hint. Otherwise the field is
            // disabled, with a room-unavailable hint in chat rooms and no hint elsewhere, and the
            // action bar is refreshed.
            Events.MCU_ROOM_STATE_CHANGED -> {
                if (eventEnum.data != null) {
                    val isRoomLive = eventEnum.data as Boolean
                    if (isRoomLive) {
                        mMessageText.hint = getString(R.string.tTypeToCompose)
                    } else {
                        mMessageText.hint = if (presenter.isChatRoom
                        ) getString(R.string.tRoomNotAvailable)
                        else ""
                    }
                    mMessageText.isEnabled = isRoomLive
                    setupActionBar()
                }
            }
            // Recomputes the compose state like updateScreen, but calls canSendMessage(false) so
            // the account change itself does not show a toast. If files can no longer be sent, the
            // attachment button is hidden and the open menu is closed.
            Events.ACCOUNTS_CHANGED -> {
                val canSend = canSendMessage(false)
                mMessageText.isEnabled = canSend
                if (canSend) {
                    mMessageText.hint = getString(R.string.tTypeToCompose)
                } else {
                    mMessageText.hint = if (presenter.isChatRoom
                    ) getString(R.string.tRoomNotAvailable)
                    else ""
                }
                if (!canSend) {
                    mMessageText.clearFocus()
                }
                invalidateMenu()
                mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
                if (!canSendFile()) {
                    sendFileContainerVisible = false
                }
                updateSendFileMenu()
            }
            Events.UPDATE_ACTION_BAR -> setupActionBar()
            Events.MESSAGES_FETCHED -> mSwipeRefresh.isRefreshing = false
            // Replaces the field text with the old text, a space and the word, so the watcher
            // trims the result to the maximum length.
            Events.ADD_MESSAGE_WORD -> mMessageText.setText(mMessageText.text.toString() + " " + eventEnum.data)
            Events.CLEAR_SELECTION -> adapter.clearSelection()
            Events.UPDATE_PARTICIPANTS_BAR -> updateParticipantsContainer()
            // The clipboard is written only when the presenter allows copying, but the selection
            // is cleared and the confirmation toast is shown in both cases.
            Events.SEND_TO_CLIPBOARD -> {
                val toCopy = eventEnum.data as String
                if (presenter.canCopy) {
                    val clipboard =
                        activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip =
                        ClipData.newPlainText("", toCopy)
                    (clipboard.setPrimaryClip(clip))
                }
                adapter.clearSelection()
                toastShort(R.string.tMessagesCopiedToClipboard)
            }
            else -> {
            }
        }
    }

    /**
     * Revalidates the conversation, refreshes the counter and the whole screen, and restarts the
     * typing animation if the remote side is still typing. The field gets focus automatically only
     * on phones outside a call screen.
     */
    @MainThread
    override fun onResume() {
        super.onResume()
        presenter.validateConversation()

        letterCounter.text = presenter.getSMSCounterValue(mMessageText.text.length)
        if (!isInTabletMode && !isInsideCallScreen) {
            EditTextUtils.requestFocusAndPreserveSelection(mMessageText);
        }
        updateScreen()
        if (presenter.isTyping) {
            animateTyping(true)
        }
        adapter.parseHyperlinks(presenter.shouldParseHyperlinks())
    }

    /**
     * Saves the list scroll state together with the conversation id it belongs to, so a restore
     * into another conversation can be detected. The text selection is saved only while the field
     * is enabled, and onRestoreState falls back to the end of the text when it is absent.
     */
    @MainThread
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putParcelable(
            KEY_LAYOUT_STATE_LIST,
            layoutManager.onSaveInstanceState()
        )
        outState.putLong(
            KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID,
            presenter.conversationData.id
        )
        outState.putBoolean(
            KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG,
            mMoreMessagesContainer.visibility == View.VISIBLE
        )
        outState.putBoolean(KEY_FILE_CONTAINER_VISIBLE, sendFileContainerVisible)
        outState.putBoolean(
            KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE,
            mParticipantsExpandedPanelContainer.isVisible
        )
        outState.putBoolean(KEY_LAYOUT_STATE_FOCUSED, mMessageText.isFocusable)
        if (mMessageText.isEnabled) {
            outState.putInt(MESSAGE_SELECTION_START_KEY, mMessageText.selectionStart)
            outState.putInt(MESSAGE_SELECTION_END_KEY, mMessageText.selectionEnd)
        }
        outState.putBundle(SEARCH_STATE, mSearchView.saveState())
    }

    /**
     * The scroll state is not applied here. It is stored in lastListState and applied by
     * listUpdated once the data is loaded. The banner, attachment menu and expanded panel are
     * restored only when a list state was saved. A missing selection defaults to the end of the
     * text, so "hello" puts the cursor at 5.
     */
    @MainThread
    public override fun onRestoreState(savedInstanceState: Bundle) {
        super.onRestoreState(savedInstanceState)
        val listState = savedInstanceState.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)
        if (listState != null) {
            lastListState = Bundle()
            lastListState?.putParcelable(KEY_LAYOUT_STATE_LIST, listState)
            lastListState?.putLong(
                KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID,
                savedInstanceState.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1)
            )
            mMoreMessagesContainer.visibility = if (savedInstanceState.getBoolean(
                    KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG,
                    false
                )) View.VISIBLE else View.GONE
            sendFileContainerVisible = savedInstanceState.getBoolean(KEY_FILE_CONTAINER_VISIBLE, false)
            setExpandedParticipantsPanelVisibility(
                savedInstanceState.getBoolean(
                KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE,
                false
            ))

            updateSendFileMenu()
        }
        val selectionStart: Int = savedInstanceState.getInt(
            MESSAGE_SELECTION_START_KEY,
            mMessageText.length()
        )
        val selectionEnd: Int = savedInstanceState.getInt(
            MESSAGE_SELECTION_END_KEY,
            mMessageText.length()
        )
        mSearchView.restoreState(savedInstanceState.getBundle(SEARCH_STATE))
        mMessageText.setSelection(selectionStart, selectionEnd)
    }

    /**
     * Needs both file transfer enabled and messaging allowed. Using canSendMessage(false) means
     * the check never shows a toast.
     */
    private fun canSendFile(): Boolean {
        return (presenter.isFileTransferEnabled()
                && canSendMessage(false))
    }

    /**
     * Zero selected shows the normal toolbar, and any other count shows the selection toolbar with
     * that number. Forward is hidden inside a call screen.
     */
    private fun updateSelectionToolbar(selectedMessageCount: Int) {
        mSelectForward.visibility = if (isInsideCallScreen()) View.GONE else View.VISIBLE
        mSelectNumber.text = selectedMessageCount.toString()
        if (selectedMessageCount == 0) {
            mSelectToolbar.visibility = View.GONE
            mFakeToolbar.visibility = View.VISIBLE
        } else {
            mSelectToolbar.visibility = View.VISIBLE
            mFakeToolbar.visibility = View.GONE
        }
    }

    /**
     * Removes each item whose feature is unavailable. Inside a call screen the add-more, call,
     * start-conference, invite-to-conference and delete items are always removed, and outside chat
     * rooms the members, configuration and search items are removed.
     */
    @MainThread
    override fun updateMenuItems(menu: android.view.Menu, screenName: String?) {
        super.updateMenuItems(menu, screenName)
        if (!presenter.canAddMoreParticipants() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_chat_add_more)
        }
        if (!presenter.canCall() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_chat_call)
        }
        if (!presenter.collabEnabled() || presenter.isConferenceLive() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_chat_start_conf)
        }
        if (!presenter.collabEnabled() || !presenter.isConferenceHosted() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_invite_to_conf)
        }
        if (!presenter.cannedEnabled()) {
            menu.removeItem(R.id.mi_chat_canned)
        }
        if (!presenter.isDeleteMenuItemVisible() || isInsideCallScreen()) {
            menu.removeItem(R.id.mi_chat_delete)
        }
        if (!presenter.canSaveBuddy()) {
            menu.removeItem(R.id.mi_chat_add_buddy)
        }
        if (!presenter.canSaveContact()) {
            menu.removeItem(R.id.mi_chat_add_contact)
        }
        if (presenter.getParticipantBundle() == null) {
            menu.removeItem(R.id.mi_chat_view_buddy)
        }
        if (!presenter.canAddToExisting()) {
            menu.removeItem(R.id.mi_chat_add_to_existing)
        }
        if (!presenter.isChatRoom) {
            menu.removeItem(R.id.mi_chat_room_members)
            menu.removeItem(R.id.mi_chat_room_configuration)
            menu.removeItem(R.id.mi_chat_search)
        }
    }

    /**
     * Actions run only when the 500 ms guard is open. A handled item returns true, while search
     * and unknown items continue to super.onMenuItemClick.
     */
    @MainThread
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (menuItemClickEnabled) {
            menuItemClickEnabled = false
            post(java.lang.Runnable { menuItemClickEnabled = true }, 500)
            when (item.itemId) {
                R.id.mi_invite_to_conf -> {
                    presenter.inviteParticipantToJoinConf()
                    return true
                }
                R.id.mi_chat_call -> {
                    presenter.call()
                    return true
                }
                R.id.mi_chat_search -> mSearchView.open(true)
                R.id.mi_chat_start_conf -> {
                    presenter.startHostWithParticipantInvite()
                    return true
                }
                // The draft is saved before the picker opens. The picker gets the present
                // participants and is limited to XMPP buddies, and its result comes back in
                // onNewMessage.
                R.id.mi_chat_add_more -> {
                    saveComposedText()
                    val bd = Bundle()
                    bd.putStringArrayList("present", presenter.getParticipantList())
                    bd.putSerializable("BUDDY_TYPE", Buddy.EBuddyType.XMPP)
                    showScreenForResult(EScreenList.BUDDY_PICKER, bd)
                    return true
                }
                R.id.mi_chat_delete -> {
                    showDialog(DELETE_CONTACT_DIALOG)
                    return true
                }
                R.id.mi_chat_canned -> {
                    saveComposedText()
                    showScreenForResult(EScreenList.CANNED_IM)
                    return true
                }
                R.id.mi_chat_add_buddy -> {
                    // The contacts write permission is only asked for in a SIP conversation; other
                    // types save the buddy straight away. The request codes must match
                    // onRequestPermissionsResult.
                    if (presenter.getConversationType() != ImConversationData.TYPE_SIP ||
                        checkOrRequestContactsPermission(PermissionRequestCode.CP_PERMISSION_ADD_SIP_BUDDY)
                    ) {
                        presenter.handleSaveBuddy()
                    }
                    return true
                }
                // If the contacts permission is missing, a request starts instead and the action
                // continues in onRequestPermissionsResult under the same request code.
                R.id.mi_chat_add_contact -> {
                    if (checkOrRequestContactsPermission(PermissionRequestCode.CP_PERMISSION_ADD_CONTACT)) {
                        presenter.handleSaveContact()
                    }
                    return true
                }
                R.id.mi_chat_add_to_existing -> {
                    if (checkOrRequestContactsPermission(PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT)) {
                        showContactPicker()
                    }
                    return true
                }
                // Opens the members screen for this chat room, keyed by the conversation id.
                R.id.mi_chat_room_members -> {
                    val chatRoomBundle = Bundle(1)
                    chatRoomBundle.putLong(
                        "KEY_CHAT_ROOM_ID",
                        presenter.conversationData.id
                    )
                    coordinator.flow().withBundle(chatRoomBundle)
                        .goTo(EScreenList.CHAT_ROOM_MEMBERS_SCREEN)
                    return true
                }
                R.id.mi_chat_room_configuration -> {
                    val chatRoomBundle = Bundle(2)
                    chatRoomBundle.putLong("CHAT_ROOM", presenter.conversationData.id)
                    goToChatRoom(chatRoomBundle)
                    return true
                }
                // The menu hides this item when there is no participant bundle. Reaching the null
                // branch therefore goes to CrashInDebug rather than opening the contact view.
                R.id.mi_chat_view_buddy -> {
                    val buddyBundle = presenter.getParticipantBundle()
                    if (buddyBundle == null) {
                        CrashInDebug.with(
                            name,
                            "Clicked on 'view buddy' item, but no participant bundle available.."
                        )
                    } else {
                        Orion.get().showActivity(
                            activity,
                            EPhoneActivityList.MAIN,
                            "INTENT_ACTION_SHOW_CONTACT",
                            buddyBundle,
                            false
                        )
                    }
                    return true
                }
            }
        }

        return super.onMenuItemClick(item)
    }

    /**
     * Picks how each screen opened for a result is shown. On tablets the three pickers appear as
     * popups anchored to the toolbar view conversation_list_new, drawn in the toolbar color;
     * getToolbar() must not be null there or !! throws. On phones the pickers, and on any device
     * the canned, gallery and file pickers, use the same style value, and other screens use the
     * base behavior.
     */
    @MainThread
    @NotNull
    override fun createDialogForResult(screenEnum: IScreenEnum, b: Bundle): ScreenHolderDialog {
        val coloring = Coloring.get()
        val color = coloring.decodeColor(presenter.getToolbarColor())
        if (screenEnum === EScreenList.BUDDY_PICKER ||
            screenEnum === EScreenList.SMS_PICKER ||
            screenEnum === EScreenList.CONTACT_PICKER
        ) {
            return if (isInTabletMode) {
                ScreenHolderDialog.builder(activity)
                            .screen(screenEnum)
                            .anchorView(
                                (getToolbar()!!.findViewById<View>(
                                    R.id.conversation_list_new
                                ))
                            )
                            .gravity(Gravity.BOTTOM)
                            .arrowColor(color)
                            .backgroundColor(color)
                            .bundle(b)
                            .build()
                } else {
                ScreenHolderDialog.builder(activity)
                            .screen(screenEnum)
                            .style(4)
                            .bundle(b)
                            .build()
            }
        } else if (screenEnum === EScreenList.CANNED_IM) {
            return ScreenHolderDialog.builder(activity)
                    .screen(screenEnum)
                    .style(4)
                    .bundle(b)
                    .build()
        } else if (screenEnum === EScreenList.GALLERY) {
            return ScreenHolderDialog.builder(activity)
                   .screen(screenEnum)
                   .style(4)
                   .bundle(b)
                   .build()
        } else if (screenEnum === EScreenList.FILE_PICKER) {
            return ScreenHolderDialog.builder(activity)
                    .screen(screenEnum)
                    .style(4)
                    .bundle(b)
                    .build()
        } else {
            return super.createDialogForResult(screenEnum, b)
        }
    }

    /**
     * Allows a single choice. onNewMessage takes the first returned contact id for the
     * add-to-existing flow.
     */
    private fun showContactPicker() {
        val bd = Bundle(1)
        bd.putInt("max_number_of_choices", 1)
        showScreenForResult(EScreenList.CONTACT_PICKER, bd)
    }

    private fun goToChatRoom(bundle: Bundle) {
        coordinator
            .flow(bundle)
            .goTo(EScreenList.CHAT_ROOM_DETAILS_SCREEN)
    }

    /**
     * The order matters. Typing is turned off and the presenter unsubscribed first, then the draft
     * is saved before the field is cleared so it is not lost. Because the watcher is removed after
     * that setText, clearing still passes through afterTextChanged once. When finishing, the
     * search view is closed and its handler detached.
     */
    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe()
        saveComposedText()
        mMessageText.setText("")
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        mMessageText.removeTextChangedListener(mMessageTextWatcher)
        if (finishing) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
    }

    /**
     * Turns the typing notification off whenever the screen leaves the foreground.
     */
    @MainThread
    public override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        presenter.sendTypingNotification(false)
    }

    /**
     * Text in a disabled compose field is never stored, so a disabled conversation does not
     * overwrite the saved draft.
     */
    private fun saveComposedText() {
        if (mMessageText.isEnabled) {
            presenter.setLastUnsentMessage(mMessageText.text.toString())
        }
    }

    /**
     * The private-room icon is made invisible rather than gone, so it keeps its space. The
     * subtitle is hidden for group, SMS and collaboration conversations, while its text is always
     * updated.
     */
    private fun setupActionBar() {
        mTitleView.text = presenter.getTitle()
        if (presenter.isPrivateChatRoom) {
            mTitleViewIcon.setVisible()
        } else {
            mTitleViewIcon.setInvisible()
        }

        if (presenter.isPresenceIconVisible()) {
            val presenceIcon: Drawable = presenter.getPresenceIcon()
            mPresenceIcon.setImageDrawable(presenceIcon)
            mPresenceIcon.visibility = View.VISIBLE
        } else {
            mPresenceIcon.visibility = View.GONE
        }
        mSubtitleView.visibility =
            if (presenter.isGroupChat || presenter.isSMS() || presenter.isCollab) View.GONE else View.VISIBLE
        mSubtitleView.text = presenter.getSubtitleText()
    }

    /**
     * Recomputes the whole screen from presenter state. Calling canSendMessage(true) here can show
     * a toast explaining why sending is blocked. Chat rooms get mention autocomplete, and other
     * conversations have the adapter removed. A remote sync starts the refresh spinner, and MDM
     * copy-paste restrictions are applied to the field.
     */
    private fun updateScreen() {
        setupActionBar()
        val canSend = canSendMessage(true)
        mMessageText.isEnabled = canSend

        if (canSend) {
            mMessageText.hint = getString(R.string.tTypeToCompose)
        } else {
            mMessageText.hint = if (presenter.isChatRoom
            ) getString(R.string.tRoomNotAvailable)
            else ""
        }
        if (!canSend) {
            mMessageText.clearFocus()
        }

        if (presenter.isChatRoom) {
            mMessageText.setRawInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
            mMessageText.setAdapter(chatRoomMentionsAdapter)
            mMessageText.threshold = 1 // start suggesting names after first char was typed
            mMessageText.setTokenizer(ChatRoomMentionsTokenizer())
            chatRoomMentionsAdapter.setBuddyKeys(presenter.getAllChatRoomMembers()); // provides the list of possible members
        } else {
            mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)
            mMessageText.setAdapter(null)
        }

        invalidateMenu()
        updateSwipeRefresh()
        if (presenter.remoteSyncEnabled()) {
            fetchSyncedMsgsStart()
        }
        if (MdmUtils.isCopyPasteRestricted(activity)) {
            MdmUtils.blockCopyPasteOnEditText(mMessageText)
        }
        updateParticipantsContainer()
        mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
        updateSendFileMenu()
    }

    /**
     * The participant panel shows only for group chats that have participants and are not
     * collaboration sessions. Both the short and the expanded texts are refreshed together.
     */
    private fun updateParticipantsContainer() {
        if (presenter.isGroupChat && presenter.hasParticipants() && !presenter.isCollab) {
            mParticipantsContainer.visibility = View.VISIBLE
            mParticipantsPanelShortList.text = presenter.participantNames
            mParticipantsExpandedPanelText.text = presenter.participantsText
        } else {
            mParticipantsContainer.visibility = View.GONE
        }
    }

    /**
     * An empty or null saved draft clears the field.
     */
    private fun updateLastUnsentMessage() {
        val lastMessage = presenter.getLastUnsentMessage()
        if (!TextUtils.isEmpty(lastMessage)) {
            mMessageText.setText(lastMessage)
        } else {
            mMessageText.setText("")
        }
    }

    /**
     * Acts only on tablets outside a call screen. It first opens the conversation list with this
     * conversation's type, then sends it the chat params 300 ms later.
     */
    private fun publishActiveConversation(chatParams: Bundle) {
        if (this.isInTabletMode && !isInsideCallScreen()) {
            val doNotShowConversations = Bundle()
            doNotShowConversations.putInt(
                "CONVERSATION_TYPE",
                presenter.getConversationType()
            )
            coordinator.flow().withBundle(doNotShowConversations)
                .goTo(EScreenList.CONVERSATION_LIST)
            mHandler.postDelayed(
                Runnable {
                    sendMessage(
                        chatParams,
                        EScreenList.CONVERSATION_LIST
                    )
                },
                300
            )

        }
    }

    /**
     * Starting an animation that is already running is skipped. Stopping resets it to the first
     * frame before the image is hidden.
     */
    private fun animateTyping(showAnimation: Boolean) {
        if (showAnimation) {
            typingImage.visibility = View.VISIBLE
            if (!animationDrawable!!.isRunning) {
                animationDrawable!!.start()
            }
        } else {
            animationDrawable?.stop()
            animationDrawable?.selectDrawable(0)
            typingImage.visibility = View.GONE
        }
    }

    /**
     * Every click, handled here or not, is also passed on to super.onClick.
     */
    @MainThread
    override fun onClick(v: View) {
        when (v.id) {
            R.id.compose_message_send_message -> {
                sendMessage()
            }
            R.id.compose_message_send_image -> {
                val bundle = Bundle()
                bundle.putString("SENDER_NAME", presenter.getTitle())
                showScreenForResult(EScreenList.GALLERY, bundle)
            }
            R.id.compose_message_send_doc -> {
                showScreenForResult(EScreenList.FILE_PICKER)
            }
            R.id.compose_message_send_file -> {
                sendFileContainerVisible = !sendFileContainerVisible
                updateSendFileMenu()
            }
            R.id.compose_message_text_voice -> {
                val callbackIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                callbackIntent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                callbackIntent.putExtra(
                    RecognizerIntent.EXTRA_PROMPT,
                    activity.getString(R.string.tWaitingForVoice)
                )
                activity.startActivityForResult(
                    callbackIntent,
                    GlobalConstants.INTENT_CODE_VOICE_INPUT_IM
                )
            }
            R.id.conversation_screen_msel_back -> adapter.clearSelection()
            R.id.conversation_screen_msel_forward -> openForwardToDialog()
            R.id.conversation_screen_msel_copy -> copySelectedMessages()
            R.id.conversation_screen_msel_del -> showDialog(DIALOG_DELETE_IMS)
            // Marks everything from the first visible row to the last item as seen, then jumps to
            // the bottom. With 40 items and row 12 first visible, this reports 12..39 and scrolls
            // to 39.
            R.id.conversation_screen_more_messages -> {
                val firstVisibleMessage = layoutManager.findFirstVisibleItemPosition()
                val lastMessage = adapter.itemCount - 1
                adapter.setCurrentVisibleMessages(firstVisibleMessage, lastMessage)
                recyclerList.scrollToPosition(adapter.itemCount - 1)
            }
            R.id.conversation_screen_participant_panel_details_button -> setExpandedParticipantsPanelVisibility(true)
            R.id.conversation_screen_expanded_participant_panel_hide_button -> setExpandedParticipantsPanelVisibility(false)
        }
        super.onClick(v)
    }

    /**
     * On phones, opening the attachment menu hides the keyboard. Together with onSoftKeyboardOpen,
     * this keeps the menu and the keyboard from being open at the same time.
     */
    private fun updateSendFileMenu() {
        if (sendFileContainerVisible && !isInTabletMode()) {
            hideKeyboard()
        }
        mSendFileContainer.visibility =
            if (sendFileContainerVisible) View.VISIBLE else View.GONE
    }

    override fun onSoftKeyboardOpen(keyboardHeightPx: Int) {
        if (!isInTabletMode) {
            sendFileContainerVisible = false
            updateSendFileMenu()
        }
    }

    private fun copySelectedMessages() {
        presenter.prepareSelectedMessagesForCopying()
    }

    /**
     * Returns false without sending when a Wi-Fi-only registration has no Wi-Fi, after showing a
     * warning, or when sending is not allowed. The field and the saved draft are cleared only when
     * the presenter accepts the message.
     */
    private fun sendMessage(): Boolean {
        var ok: Boolean
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
            checkWiFiWarning()
            ok = false
        } else {
            if (canSendMessage(true)) {
                ok = presenter.sendMessage(mMessageText.text.toString())
                if (ok) {
                    mMessageText.setText("")
                    presenter.setLastUnsentMessage("")
                }
            } else {
                ok = false
            }
        }
        return ok
    }

    /**
     * The presenter returns a string resource id explaining why sending is blocked, or 0 when it
     * is allowed. A non-zero reason is shown as a toast only when asked for and only when the
     * screen is visible.
     */
    private fun canSendMessage(showNotice: Boolean): Boolean {
        var reasonResId = presenter.canSendMessages()
        if (showNotice && reasonResId != 0 && isVisible) {
            toastShort(reasonResId)
        }
        return reasonResId == 0
    }

    /**
     * Releases the adapter's resources when the screen is destroyed.
     */
    @MainThread
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        adapter.cleanup()
    }

    /**
     * Receives results from screens opened with showScreenForResult. A buddy picker result
     * carrying the forward action forwards the selection to the chosen buddies, and one without it
     * adds them as participants. An SMS picker result is acted on only for forwarding.
     */
    @MainThread
    override fun onNewMessage(bd: Bundle, flowIdentifier: IScreenEnum) {
        super.onNewMessage(bd, flowIdentifier)
        if (flowIdentifier === EScreenList.BUDDY_PICKER) {
            invalidateMenu() // for non chat-rooms: 'add more' should be shown when more participants available
            if (bd.containsKey(ConvPresenter.KEY_CHAT_ACTION)) {
                if (bd.getString(ConvPresenter.KEY_CHAT_ACTION) == ConvPresenter.ACTION_FORWARD) {
                    val chosenBuddies = bd.getStringArrayList("chosen")
                    if (chosenBuddies != null) {
                        presenter.forwardSelectedMessagesTo(chosenBuddies)
                    }
                }
            } else {
                val chosenBuddies = bd.getStringArrayList("chosen")
                if (chosenBuddies != null) {
                    presenter.addParticipants(chosenBuddies)
                }
            }
        } else if (flowIdentifier === EScreenList.SMS_PICKER) {
            invalidateMenu() // for non chat-rooms: 'add more' should be shown when more participants available
            if (bd.containsKey(ConvPresenter.KEY_CHAT_ACTION) &&
                ConvPresenter.ACTION_FORWARD == bd.getString(ConvPresenter.KEY_CHAT_ACTION)
            ) {
                val selectedNumbers =
                    bd.getParcelableArrayList<PhoneNumber>("selected_numbers")
                if (selectedNumbers != null) {
                    presenter.forwardSMSTo(selectedNumbers)
                }
            }
        } else if (flowIdentifier === EScreenList.CANNED_IM) {
            // A missing text arrives as an empty string and is inserted at the cursor.
            val text = bd.getString("KEY_MESSAGE_TEXT", "")
            parseCannedIm(text)
        } else if (flowIdentifier === EScreenList.GALLERY) {
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            val files = bd.getStringArray("IMAGES_TO_SEND")

            presenter.sendImages(files)
        } else if (flowIdentifier ===
            EScreenList.FILE_PICKER
        ) {
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            val files = bd.getStringArray("FILES_TO_SEND")
            presenter.sendFiles(files)
        } else if (flowIdentifier === EScreenList.CONTACT_PICKER) {
            // Only the first selected contact is used. A null or empty result does nothing.
            val selectedContacts = bd.getStringArrayList("contacts_ids")
            if (selectedContacts != null && !selectedContacts.isEmpty()) {
                val selectedBuddyKey = selectedContacts[0]
                presenter.handleAddToExisting(selectedBuddyKey)
            }
        }
    }

    /**
     * Builds the dialog for an id passed to showDialog. Unmatched ids go to the base
     * implementation.
     */
    @MainThread
    @Nullable
    override fun createDialog(id: Int, data: Bundle?): Dialog? {
        if (id == DIALOG_DELETE_IMS) {
            // The selected count is formatted into the message when the dialog is built. Yes
            // deletes the selected messages through the presenter, and No just dismisses.
            val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.tDelete)
                .setMessage(
                    String.format(
                        getString(R.string.tDeleteMessages),
                        adapter.selectedMessageCount
                    )
                )
                .setIcon(R.drawable.btn_delete_call_recording__comm_log_details)
                .setCancelable(true)
                .setPositiveButton(R.string.tYes,
                    DialogInterface.OnClickListener { _, _ -> presenter.deleteSelectedMessages() })
                .setNegativeButton(
                    R.string.tNo,
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                )

            return builder.create()
        }

        // Cannot be cancelled by back or an outside tap, so the user must answer Yes or No.
        if (id == DELETE_CONTACT_DIALOG) {
            val message = getString(R.string.tAreYouSureDialog)
            val builder = AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.tYes),
                    DialogInterface.OnClickListener { _, _ -> presenter.handleDeleteConversation() })
                .setNegativeButton(getString(R.string.tNo),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            return builder.create()
        }
        // Adds one tappable row and a divider per phone number of the buddy. A tap calls that
        // number and closes the dialog, and an empty list gives an empty dialog.
        if (id == NUMBER_CHOOSER_DIALOG) {
            val numsChooserHolder = android.app.Dialog(activity)
            numsChooserHolder.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val holder = View.inflate(activity, R.layout.im_xmpp_number_chooser, null) as ViewGroup
            val numbers = presenter.getPhoneListForBuddy()


            for (i in numbers.indices) {
                val item = View.inflate(
                    activity, R.layout.dialog_list_item, null
                ) as TextView
                item.text = numbers[i].number
                val divider = View(activity)
                val height = activity.resources.getDimensionPixelSize(R.dimen.divider_height)
                val params =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)

                divider.setBackgroundColor(activity.resources.getColor(R.color.primary_light))
                item.setOnClickListener {
                    presenter.callXmppNumber(numbers[i])
                    numsChooserHolder.dismiss()
                }

                holder.addView(item)
                holder.addView(divider, params)
            }

            numsChooserHolder.setContentView(holder)
            return numsChooserHolder
        }
        // Tablet overlay for the contact edit screen. It uses the buddy bundle that
        // GO_TO_CONTACT_EDIT_SCREEN passed to showDialog.
        if (id == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity)
                .screen(EScreenList.CONTACT_EDIT)
                .style(4)
                .bundle(data)
                .build()
        }

        if (id == CHAT_ROOM_OVERLAY) {
            return ScreenHolderDialog.builder(activity)
                .screen(EScreenList.CHAT_ROOM_DETAILS_SCREEN)
                .style(4)
                .bundle(data)
                .build()
        }
        return super.createDialog(id, data)
    }

    /**
     * Replaces the current selection, or inserts at the cursor, with the canned text. With "Hi
     * there", selection 3..8 and data "you", the result is "Hi you" with the cursor at 6.
     */
    private fun parseCannedIm(data: String) {
        val str = mMessageText.text.toString()
        val selstart = mMessageText.selectionStart
        val selend = mMessageText.selectionEnd

        val imbuilder = StringBuilder()
        imbuilder.append(str.substring(0, selstart))
        imbuilder.append(data)
        imbuilder.append(str.substring(selend))

        mMessageText.setText(imbuilder.toString())
        var newselstart = selstart + data.length

        // The text itself is set before the clamp, so the watcher may already have trimmed it; the
        // cursor is clamped to the current text length, or setSelection throws.
        if (newselstart > mMessageText.length()) {
            newselstart = mMessageText.length()
            Toast.makeText(activity, R.string.tMaxMeassage, Toast.LENGTH_LONG).show()
        }

        mMessageText.setSelection(newselstart)
        mMessageText.requestFocus()
    }

    /**
     * Unchecked cast: a subclass with another presenter type still gets ConvPresenter's class from
     * this method.
     */
    @NotNull
    override fun getPresenterClass(): Class<Presenter> {
        return ConvPresenter::class.java as Class<Presenter>
    }

    /**
     * Saves the draft and opens a picker tagged with the forward action, so onNewMessage can tell
     * forwarding from adding participants. IM and chat room conversations use the buddy picker,
     * limited to one choice when file transfers are selected or chat rooms are enabled and to XMPP
     * buddies when files are selected. Other conversations use a single-choice SMS picker given
     * the phones already present.
     */
    private fun openForwardToDialog() {
        saveComposedText()
        val bd = Bundle()
        bd.putString(ConvPresenter.KEY_CHAT_ACTION, ConvPresenter.ACTION_FORWARD)
        if (presenter.isImType || presenter.isChatRoom) {
            bd.putBoolean("FORWARD_TO", true)
            if (presenter.dataProvider.hasTransferMessagesInSelection() || presenter.isChatRoomEnabled) {
                bd.putInt("max_number_of_choices", 1)
            }
            if (!presenter.dataProvider.getSelectedFileTransferMessages().isEmpty()) {
                bd.putSerializable("BUDDY_TYPE", Buddy.EBuddyType.XMPP)
            }
            showScreenForResult(EScreenList.BUDDY_PICKER, bd)
        } else {
            bd.putInt("max_number_of_choices", 1)
            bd.putStringArrayList(
                "already_present_phones",
                presenter.getPhoneList()
            )
            showScreenForResult(EScreenList.SMS_PICKER, bd)
        }
    }

    /**
     * Counts as the bottom when the last visible row is within two of the end. With 50 items, a
     * last visible position of 48 or more returns true, and an empty list gives -2 against -1,
     * which also returns true.
     */
    private fun isScrolledToTheBottom(): Boolean {
        val threshold = 2
        val maxScroll = layoutManager.itemCount - threshold
        return maxScroll <= layoutManager.findLastVisibleItemPosition()
    }

    /**
     * True only when the screen is both resumed and visible.
     */
    private val isScreenActive: Boolean
        get() = state == AbstractScreen.EScreenState.RESUMED && isVisible()

    /**
     * Visible ranges are reported to the adapter only while the screen is active, so scrolling
     * that happens while paused or hidden reports nothing.
     */
    private fun updateVisibleMessages() {
        if (isScreenActive) {
            val firstMessage = layoutManager.findFirstVisibleItemPosition()
            val lastMessage = layoutManager.findLastVisibleItemPosition()
            adapter.setCurrentVisibleMessages(firstMessage, lastMessage)
        }
    }

    /**
     * Puts the cursor after the inserted text. A null or empty value clears the field.
     */
    private fun setInputText(inputText: String?) {
        if (!TextUtils.isEmpty(inputText)) {
            mMessageText.setText(inputText)
            mMessageText.setSelection(inputText!!.length)
        } else {
            mMessageText.setText("")
        }
    }

    /**
     * The expanded and the short participant panels are always opposite to each other.
     */
    private fun setExpandedParticipantsPanelVisibility(isVisible: Boolean) {
        mParticipantsExpandedPanelContainer?.isVisible = isVisible
        mParticipantsShortContainer?.isVisible = !isVisible
    }

    /**
     * Each call replaces the pull-to-refresh listener and stops the spinner. The search results
     * wrapper stays disabled, so it cannot be pulled.
     */
    private fun updateSwipeRefresh() {
        mSwipeRefresh.setOnRefreshListener {
            Log.d(TAG, "onRefresh: ")
            adapter.loadMoreMessages()
        }
        mSwipeRefresh.isRefreshing = false
        mFilterableSwipeRefresh.isEnabled = false
    }

    /**
     * The spinner is set in a post so it applies after the view has been laid out. The runnable
     * stops it after 5 seconds if nothing else has cleared it first.
     */
    private fun fetchSyncedMsgsStart() {
        mSwipeRefresh.post {
            mSwipeRefresh.isRefreshing = true
        }
        mHandler.postDelayed(mRunnableImSyncLoadComplete, 5000)
    }

    /**
     * Cancels any pending timeout and stops the spinner.
     */
    private fun fetchSyncedMsgsEnd() {
        mHandler.removeCallbacks(mRunnableImSyncLoadComplete)
        mSwipeRefresh?.isRefreshing = false
    }

    /**
     * A back key press in the compose field stops the typing animation. Returning false lets the
     * key continue to its normal handling.
     */
    @MainThread
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                animateTyping(false)
            }
        }
        return false
    }

    /**
     * Opens the buddy display screen for the buddy's key.
     */
    private fun displayXmppBuddy(buddy: XmppBuddy) {
        val bd = Bundle()
        bd.putString(
            "KEY_BUDDY_ID",
            ImpsUtils.getBuddyKey(buddy)
        )
        coordinator.flow(bd).goTo(EScreenList.BUDDY_DISPLAY)
    }

    /**
     * Returns true only when WRITE_CONTACTS is already granted. On false a request has been
     * started, and onRequestPermissionsResult must handle the same request code to finish the
     * action.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            requestPermission(
                Manifest.permission.WRITE_CONTACTS,
                requestCode,
                getString(R.string.tPermissionContacts)
            )
            return false
        }
        return true
    }

    /**
     * Only the first grant result is checked. An empty result, as from a cancelled request, does
     * nothing, and a granted code re-runs the action that asked for it.
     */
    @MainThread
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty()) {
            return
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT -> {
                    showContactPicker()
                }

                PermissionRequestCode.CP_PERMISSION_ADD_SIP_BUDDY -> {
                    presenter.handleSaveBuddy()
                }

                PermissionRequestCode.CP_PERMISSION_ADD_CONTACT -> {
                    presenter.handleSaveContact()
                }

                // This code is never requested here; a grant for it just refreshes the list.
                PermissionRequestCode.CP_PERMISSION_WRITE_EXTERNAL_STORAGE -> {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Returns an empty string. The conversation title is written into mTitleView by setupActionBar
     * and TITLE_UPDATED instead.
     */
    @Nullable
    override fun getTitle(): String? {
        return ""
    }

}
