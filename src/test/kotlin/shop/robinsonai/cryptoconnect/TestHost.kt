package shop.robinsonai.cryptoconnect

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import portal.PortalServer
import shop.robinsonai.cryptoconnect.net.PortalClient

/** The portal stand-in, started once in-process on a free local port, with the app pointed at it. */
val portal: PortalServer by lazy {
    PortalServer(0).also { System.setProperty("cryptoconnect.portal", "http://127.0.0.1:${it.port()}") }
}

/** Registers an account through the app's own client and returns its session token. */
fun signUp(username: String): String {
    portal.port()
    return PortalClient().register(username, "password1").token
}

/** Runs the main looper until [condition] holds, while the app's background threads work. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not reached" }
        Thread.sleep(10)
    }
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
