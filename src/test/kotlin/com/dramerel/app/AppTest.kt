package com.dramerel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.dramerel.app.screen.MainActivity
import com.dramerel.server.StubServer
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration

/** Base of the app's tests: the server stand-in on a free port, Firebase set up as the host would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("kalyanking34", Context.MODE_PRIVATE)
    val toast: String? get() = ShadowToast.getTextOfLatestToast()?.toString()

    @Before
    fun startServer() {
        server = StubServer()
        Common.baseUrl = server.start()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dramerel.app.firebaseinitprovider")
    }

    @After
    fun stopServer() {
        server.stop()
        bare?.stop(0)
    }

    private var bare: HttpServer? = null

    /** Points the app at a server that answers every request with [body], as a refusing server may. */
    fun answerEverything(body: String) {
        bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.requestBody.readBytes()
                ex.sendResponseHeaders(200, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        Common.baseUrl = "http://127.0.0.1:${bare!!.address.port}/"
    }

    /** The state Login leaves for the seed user, language already chosen. */
    fun loggedIn(phone: String = "9876543210") {
        val u = server.users.getValue(phone)
        prefs.edit().putBoolean("language_selected", true).putString("login", "true").putString("mobile", phone)
            .putString("name", u.name).putString("wallet", StubServer.money(u.wallet)).putString("status", u.status)
            .putString("min_limit", "10").putString("max_limit", "10000").putString("min_withdraw", "500")
            .putString("max_withdraw", "50000").putString("min_deposite", "100").putString("max_deposite", "50000").commit()
    }

    /** Home of the logged-in seed user once get_wallet and get_games have answered. */
    fun home(): ActivityController<MainActivity> {
        loggedIn()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { c.get().marketList.size == 4 }
        shadowOf(app).clearNextStartedActivities()
        return c
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** Runs the main looper, letting the network answer, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Waits for the next screen the app starts and returns its intent. */
    fun nextStarted(): Intent {
        var next: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity.also { next = it } != null }
        return next!!
    }

    /** Waits for the next screen the app starts and launches it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> follow(): T = nextStarted().let { launch(Class.forName(it.component!!.className) as Class<T>, it) }
}
