/*
 * Places one starline bid, a digit or a pana depending on marketType, on the market in gameResult.
 * Both are companion fields that the calling screen must set before starting this activity, since
 * onCreate reads them at once. Submit validates with BetRules, then posts flat fields to
 * place_starline_bid.php instead of the JSON bids array the main bet screens use.
 */
package com.dramerel.app.starline

import android.os.Bundle
import com.dramerel.app.Common
import com.dramerel.app.databinding.ActivityStarlineAddBidBinding
import com.dramerel.app.models.GameResult
import com.dramerel.app.screen.BaseActivity
import com.dramerel.app.screen.BetRules
import com.dramerel.app.screen.postWalletRequest

/** A starline bid (digit or pana by marketType) on gameResult's market, placed with place_starline_bid.php. */
class StarlineAddBidActivity : BaseActivity() {
    /**
     * These are shared across instances, and submit reads gameResult when it runs, so a later
     * assignment changes what an open screen sends.
     */
    companion object {
        lateinit var gameResult: GameResult
        lateinit var marketType: String
    }

    private lateinit var binding: ActivityStarlineAddBidBinding
    private lateinit var cmn: Common

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStarlineAddBidBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)
        binding.tvTitle.text = "${gameResult.games_name} - $marketType"
        binding.tvWallet.text = "Wallet: " + cmn.preference.getString("wallet", "0")
        binding.etNumber.hint = if (marketType == BetRules.SD) "Digit" else "Pana"
        binding.backBt.setOnClickListener { finish() }
        binding.btSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        val number = binding.etNumber.text.toString().trim()
        val points = binding.etPoints.text.toString().trim()
        val error = BetRules.checkNumber(marketType, number) ?: BetRules.checkPoints(cmn.preference, points)
        if (error != null) return cmn.showToast(error)
        val digit = marketType == BetRules.SD
        // The number goes in digit for Single Digit and in pana otherwise; the other field is sent
        // empty.
        val params = mapOf("game_name" to gameResult.games_name, "game_type" to marketType,
            "digit" to if (digit) number else "", "pana" to if (digit) "" else number, "points" to points)
        postWalletRequest(this, cmn, "place_starline_bid.php", params) { wallet ->
            binding.tvWallet.text = "Wallet: $wallet"
            binding.etNumber.setText("")
            binding.etPoints.setText("")
        }
    }
}
