/*
 * Tests MainActivity, the home screen: loading the wallet and markets, hiding money features for
 * an inactive user, swipe-to-refresh, help and chat entries, navigation from tiles, market rows
 * and the drawer, language switching, logout, the notification permission and the PIN dialog. Most
 * tests start from home(), or from loggedIn() plus launch, and then check views or the next
 * started intent through nextStarted() and started(). A few reach inside libraries: the swipe
 * listener is read by reflection, and Volley's NetworkDispatcher threads are counted to show that
 * requests share one queue.
 */
package com.dramerel.app

import android.Manifest
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.NetworkDispatcher
import com.dramerel.app.screen.ChartMenu
import com.dramerel.app.screen.DepositeFund
import com.dramerel.app.screen.Funds
import com.dramerel.app.screen.GameTypes
import com.dramerel.app.screen.Jeckpot
import com.dramerel.app.screen.MainActivity
import com.dramerel.app.screen.MyBids
import com.dramerel.app.screen.Profile
import com.dramerel.app.screen.SpinWheelActivity
import com.dramerel.app.screen.Splash
import com.dramerel.app.screen.Transactions
import com.dramerel.app.screen.WebView
import com.dramerel.app.starline.StarlineActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {
    @Test
    fun homeShowsWalletAndMarketsInOpenTimeOrder() {
        loggedIn()
        val home = launch(MainActivity::class.java)
        val balance = home.findViewById<TextView>(R.id.tvBalance)
        waitUntil { balance.text.toString() == "1000" && home.marketList.size == 4 }
        // The markets must appear in open-time order, with SUNRISE DAY at 10:15 AM first.
        assertEquals(listOf("SUNRISE DAY", "CITY NIGHT", "GOLDEN NOON", "MOON LIGHT"), home.marketList.map { it.games_name })
        assertEquals(View.VISIBLE, home.findViewById<RecyclerView>(R.id.rvGame).visibility)
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * started consumes the next started intent, so each call checks a single navigation, in order.
     */
    private fun started(cls: Class<*>) = assertEquals(cls.name, nextStarted().component!!.className)
    /** A WhatsApp chat with the admin number of the settings (wa.me wants it without "+"; some screens keep it). */
    private fun assertWhatsApp(i: Intent) {
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("com.whatsapp", i.`package`)
        // Some screens keep a leading "+" in the number and the path starts with "/", so both are
        // trimmed before comparing.
        assertEquals("wa.me", i.data!!.host); assertEquals("911234567890", i.data!!.path!!.trimStart('/', '+'))
    }

    @Test
    fun inactiveUserSeesNoMoneyParts() {
        loggedIn()
        server.users.getValue("9876543210").status = "0"
        val h = launch(MainActivity::class.java)
        // The status saved in prefs proves that home has fetched the user before visibility is
        // checked.
        waitUntil { prefs.getString("status", "") == "0" }
        // Every money-related view, from the market list to the drawer and bottom-bar entries,
        // must be GONE.
        for (id in listOf(R.id.rvGame, R.id.balaceView, R.id.ll_layout, R.id.cardAddFund, R.id.addFouund, R.id.withdrawFoundCard,
            R.id.cardWhatsapp, R.id.ll_bottom_funds, R.id.ll_bottom_passbook, R.id.ll_bottom_my_bids, R.id.navmyBids, R.id.navFunds))
            assertEquals(View.GONE, h.findViewById<View>(id).visibility)
    }

    @Test
    fun swipeRefreshReloadsWalletAndMarkets() {
        loggedIn()
        val user = server.users.remove("9876543210")!!
        val h = launch(MainActivity::class.java)
        // Two toasts are awaited, both caused by the missing user, and the later one is checked.
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("User not found", toast)
        assertEquals(0, h.marketList.size)
        server.users[user.phone] = user
        val swipe = h.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // Each Volley request queue starts its own NetworkDispatcher threads, so counting them
        // shows whether a refresh created a new queue.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val threads = dispatchers()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { h.marketList.size == 4 }
        assertEquals("1000", h.tvBalance.text.toString())
        assertFalse(swipe.isRefreshing)
        // An unchanged thread count means the refresh reused the existing queue.
        assertEquals("requests share one queue's threads", threads, dispatchers())
    }

    @Test
    fun homeOutlivesABareRefusalAndStopsRefreshingWhenTheServerIsGone() {
        loggedIn()
        // The server is stopped after its base URL is saved. Restoring that URL later points home
        // at an address where nothing answers.
        val gone = Common.baseUrl.also { server.stop() }
        answerEverything("""{"success":"0"}""")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val swipe = c.get().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        waitUntil { !swipe.isRefreshing }
        // A bare refusal ends the refresh without any toast.
        assertNull(toast)
        Common.baseUrl = gone
        c.pause().resume()
        // Resuming starts a refresh at once, and the failure against the stopped server has to
        // turn it off again.
        assertTrue(swipe.isRefreshing)
        waitUntil { !swipe.isRefreshing }
    }

    @Test
    fun helpCardsBellAndAlertMarquee() {
        val c = home()
        val h = c.get()
        // The help number is shown with its leading "+".
        assertEquals("+911234567890", h.tvWhatsapp.text.toString())
        h.click(R.id.cardWhatsapp)
        assertWhatsApp(nextStarted())
        h.click(R.id.telegram)
        val tg = nextStarted()
        assertEquals("https://t.me/example", tg.dataString)
        assertEquals("org.telegram.messenger", tg.`package`)
        h.click(R.id.not_view)
        assertEquals("Notifications clicked", toast)
        // The alert marquee text is checked after a pause and resume cycle of home.
        c.pause().resume()
        assertEquals("Welcome! Results are declared on time.", h.siteName.text.toString())
    }

    @Test
    fun addMoneyTileTappedOpensDepositeFund() {
        val h = home().get()
        val tile = h.findViewById<View>(R.id.cardAddFund)
        // The tile's position in the window is needed because the touch events go through the
        // decor view, not the tile itself.
        val at = IntArray(2).also { tile.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A DOWN followed by an UP at the tile's centre exercises the real touch path to the
            // tile's click handler.
            h.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + tile.width / 2f, at[1] + tile.height / 2f, 0))
        started(DepositeFund::class.java)
    }

    @Test
    fun homeEntriesOpenStarlineAndGames() {
        val h = home().get()
        h.click(R.id.layStarLine); started(StarlineActivity::class.java)
        h.click(R.id.cardJackpot); started(Jeckpot::class.java)
        h.click(R.id.cardSpinWheel); started(SpinWheelActivity::class.java)
    }

    @Test
    fun openMarketRowOpensGameTypesClosedOneDoesNot() {
        val rv = home().get().findViewById<RecyclerView>(R.id.rvGame)
        // The wait lasts until row 3 is laid out, so both the first and the last of the four rows
        // can be clicked.
        waitUntil { rv.findViewHolderForAdapterPosition(3) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = nextStarted()
        assertEquals(GameTypes::class.java.name, next.component!!.className)
        assertEquals("SUNRISE DAY", next.getStringExtra("games_name"))
        assertEquals("10:15 AM", next.getStringExtra("open_time"))
        assertEquals("11:15 AM", next.getStringExtra("close_time"))
        // Row 3 is a closed market, so it only shows a toast and starts nothing.
        rv.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals("Market is closed", toast)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun drawerShowsUserAndOpensItsScreens() {
        val h = home().get()
        assertEquals("Hi : Demo User", h.userName.text.toString())
        assertEquals("9876543210", h.userMobile.text.toString())
        // Setting another mode first shows that the passbook entry itself switches screenType back
        // to "passbook".
        Transactions.screenType = "depositehistory"
        for ((id, cls) in listOf(R.id.navmyBids to MyBids::class.java, R.id.navPassbook to Transactions::class.java,
            R.id.navFunds to Funds::class.java, R.id.navCharts to ChartMenu::class.java, R.id.navSettings to Profile::class.java,
            R.id.navHowToPlay to WebView::class.java)) {
            h.click(id); started(cls)
        }
        assertEquals("passbook", Transactions.screenType)
        h.click(R.id.navshareApp)
        val share = nextStarted()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://example.com/app", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun drawerLanguageDialogSavesAndRecreatesInThatLocale() {
        val c = home()
        val first = c.get()
        first.click(R.id.navChooseLanguage)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // The controller's activity changes identity, which shows the choice recreated home.
        waitUntil { c.get() !== first }
        assertEquals("hi", app.getSharedPreferences("settings", 0).getString("language", ""))
        assertEquals("hi", c.get().resources.configuration.locales[0].language)
    }

    @Test
    fun logoutKeepsOnlyTheLanguageChoice() {
        val h = home().get()
        prefs.edit().putString("selected_language_code", "mr").commit()
        h.click(R.id.navLogOut)
        started(Splash::class.java)
        assertTrue(h.isFinishing)
        assertNull(prefs.getString("login", null))
        assertNull(prefs.getString("mobile", null))
        // Logout clears the login and mobile values but keeps both language settings.
        assertTrue(prefs.getBoolean("language_selected", false))
        assertEquals("mr", prefs.getString("selected_language_code", ""))
    }

    @Test
    fun homeAsksForNotificationPermissionWithoutPlayServices() {
        val h = home().get()
        // Exactly one permission is requested, for posting notifications.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(h).lastRequestedPermission.requestedPermissions.toList())
        // Home stays open after asking for the permission.
        assertFalse(h.isFinishing)
    }

    @Test
    fun closeDialogChecksThePin() {
        loggedIn()
        prefs.edit().putString("m_pin", "1234").commit()
        // The "m_pin" extra makes home show the PIN dialog over the loaded markets.
        val h = launch(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("m_pin", "pin"))
        waitUntil { h.marketList.size == 4 }
        val d = ShadowDialog.getLatestDialog()
        val pin = d.findViewById<EditText>(R.id.mpinEditText)
        // A two-digit PIN fails the length check, and a wrong four-digit PIN fails the comparison
        // with the stored "1234".
        for ((typed, msg) in listOf("12" to "Enter Valid PIN Number 4", "9999" to "Your PIN is not correct")) {
            pin.setText(typed); d.findViewById<View>(R.id.submitMpinBtn).performClick()
            assertEquals(msg, toast)
        }
        // Neither refusal closes the dialog.
        assertTrue(d.isShowing)
        // The forgot link opens the same chat intent as the help cards.
        d.findViewById<View>(R.id.titleTextForgot).performClick()
        assertWhatsApp(nextStarted())
        pin.setText("1234"); d.findViewById<View>(R.id.submitMpinBtn).performClick()
        // The stored PIN closes the dialog.
        assertFalse(d.isShowing)
    }

    @Test
    fun helpDialogCallsOrOpensWhatsApp() {
        val h = home().get()
        // The help dialog is opened directly, with no tap on any view.
        h.showHelpDialog()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.layCall).performClick()
        val call = nextStarted()
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel", call.scheme)
        // The dial URI keeps the "+" that the chat links trim.
        assertEquals("+911234567890", call.data!!.schemeSpecificPart)
        d.findViewById<View>(R.id.laywhatsapphelp).performClick()
        assertWhatsApp(nextStarted())
    }
}
