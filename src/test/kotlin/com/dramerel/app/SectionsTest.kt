/*
 * Drives the starline and galidisawar screens: market lists, charts, rates, bid entry, and the bid
 * and win histories. The helpers move between screens by clicking and then calling follow for the
 * activity that opened, so each follow must come after its click. Bid tests start from loggedIn
 * and check the wallet both in prefs and on the server. The refusal test checks that rejected
 * entries leave both server bid lists empty.
 */
package com.dramerel.app

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dramerel.app.galidisawar.GalidisawarActivity
import com.dramerel.app.galidisawar.GalidisawarBidActivity
import com.dramerel.app.galidisawar.GalidisawarBidHistoryActivity
import com.dramerel.app.galidisawar.GalidisawarChartActivity
import com.dramerel.app.galidisawar.GalidisawarGameTypeActivity
import com.dramerel.app.galidisawar.GalidisawarWinHistoryActivity
import com.dramerel.app.models.GalidisawarModel
import com.dramerel.app.models.GameResult
import com.dramerel.app.screen.StarChartActivity
import com.dramerel.app.starline.StarWinActivity
import com.dramerel.app.starline.StarlineActivity
import com.dramerel.app.starline.StarlineAddBidActivity
import com.dramerel.app.starline.StarlineBidHistoryActivity
import com.dramerel.app.starline.StarlineGameTypeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Starline and galidisawar: market lists, charts, bids and their histories. */
class SectionsTest : BetScreens() {
    private fun row(list: Activity, n: Int, i: Int) = list.findViewById<RecyclerView>(R.id.rvGame).also { listed(list, n, R.id.rvGame) }.getChildAt(i)

    /**
     * Places one bid from a market list in this order: open the first row, pick the type button on
     * the next screen, then fill number and points on the bid screen and submit. The bid screen is
     * returned so callers can read its title and wait for the toast.
     */
    private fun <T : Activity> bid(list: Activity, n: Int, type: Int, number: String, points: String): T {
        row(list, n, 0).performClick()
        follow<Activity>().click(type)
        val bid = follow<T>()
        bid.type(R.id.etNumber, number)
        bid.type(R.id.etPoints, points)
        bid.click(R.id.btSubmit)
        return bid
    }

    /**
     * Clicks a history card on the list screen, follows the screen it opens and returns that
     * screen's texts, which are read as one row.
     */
    private fun history(list: Activity, card: Int) = listed(list.also { it.click(card) }.let { follow<Activity>() }, 1)

    @Test
    fun starlineMarketsAndChart() {
        val list = launch(StarlineActivity::class.java)
        val shown = listed(list, 2, R.id.rvGame)
        assertTrue(shown, shown.contains("STAR 11 AM 236-1 11:00 AM Market Open") && shown.contains("STAR 01 PM 145-0"))
        row(list, 2, 0).findViewById<View>(R.id.tvChart).performClick()
        val chart = follow<StarChartActivity>()
        assertEquals("2025-01-06 236-1 2025-01-07 145-0", listed(chart, 2))
    }

    @Test
    fun galidisawarMarketsRatesAndChart() {
        val list = launch(GalidisawarActivity::class.java)
        val shown = listed(list, 2, R.id.rvGame)
        assertTrue(shown, shown.startsWith("GALI EAST 47 11:30 PM Market Open"))
        // Joins the second market's name with its left and right digits, so 2 and 9 give 29.
        assertEquals("DESAWAR WEST 29", list.marketList[1].let { it.games_name + " " + it.left_digit + it.right_digit })
        val rates = list.findViewById<LinearLayout>(R.id.containerLayout)
        // The rate rows are filled in separately, so the test waits for all three before reading
        // them.
        waitUntil { rates.childCount == 3 }
        assertEquals("Left Digit - 10/95 Right Digit - 10/95 Jodi Digit - 10/950", texts(rates))
        row(list, 2, 0).findViewById<View>(R.id.tvChart).performClick()
        assertEquals("2025-01-06 47", listed(follow<GalidisawarChartActivity>(), 1))
    }

    @Test
    fun starlineBidLandsInHistoryAndWins() {
        loggedIn()
        val list = launch(StarlineActivity::class.java)
        val bid = bid<StarlineAddBidActivity>(list, 2, R.id.singleDigit, "1", "20")
        assertEquals("STAR 11 AM - Single Digit", bid.text(R.id.tvTitle))
        waitUntil { toast == "Bid placed successfully" }
        // 980 is the 1000 wallet less the 20-point bid; it is checked both in prefs and in the
        // server's user record.
        assertEquals("980", prefs.getString("wallet", ""))
        assertEquals(980.0, server.users.getValue("9876543210").wallet, 0.0)
        assertTrue(history(list, R.id.cardBidHistory).startsWith("STAR 11 AM Type: Single Digit Digit: 1 20"))
        assertTrue(history(list, R.id.cardWinHistory).contains("Digit: 1 190"))
    }

    @Test
    fun galidisawarBidLandsInHistoryAndWins() {
        loggedIn()
        val list = launch(GalidisawarActivity::class.java)
        val bid = bid<GalidisawarBidActivity>(list, 2, R.id.leftDigit, "4", "20")
        assertEquals("GALI EAST - Left Digit", bid.text(R.id.tvTitle))
        waitUntil { toast == "Bid placed successfully" }
        assertEquals("980", prefs.getString("wallet", ""))
        // Both history rows carry today's date as Common formats it, so the expected text is built
        // at run time.
        val (row, today) = "GALI EAST Type: Left Digit Left Digit: 4" to Common(app).currentDate
        assertEquals("$row 20 $today", history(list, R.id.cardBidHistory))
        // The win pays 190 on 20 points, which is 20 × 95 / 10 under the 10/95 left digit rate
        // listed above.
        assertEquals("$row 190 $today", history(list, R.id.cardWinHistory))
    }

    @Test
    fun sectionBidRefusals() {
        loggedIn()
        // The type screen is launched directly rather than from the list, so its market is set on
        // the companion first.
        StarlineGameTypeActivity.gameResult = GameResult().apply { games_name = "STAR 11 AM" }
        val star = launch(StarlineGameTypeActivity::class.java).also { it.click(R.id.tripplePanna) }.let { follow<Activity>() }
        fun refused(a: Activity, number: String, points: String, msg: String) {
            a.type(R.id.etNumber, number); a.type(R.id.etPoints, points); a.click(R.id.btSubmit)
            assertEquals(msg, toast)
        }
        refused(star, "", "10", "Enter number")
        // 123 fails the triple pana check while 555 passes it, so the later calls reach the points
        // checks in turn: empty, below 10, then above 10000.
        refused(star, "123", "10", "Enter a valid triple pana")
        refused(star, "555", "", "Enter points")
        refused(star, "555", "5", "Minimum points is 10")
        refused(star, "555", "10001", "Maximum points is 10000")
        GalidisawarGameTypeActivity.galidisawarModel = GalidisawarModel().apply { games_name = "GALI EAST" }
        val gali = launch(GalidisawarGameTypeActivity::class.java).also { it.click(R.id.leftDigit) }.let { follow<Activity>() }
        // 47 has two digits, so the left digit check refuses it.
        refused(gali, "47", "10", "Enter a valid digit (0-9)")
        refused(gali, "4", "1001", "Insufficient wallet balance")
        assertTrue(server.starlineBids.isEmpty() && server.galidisawarBids.isEmpty())
    }
}
