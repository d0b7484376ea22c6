package com.dramerel.app

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dramerel.app.screen.DepositeFund
import com.dramerel.app.screen.Jeckpot
import com.dramerel.app.screen.SpinWheelActivity
import com.dramerel.app.screen.Wallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GamesTest : AppTest() {
    /** Refusals, one spin of 100 that settles with the server's wallet equal to the shown one, then Add money. */
    private fun play(cls: Class<out Activity>, playId: Int) {
        loggedIn()
        val game = launch(cls)
        val balance = game.findViewById<TextView>(R.id.balanceText)
        val input = game.findViewById<EditText>(R.id.bidInput)
        val result = game.findViewById<TextView>(R.id.resultText)
        val button = game.findViewById<Button>(playId)
        waitUntil { balance.text.toString() == "Wallet ₹1000.0" }
        for ((bid, why) in listOf("" to "Enter a valid amount", "0" to "Enter a valid amount", "1001" to "Not enough balance!")) {
            input.setText(bid)
            button.performClick()
            assertEquals(why, result.text.toString())
        }
        assertEquals("Wallet ₹1000.0", balance.text.toString())
        input.setText("100")
        button.performClick()
        assertEquals("Wallet ₹900.0", balance.text.toString())
        waitUntil { button.isEnabled && result.text.toString() != "Spinning..." }
        val won = Regex("₹(\\d+)").find(result.text)?.groupValues?.get(1)?.toDouble() ?: 0.0
        assertEquals("Wallet ₹${900 + won}", balance.text.toString())
        waitUntil { server.users.getValue("9876543210").wallet == 900 + won }
        game.findViewById<Button>(R.id.addMoneyButton).performClick()
        assertEquals(DepositeFund::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun jackpotSettlesWithServerWallet() = play(Jeckpot::class.java, R.id.bidButton)

    @Test
    fun spinWheelSettlesWithServerWallet() = play(SpinWheelActivity::class.java, R.id.spinButton)

    @Test
    fun walletRules() {
        val w = Wallet(100.0)
        assertTrue(w.canAffordBid(100.0))
        assertFalse(w.canAffordBid(100.5))
        assertFalse(w.placeBet(150.0))
        assertEquals(100.0, w.balance, 0.0)
        assertTrue(w.placeBet(100.0))
        assertEquals(0.0, w.balance, 0.0)
        w.addBalance(50.0)
        w.addWinnings(25.0)
        assertEquals(75.0, w.balance, 0.0)
    }
}
