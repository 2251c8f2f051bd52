package com.solsanor.app

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.solsanor.app.storage.SecureStore
import com.solsanor.app.ui.ConnectButtonView
import com.solsanor.app.ui.MainActivity
import com.solsanor.app.ui.SplashActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric as the app's host, started by the README (not one of the tests): launches the
 * splash, runs the main looper until it ends, follows the intent it starts, and prints what the
 * main screen shows; with -Dpress=N it then presses the button N times, printing the screen after
 * each (and the tunnel config once it is up).
 */
@RunWith(RobolectricTestRunner::class)
class RobolectricHost {
    @Test
    fun launch() {
        newAppProcess()
        // Apps on the device: -Dinstalled=a.app,b.app
        System.getProperty("installed", "").split(',').filter { it.isNotBlank() }.forEach { name ->
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val intent = shadowOf(splash).nextStartedActivity ?: error("the splash opened nothing")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("== ${main.javaClass.simpleName}")
        show(main)
        // What the user types and unticks before pressing: -Ddomains="ya.ru vk.com" -Duntick=a.app
        System.getProperty("domains")?.let { main.views<EditText>().single().setText(it) }
        main.views<CheckBox>().filter { it.text == System.getProperty("untick") }.forEach { it.isChecked = false }
        val button = main.views<ConnectButtonView>().single()
        repeat(Integer.getInteger("press", 0)) {
            val before = button.state
            button.performClick()
            val message = main.status
            waitUntil {
                // The system's VPN consent dialog is the host's: the user grants it. (A plain start,
                // such as the splash's, has request code -1.)
                shadowOf(main).nextStartedActivityForResult?.takeIf { it.requestCode != -1 }?.let { request ->
                    println("== VPN permission asked, granted")
                    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
                }
                button.state != ConnectButtonView.VpnState.CONNECTING && (button.state != before || main.status != message)
            }
            println("== after press ${it + 1}")
            show(main)
            if (button.state == ConnectButtonView.VpnState.ON) println("-- tunnel config:\n" + SecureStore(main).tunnelConfigText)
        }
    }

    private fun show(screen: Activity) = allViews(screen.findViewById<View>(android.R.id.content)!!).forEach { view ->
        when (view) {
            is ConnectButtonView -> println("[${view.contentDescription}] (${view.state})")
            is CheckBox -> println("[${if (view.isChecked) "x" else " "}] ${view.text}")
            is TextView -> view.text.ifEmpty { view.hint ?: "" }.let { if (it.isNotEmpty()) println(it) }
        }
    }
}
