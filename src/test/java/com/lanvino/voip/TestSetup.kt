package com.lanvino.voip

import android.os.Looper
import com.counterpath.sdk.SdkThread
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipServer
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Adds an enabled account of [type] for [user]@example.com through the accounts controller, and hands it back. */
fun addEnabledAccount(id: Int, type: EAccountType, user: String, password: String, nickname: String? = null): Account =
    Account(id, type).apply {
        // Nickname is left unset when null.
        if (nickname != null) set(EAccountSetting.Nickname, nickname)
        set(EAccountSetting.UserName, user)
        set(EAccountSetting.Domain, "example.com")
        set(EAccountSetting.Password, password)
        setEnabled(true)
    }.also { Controllers.get().accounts.changeAccount(it, true) }

/**
 * Alice is the app's SIP account and Bob a second account on the in-process line, both asked to register (settle
 * to let them); hands Bob back.
 */
fun registerAliceAndBob(): SipAccount {
    // Reset first so that users from an earlier test do not carry over. Both users exist before
    // either account registers.
    SipServer.get().reset()
    SipServer.get().addUser("alice@example.com", "pw")
    SipServer.get().addUser("bob@example.com", "pw")
    addEnabledAccount(1, EAccountType.Sip, "alice", "pw", nickname = "alice")
    // Bob is created directly on the SDK. enable() only asks to register, so callers settle before
    // using the account.
    return SipAccount.create("bob", "example.com", "pw", "Bob").apply { enable() }
}

/**
 * Lets the SDK thread, the IM thread and the main thread hand work to each other for [rounds] rounds. Each round waits
 * for the SDK thread, runs [eachRound] (a test's own further wait), waits for the IM thread and idles the main looper
 * [mainLooperIdles] times, 5 ms apart.
 */
fun settleThreads(rounds: Int, mainLooperIdles: Int = 1, eachRound: () -> Unit = {}) = repeat(rounds) {
    // Order matters: SDK events lead to IM work, which posts to the main thread. Each wait drains
    // one step before the next one starts.
    SdkThread.awaitIdle(5000)
    eachRound()
    // An empty task queued behind all earlier IM work. get() returns once that work has run.
    Controllers.get().im.imExecutorService.submit {}.get()
    repeat(mainLooperIdles) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Settles the threads and runs the main looper, frames too, until the condition holds (at most 5 s), then asserts it. */
fun waitFor(condition: () -> Boolean) {
    // Allows 5 s. The condition is checked once more after the loop, so the assertion reports its
    // last value.
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        settleThreads(rounds = 2)
        // idleFor also advances the main looper's clock by 20 ms, so delayed posts and frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    assertTrue(condition())
}
