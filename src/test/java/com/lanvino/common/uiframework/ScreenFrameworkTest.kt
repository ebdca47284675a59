/*
 * Runs the screen framework inside a real MainActivity with the two test screens. Setup clears the
 * shared FirstScreen.created list, then goes to FIRST through a new Coordinator. Every later
 * screen instance is appended to that list, which is how the tests reach screens the framework
 * builds. The tests then move through the flow, recreate the activity, fire presenter events and
 * show dialogs, checking screen states and the data delivered.
 */
package com.lanvino.common.uiframework

import android.os.Bundle
import com.lanvino.common.uiframework.activities.Coordinator
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScreenFrameworkTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var first: FirstScreen

    @Before
    fun openFirstScreen() {
        // The list is shared by all tests, so it must be emptied before the activity is built.
        FirstScreen.created.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        assertTrue(FirstScreen.created.isEmpty())
        Coordinator(activity, null, null).flow().goTo(TestScreens.FIRST)
        first = FirstScreen.created.single() as FirstScreen
    }

    @Test
    fun configurationChangeKeepsStackAndPresenter() {
        first.coordinator.flow().goTo(TestScreens.SECOND)
        val presenter = first.presenter
        controller.recreate()

        // Recreation builds FIRST and SECOND anew after the two original instances, hence drop(2);
        // the presenter outlives it, and only the top screen resumes.
        val (again, secondAgain) = FirstScreen.created.drop(2)
        assertSame(presenter, again.presenter)
        assertEquals(AbstractScreen.EScreenState.RESUMED, secondAgain.state)
        assertEquals(AbstractScreen.EScreenState.CREATED, again.state)
    }

    @Test
    fun injectsViewsAndRoutesClicks() {
        assertSame(activity.findViewById(android.R.id.text1), first.title)
        // @Clickable routes the view's click to the screen's onClick.
        first.title.performClick()
        assertSame(first.title, first.clicked)
    }

    @Test
    fun presenterEventsReachOnlyTheSubscribedScreen() {
        first.presenter.subscribe(first)
        first.coordinator.flow().goTo(TestScreens.SECOND)
        val second = FirstScreen.created[1] as FirstScreen
        // Both screens share one presenter, yet only the subscribed screen gets its events.
        assertSame(first.presenter, second.presenter)

        first.presenter.ping("one")
        // Draining the looper lets any event posted to the main thread arrive before the check;
        // "two" is sent after unsubscribing and no screen hears it.
        ShadowLooper.idleMainLooper()
        first.presenter.unsubscribe()
        first.presenter.ping("two")
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("one"), first.events)
        assertEquals(emptyList<Any?>(), second.events)
    }

    @Test
    fun flowGoesToAndUpTheBackStack() {
        first.coordinator.flow().goTo(TestScreens.SECOND)
        val second = FirstScreen.created[1]
        assertEquals(AbstractScreen.EScreenState.RESUMED, second.state)
        assertEquals(AbstractScreen.EScreenState.STOPPED, first.state)

        // The Bundle given to goUp reaches the screen below through onNewConfig, and its title is
        // again the activity's text1 view.
        second.coordinator.flow(Bundle().apply { putString("picked", "x") }).goUp()
        assertEquals(AbstractScreen.EScreenState.DESTROYED, second.state)
        assertEquals(AbstractScreen.EScreenState.RESUMED, first.state)
        assertEquals("x", first.newConfig!!.getString("picked"))
        assertSame(activity.findViewById(android.R.id.text1), first.title)

        // below it is the root, the conversation list; going back from the root finishes
        first.coordinator.flow().goUp()
        // Going up from FIRST destroys it without finishing the activity; only going back from the
        // root does that.
        assertEquals(AbstractScreen.EScreenState.DESTROYED, first.state)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resultOfScreenShownForResultReachesTheAskingScreen() {
        first.showScreenForResult(TestScreens.SECOND, Bundle())
        val second = FirstScreen.created[1]
        // A screen shown for result sits in a dialog; the Bundle it goes up with arrives at
        // onNewMessage with SECOND as the sender.
        assertTrue(second.isInsideDialog)
        second.coordinator.flow(Bundle().apply { putString("chosen", "ann") }).goUp()

        val (message, sender) = first.messages.single()
        assertEquals("ann", message.getString("chosen"))
        assertSame(TestScreens.SECOND, sender)
        assertEquals(AbstractScreen.EScreenState.DESTROYED, second.state)
    }

    @Test
    fun showDialogShowsWhatCreateDialogMakes() {
        first.showDialog(7, Bundle().apply { putString("text", "hello") })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        first.dismissDialog(7)
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }
}
