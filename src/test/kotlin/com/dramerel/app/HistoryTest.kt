/*
 * Covers the history and information screens: bid and winning history with date filters, the three
 * chart screens, game rates, the profile form and the how-to-play page. Most tests seed the fake
 * server, open a screen and wait until shownText matches the whole visible list, because loading
 * is asynchronous. Other tests stop the server, or answer every request with a bare refusal, to
 * check that lists clear or survive instead of showing stale rows or crashing.
 */
package com.dramerel.app

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.dramerel.app.galidisawar.GalidisawarChartActivity
import com.dramerel.app.screen.*
import com.dramerel.app.starline.StarlineActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class HistoryTest : AppTest() {
    private val today get() = Common(app).currentDate

    @Test
    fun myBidsListsBidsAndWinsInTheDateRange() {
        loggedIn()
        fun bid(id: String, digit: String) = JSONObject().put("phone_number", "9876543210").put("date", today).put("bid_id", id)
            .put("game_name", "SUNRISE DAY").put("game_type", "Single Digit").put("session", "Open").put("open_digit", digit)
            .put("open_pana", "").put("close_digit", "").put("close_pana", "").put("points", "10").put("points_action", "10")
        // Two bids dated today, differing only in id and digit.
        server.bids += listOf(bid("1", "1"), bid("2", "5"))
        val my = launch(MyBids::class.java)
        my.findViewById<View>(R.id.bidHistory).performClick()
        val bids = follow<BidHistory>()
        val row = "SUNRISE DAY\nType: Single Digit   Session: Open\nOpen Digit: %s\n10\n$today\n"
        // The list shows bid 2 (digit 5) above bid 1 (digit 1), the reverse of the order in which
        // they were inserted.
        waitUntil { shownText(bids) == row.format("5") + row.format("1") }
        pickDate(bids, R.id.ivCalander, 2025, 1, 1)
        pickDate(bids, R.id.ivCalander1, 2025, 1, 31)
        bids.findViewById<View>(R.id.btFilter).performClick()
        // A range that excludes today yields both the toast and an empty list, not the rows shown
        // before.
        waitUntil { toast == "No data found" && shownText(bids) == "" }

        my.findViewById<View>(R.id.winningHistory).performClick()
        val wins = follow<WinningHistory>()
        // Only bid 1 appears among the wins. Its 95 matches 10 points at the Single Digit rate of
        // 10/95 that gameRatesListsEveryRate checks.
        waitUntil { shownText(wins) == "SUNRISE DAY\nType: Single Digit   Session: Open   Points: 10\nOpen Digit: 1\n95\n$today\n" }
        wins.findViewById<View>(R.id.btFilter).performClick()
        // This screen's message capitalises "Select", unlike the passbook's.
        assertEquals("Please Select From & To Date", toast)
        pickDate(wins, R.id.ivCalander, 2025, 1, 1)
        pickDate(wins, R.id.ivCalander1, 2025, 1, 31)
        wins.findViewById<View>(R.id.btFilter).performClick()
        waitUntil { shownText(wins) == "" }
        // today is in year-month-day form, so splitting it gives the numbers pickDate expects for
        // a range covering only today.
        val (y, m, d) = today.split("-").map { it.toInt() }
        pickDate(wins, R.id.ivCalander, y, m, d)
        pickDate(wins, R.id.ivCalander1, y, m, d)
        wins.findViewById<View>(R.id.btFilter).performClick()
        waitUntil { shownText(wins).startsWith("SUNRISE DAY") }
        server.stop()
        wins.findViewById<View>(R.id.btFilter).performClick()
        // With the server stopped, the failed reload clears the list instead of keeping the last
        // result.
        waitUntil { shownText(wins) == "" }
    }

    @Test
    fun chartsShowNoOldRowsWhenAReloadFails() {
        // The chart screens read their market from static fields, so these are set before the
        // activities are built.
        Charts.gameName = "SUNRISE DAY"
        GalidisawarChartActivity.gameName = "GALI EAST"
        StarChartActivity.gameName = "STAR 11 AM"
        val charts = listOf(Charts::class.java, GalidisawarChartActivity::class.java, StarChartActivity::class.java)
            .map { Robolectric.buildActivity(it).setup() }
        // childCount counts attached rows, which is what the user sees, rather than the adapter's
        // item count.
        val rows = { c: ActivityController<out Activity> -> c.get().findViewById<RecyclerView>(R.id.recyclerview).childCount }
        charts.forEach { waitUntil { rows(it) > 0 } }
        server.stop()
        // A pause and resume triggers a reload. Against the stopped server, each chart must drop
        // to zero rows.
        charts.forEach { it.pause().resume(); waitUntil { rows(it) == 0 } }
    }

    @Test
    fun listsOutliveARefusalWithoutResult() {
        loggedIn()
        // Every request now gets a bare refusal, a success flag of "0" with no data.
        answerEverything("""{"success":"0"}""")
        Charts.gameName = "SUNRISE DAY"
        var answered = 0
        // The listener counts finished requests on the app's shared queue, so each screen is known
        // to have handled its reply without crashing.
        val counter = RequestQueue.RequestFinishedListener<Any> { answered++ }
        Common.requestQueue(app).addRequestFinishedListener(counter)
        fun open(cls: Class<out Activity>) {
            val before = answered
            launch(cls)
            // Waiting for a count above the earlier value ties each finished request to the screen
            // just launched.
            waitUntil { answered > before }
        }
        listOf(ChartMenu::class.java, GameRates::class.java, Charts::class.java, StarlineActivity::class.java).forEach(::open)
        for (type in listOf("passbook", "depositehistory")) {
            Transactions.screenType = type
            open(Transactions::class.java)
        }
        // Removing the listener keeps later requests out of this test's counter.
        Common.requestQueue(app).removeRequestFinishedListener(counter)
    }

    @Test
    fun chartMenuFiltersNamesAndOpensTheChart() {
        val menu = launch(ChartMenu::class.java)
        // The set holds "" because the text ends with a newline and lines() yields a final empty
        // entry. The order of rows is not checked.
        waitUntil { shownText(menu).lines().toSet() == setOf("GOLDEN NOON", "SUNRISE DAY", "MOON LIGHT", "CITY NIGHT", "") }
        menu.findViewById<EditText>(R.id.tfFilter).setText("sun")
        // The filter matches case-insensitively, since "sun" keeps only SUNRISE DAY.
        waitUntil { shownText(menu) == "SUNRISE DAY\n" }
        menu.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(0).performClick()
        val chart = follow<Charts>()
        // Each chart row has a date line, an open and close result line, and two further texts
        // that are empty here.
        waitUntil { shownText(chart) == "2025-01-06\nOpen: 128-1   Close: 370-0\n\n\n2025-01-07\nOpen: 459-8   Close: 236-1\n\n\n" }
    }

    @Test
    fun gameRatesListsEveryRate() {
        val holder = launch(GameRates::class.java).findViewById<LinearLayout>(R.id.rateHolder)
        waitUntil { holder.childCount == 8 }
        // Children 0 and 6 are the first and seventh of the eight rates, each shown as
        // points/winnings.
        assertEquals("Single Digit - 10/95\nFull Sangam - 10/100000\n", shownText(holder.getChildAt(0)) + shownText(holder.getChildAt(6)))
    }

    @Test
    fun profileFillsTheFormAndValidatesIt() {
        loggedIn()
        val p = launch(Profile::class.java)
        val (name, email, mobile) = listOf(R.id.etName, R.id.etEmail, R.id.tfMobileNo).map { p.findViewById<EditText>(it) }
        waitUntil { name.text.toString() == "Demo User" }
        assertEquals("demo@example.com 9876543210", "${email.text} ${mobile.text}")
        val update = p.findViewById<View>(R.id.btUpdateProfile)
        for ((field, value, why) in listOf(Triple(name, "", "Enter Name"), Triple(email, "", "Enter E-Mail"), Triple(mobile, "98765", "Enter Valid Mobile No"))) {
            val old = field.text.toString()
            // Restoring the old value after each case means every refusal is caused by that one
            // field.
            field.setText(value); update.performClick(); assertEquals(why, toast); field.setText(old)
        }
        update.performClick()
        // With every field valid again, the form passes validation.
        assertEquals("Validated Successfully", toast)
    }

    @Test
    fun howToPlayLoadsTheEmbedLink() {
        // The how-to-play link is copied from the server's settings into prefs, where the WebView
        // screen reads it.
        prefs.edit().putString("how_to_play", server.data.getJSONObject("settings").getString("how_to_play")).commit()
        val web = launch(com.dramerel.app.screen.WebView::class.java).findViewById<WebView>(R.id.webView)
        assertEquals("https://www.youtube.com/embed/demo", shadowOf(web).lastLoadedUrl)
    }
}
