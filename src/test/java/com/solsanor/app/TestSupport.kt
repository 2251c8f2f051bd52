package com.solsanor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solsanor.app.diagnostics.CrashDiagnostics
import com.solsanor.app.storage.SecureStore
import com.solsanor.stubs.AndroidKeyStoreStub
import com.solsanor.stubs.ProvisioningServer
import com.sun.net.httpserver.HttpsServer
import org.robolectric.Shadows.shadowOf

/** The port of the app's pairing endpoint setting. */
const val PAIRING_PORT = 8443

/**
 * Starts each test as a new process would: with the keystore stand-in (Android's keystore is a
 * device that Robolectric lacks), without the SecureStore file that an earlier test cached, and
 * with no crash handler installed.
 */
fun newAppProcess() {
    AndroidKeyStoreStub.install()
    SecureStore::class.java.getDeclaredField("cachedPrefs").apply { isAccessible = true }.set(null, null)
    CrashDiagnostics::class.java.getDeclaredField("installed").apply { isAccessible = true }.set(null, false)
    Thread.setDefaultUncaughtExceptionHandler(null)
}

fun startServer(server: ProvisioningServer = ProvisioningServer(ProvisioningServer.DEFAULT_SECRET)): HttpsServer =
    server.start(PAIRING_PORT)

/** Runs the main looper until the app's background work makes [done] true. */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The views of [T] on the activity's screen, in layout order. */
inline fun <reified T : View> Activity.views(): List<T> = allViews(findViewById<View>(android.R.id.content)!!).filterIsInstance<T>()

fun allViews(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

/** The main screen's message line, which follows the button. */
val Activity.status: String get() = views<TextView>().first().text.toString()
