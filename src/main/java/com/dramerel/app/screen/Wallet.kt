/*
 * Keeps a balance in memory; placeBet deducts a bid only when canAffordBid passes, and otherwise
 * returns false with the balance unchanged.
 */
package com.dramerel.app.screen

data class Wallet(
    var balance: Double = 0.0
) {
    fun canAffordBid(bid: Double): Boolean {
        return balance >= bid
    }

    fun addBalance(amount: Double) {
        balance += amount
    }

    fun placeBet(bid: Double): Boolean {
        return if (canAffordBid(bid)) {
            balance -= bid
            true
        } else {
            false
        }
    }

    fun addWinnings(win: Double) {
        balance += win
    }
}
