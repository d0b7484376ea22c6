/*
 * Drives the betting screens from start to finish. A game-type tile opens a bet screen, a bid is
 * typed and submitted, and the test checks that the toast, the wallet cached in prefs, the wallet
 * shown on screen and the server's user record all drop by the stake. Only then does it look for
 * the bid in the history list. BetScreens supplies view helpers, gameTypes and submitted are
 * shared by the two tests that place bids, and singleBetRefusals covers the client-side checks and
 * a refusal from the server.
 */
package com.dramerel.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dramerel.app.screen.BetBulkActivity
import com.dramerel.app.screen.BidHistory
import com.dramerel.app.screen.GameTypes
import com.dramerel.app.screen.SingleBet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Screen helpers of the bet and section tests. */
abstract class BetScreens : AppTest() {
    /** Non-empty texts under [v], joined by spaces. */
    fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).map { texts(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else (v as? TextView)?.text?.toString() ?: ""

    /** Waits until the list [id] of [a] holds [n] items and shows some, and returns its texts. */
    fun listed(a: Activity, n: Int, id: Int = R.id.recyclerview): String {
        val rv = a.findViewById<RecyclerView>(id)
        // Both conditions are needed because the adapter can report n items before layout has
        // attached any rows, and texts only walks attached children, so it would return an empty
        // string.
        waitUntil { rv.adapter!!.itemCount == n && rv.childCount > 0 }
        return texts(rv)
    }

    /**
     * Each helper looks the view up again on every call, so an id missing from the layout fails
     * with an exception instead of being skipped.
     */
    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}

class BetTest : BetScreens() {
    private fun gameTypes(type: Int): Activity {
        loggedIn()
        val i = Intent(app, GameTypes::class.java).putExtra("open_time", "10:15 AM").putExtra("close_time", "11:15 AM")
            .putExtra("games_name", "SUNRISE DAY")
        // The extras carry the market name and times into GameTypes, and the market name reappears
        // in the bet screen's title. The activity follow() hands back is the screen this tile
        // click opened.
        launch(GameTypes::class.java, i).click(type)
        return follow()
    }

    private fun submitted(a: Activity, wallet: String) {
        a.click(R.id.btSubmit)
        // The bid reaches the fake server asynchronously, so the toast is awaited before any
        // wallet value is read.
        waitUntil { toast == "Bid placed successfully" }
        assertEquals(wallet, prefs.getString("wallet", ""))
        assertEquals("Wallet: $wallet", a.text(R.id.tvWallet))
        // The server keeps the balance as a double, so the string is converted and compared with
        // zero tolerance: "950" becomes 950.0.
        assertEquals(wallet.toDouble(), server.users.getValue("9876543210").wallet, 0.0)
    }

    @Test
    fun singleBetFromGameTypesLandsInBidHistory() {
        val bet = gameTypes(R.id.singlePanna)
        assertTrue(bet is SingleBet)
        assertEquals("SUNRISE DAY Single Pana", bet.text(R.id.tvTitle) + " " + bet.text(R.id.tvType))
        // Checking Close makes the stored bid fill only the close columns, which the history row
        // check below relies on.
        bet.findViewById<RadioButton>(R.id.rbClose).isChecked = true
        bet.type(R.id.etNumber, "128")
        bet.type(R.id.etPoints, "50")
        // 50 points taken from the seeded 1000 leaves 950.
        submitted(bet, "950")
        val row = listed(launch(BidHistory::class.java), 1)
        assertTrue(row, row.contains("Type: Single Pana   Session: Close") && row.contains("Close Pana: 128") && !row.contains("Open"))
    }

    @Test
    fun bulkBetFromGameTypesLandsInBidHistory() {
        val bet = gameTypes(R.id.spMotorBulk)
        assertTrue(bet is BetBulkActivity)
        bet.type(R.id.etNumber, "1234")
        bet.type(R.id.etPoints, "10")
        bet.click(R.id.btAdd)
        // The digits 1234 expand into every three-digit combination in order (123, 124, 134, 234),
        // giving 4 bids of 10 points, a total of 40 and a wallet of 1000 − 40 = 960.
        assertEquals("Bids: 4   Total: 40", bet.text(R.id.tvTotal))
        submitted(bet, "960")
        assertEquals(listOf("123", "124", "134", "234"), server.bids.map { it.getString("open_pana") })
        // Bulk bids are stored as Single Pana in the Open session even though no session was
        // chosen on the screen.
        assertTrue(server.bids.all { it.getString("game_type") == "Single Pana" && it.getString("session") == "Open" })
        listed(launch(BidHistory::class.java), 4)
    }

    @Test
    fun singleBetRefusals() {
        loggedIn()
        val bet = launch(SingleBet::class.java, Intent(app, SingleBet::class.java).putExtra("games_name", "SUNRISE DAY").putExtra("type", "Jodi Digit"))
        // For Jodi Digit the session choice is hidden, since a jodi carries no Open or Close
        // session.
        assertEquals(View.GONE, bet.findViewById<View>(R.id.rgSession).visibility)
        bet.type(R.id.etPoints, "10")
        bet.type(R.id.etNumber, "7")
        bet.click(R.id.btSubmit)
        // A single digit fails the two-digit jodi check before points or wallet are looked at.
        assertEquals("Enter a valid jodi (00-99)", toast)
        bet.type(R.id.etNumber, "07")
        bet.type(R.id.etPoints, "1001")
        bet.click(R.id.btSubmit)
        // 1001 points exceed the cached wallet of 1000, so the client refuses without contacting
        // the server.
        assertEquals("Insufficient wallet balance", toast)
        // the server's refusal is shown and the wallet kept
        prefs.edit().putString("mobile", "1111111111").commit()
        bet.type(R.id.etPoints, "10")
        bet.click(R.id.btSubmit)
        waitUntil { toast == "User not found" }
        assertEquals("1000", prefs.getString("wallet", ""))
        assertTrue(server.bids.isEmpty())
    }
}
