/*
 * Plays Jeckpot and SpinWheelActivity, two wallet games that share view ids for balance, bid input
 * and result, and checks that the on-screen balance and the server wallet agree after a round.
 * play runs the refusals and then one round, and round debits 100 at once, waits for the outcome
 * and reads any win from the result text. Other tests cover a deposit made mid-game, a server
 * without the user, and the arithmetic of the Wallet class.
 */
package com.dramerel.app

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dramerel.app.screen.Jeckpot
import com.dramerel.app.screen.SpinWheelActivity
import com.dramerel.app.screen.Wallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class GamesTest : AppTest() {
    /** Refusals, then one round of 100. */
    private fun play(cls: Class<out Activity>, playId: Int) {
        loggedIn()
        val game = launch(cls)
        val balance = game.findViewById<TextView>(R.id.balanceText)
        val input = game.findViewById<EditText>(R.id.bidInput)
        val result = game.findViewById<TextView>(R.id.resultText)
        val button = game.findViewById<Button>(playId)
        // The balance is printed from a Double, hence the ".0". The wait covers the asynchronous
        // wallet fetch.
        waitUntil { balance.text.toString() == "Wallet ₹1000.0" }
        // Empty and zero bids share one message. 1001 exceeds the 1000 wallet, so it is refused
        // locally.
        for ((bid, why) in listOf("" to "Enter a valid amount", "0" to "Enter a valid amount", "1001" to "Not enough balance!")) {
            input.setText(bid)
            button.performClick()
            assertEquals(why, result.text.toString())
        }
        // A refused bid leaves the shown balance unchanged.
        assertEquals("Wallet ₹1000.0", balance.text.toString())
        round(game, playId, 1000.0)
    }

    /** One round of 100 from [before]: the screen and then the server's wallet settle at the same balance. */
    private fun round(game: Activity, playId: Int, before: Double) {
        val balance = game.findViewById<TextView>(R.id.balanceText)
        val result = game.findViewById<TextView>(R.id.resultText)
        val button = game.findViewById<Button>(playId)
        game.findViewById<EditText>(R.id.bidInput).setText("100")
        button.performClick()
        // The stake is taken from the shown balance as soon as the button is clicked, before any
        // outcome, so 1000 becomes 900.
        assertEquals("Wallet ₹${before - 100}", balance.text.toString())
        // While a round runs, the button is disabled and the result reads "Spinning...", so both
        // conditions together mark the end of the round.
        waitUntil { button.isEnabled && result.text.toString() != "Spinning..." }
        // Any win is the first ₹ amount in the result text, and no match counts as a loss of 0.
        // For example, a result holding ₹250 gives 1000 − 100 + 250 = 1150.
        val won = Regex("₹(\\d+)").find(result.text)?.groupValues?.get(1)?.toDouble() ?: 0.0
        assertEquals("Wallet ₹${before - 100 + won}", balance.text.toString())
        // The server update arrives after the screen settles, so it is awaited separately.
        waitUntil { server.users.getValue("9876543210").wallet == before - 100 + won }
    }

    @Test
    fun jackpotSettlesWithServerWallet() = play(Jeckpot::class.java, R.id.bidButton)

    @Test
    fun spinWheelSettlesWithServerWallet() = play(SpinWheelActivity::class.java, R.id.spinButton)

    @Test
    fun depositThroughAddMoneyCountsInTheGamesNextRound() {
        val home = home().get()
        for ((card, playId) in listOf(R.id.cardJackpot to R.id.bidButton, R.id.cardSpinWheel to R.id.spinButton)) {
            home.findViewById<View>(card).performClick()
            val open = nextStarted()
            // The started intent is built into a live controller, so the game can be paused,
            // stopped and restarted around the deposit as if the user had left and returned.
            val c = Robolectric.buildActivity(Class.forName(open.component!!.className).asSubclass(Activity::class.java), open).setup()
            val before = server.users.getValue("9876543210").wallet
            waitUntil { c.get().findViewById<TextView>(R.id.balanceText).text.toString() == "Wallet ₹$before" }
            c.get().findViewById<View>(R.id.addMoneyButton).performClick()
            // Stopping the game stands for leaving it to add money. The follow() result in the
            // next line is the deposit screen that addMoneyButton opened.
            c.pause().stop()
            payByUpi(follow(), "txnId=1&Status=SUCCESS&responseCode=00")
            waitUntil { server.users.getValue("9876543210").wallet == before + 500 }
            c.restart().resume()
            // The credited 500 shows only after restart and resume, which means the game reloads
            // its balance when it comes back.
            waitUntil { c.get().findViewById<TextView>(R.id.balanceText).text.toString() == "Wallet ₹${before + 500}" }
            round(c.get(), playId, before + 500)
        }
    }

    @Test
    fun gamesRefuseBidsBeforeAWalletAndTellOfARefusedUpdate() {
        loggedIn()
        // Without the user the wallet fetch fails, so the game has no balance to bid from.
        val user = server.users.remove("9876543210")!!
        for ((cls, playId) in listOf(Jeckpot::class.java to R.id.bidButton, SpinWheelActivity::class.java to R.id.spinButton)) {
            val game = launch(cls)
            // The click below runs only after the latest dialog has closed.
            waitUntil { !ShadowDialog.getLatestDialog().isShowing }
            game.findViewById<EditText>(R.id.bidInput).setText("100")
            game.findViewById<Button>(playId).performClick()
            // With no wallet loaded, any bid fails the balance check.
            assertEquals("Not enough balance!", game.findViewById<TextView>(R.id.resultText).text.toString())
        }
        server.users[user.phone] = user
        val spin = launch(SpinWheelActivity::class.java)
        waitUntil { spin.findViewById<TextView>(R.id.balanceText).text.toString() == "Wallet ₹1000.0" }
        // The user is removed only after the balance has loaded, so the local check passes and the
        // refusal comes from the server's wallet update.
        server.users.remove(user.phone)
        spin.findViewById<EditText>(R.id.bidInput).setText("100")
        spin.findViewById<Button>(R.id.spinButton).performClick()
        waitUntil { toast == "User not found" }
    }

    @Test
    fun walletRules() {
        val w = Wallet(100.0)
        // canAffordBid accepts a bid equal to the balance and rejects anything above it, even by
        // 0.5.
        assertTrue(w.canAffordBid(100.0))
        assertFalse(w.canAffordBid(100.5))
        // A failed placeBet returns false and leaves the balance untouched.
        assertFalse(w.placeBet(150.0))
        assertEquals(100.0, w.balance, 0.0)
        assertTrue(w.placeBet(100.0))
        assertEquals(0.0, w.balance, 0.0)
        w.addBalance(50.0)
        w.addWinnings(25.0)
        // addBalance and addWinnings both add to the balance: 0 + 50 + 25 = 75.
        assertEquals(75.0, w.balance, 0.0)
    }
}
