package com.lanvino.voip

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.counterpath.sdk.SdkThread
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.pb.Xmpp
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.notification.NotificationHelper
import com.lanvino.voip.service.BriaVoipService
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app from its launcher activity, with the host's part played here. Two users are
 * on the in-process XMPP service; Alice adds her account, Bob writes to her from his own session.
 * Prints the screen's visible texts and the notifications, and writes target/start.png; then Alice
 * opens the conversation and answers, and the conversation screen is written to
 * target/conversation.png.
 *
 *     mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowWorkerFilter::class], qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {

    /** Lets the SDK thread, the IM thread, the list's filter thread and the main thread finish. */
    private fun settle() = settleThreads(rounds = 4, mainLooperIdles = 50)

    /**
     * Walks the view tree depth first. A view that is not shown drops its whole subtree, and blank
     * texts are left out.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Title and text are joined by ": ", and whichever one is missing is left out.
     */
    private fun describe(notification: Notification): String = listOfNotNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT)).joinToString(": ")

    @Test
    fun start() {
        // Both users must exist on the in-process server before any account logs in.
        XmppServer.get().addUser("alice@example.com", "alice-password")
        XmppServer.get().addUser("bob@example.com", "bob-password")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the app's service, which the app asked for when it started
        Robolectric.buildService(BriaVoipService::class.java, shadowOf(activity.application).nextStartedService).create()

        addEnabledAccount(1, EAccountType.Xmpp, "alice", "alice-password", nickname = "Alice")
        settle()

        // Bob's session is an SDK account of its own, outside the app's controllers.
        val bob = XmppAccount.create(Xmpp.XmppAccountSettings("bob", "example.com", "bob-password"))
        bob.enable()
        val chat = XmppApiChat.get(bob).createChat()
        chat.addParticipant("alice@example.com")
        chat.start()
        // Waits for the SDK thread so the chat has started before the message goes out.
        SdkThread.awaitIdle(5000)
        chat.sendMessage("Hi Alice, lunch at noon?", "")
        settle()

        snapshot(activity, "start")
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // The IM notification can come some rounds after the message. This settles at most 20 more
        // times, stopping once a notification on the IM channel is there.
        repeat(20) { if (notifications.allNotifications.none { it.channelId == NotificationHelper.IM_CHANNEL_ID }) settle() }
        notifications.allNotifications.forEach { println("Notification: " + describe(it)) }

        // Alice opens the conversation from the list and answers
        activity.findViewById<RecyclerView>(R.id.conversation_list_screen_recycler_view)!!.getChildAt(0).performClick()
        // Lets the conversation screen open before the compose field is looked up.
        settle()
        activity.findViewById<EditText>(R.id.compose_message_text)!!.setText("Yes, see you there")
        activity.findViewById<View>(R.id.compose_message_send_message)!!.performClick()
        settle()
        snapshot(activity, "conversation")
    }

    /** Prints the screen's visible texts and writes target/<name>.png. */
    private fun snapshot(activity: MainActivity, name: String) {
        val screen = activity.window.decorView
        visibleTexts(screen).forEach { println(it) }
        // The view must already be laid out: a width or height of 0 makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/$name.png")
        // PNG is lossless, so the quality of 100 has no effect. The target directory must already
        // exist for the stream to open.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${png.absolutePath}")
    }
}
