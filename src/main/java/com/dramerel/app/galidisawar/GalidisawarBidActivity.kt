/*
 * The screen for one galidisawar bid. The caller must set both companion properties before
 * starting it, or reading them throws. submit validates the input, splits the number into left and
 * right digits by market type and posts the bid. On success the callback shows the new wallet and
 * clears the inputs.
 */
package com.dramerel.app.galidisawar

import android.os.Bundle
import com.dramerel.app.Common
import com.dramerel.app.databinding.ActivityGalidisawarBidBinding
import com.dramerel.app.models.GalidisawarModel
import com.dramerel.app.screen.BaseActivity
import com.dramerel.app.screen.BetRules
import com.dramerel.app.screen.postWalletRequest

/** A galidisawar bid (Left Digit, Right Digit or Jodi Digit) on galidisawarModel's market, via place_galidisawar_bid.php. */
class GalidisawarBidActivity : BaseActivity() {
    /**
     * Shared, static state that the previous screen fills in.
     */
    companion object {
        lateinit var galidisawarModel: GalidisawarModel
        lateinit var marketType: String
    }

    private lateinit var binding: ActivityGalidisawarBidBinding
    private lateinit var cmn: Common

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalidisawarBidBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)
        binding.tvTitle.text = "${galidisawarModel.games_name} - $marketType"
        // Reads the cached "wallet" preference, defaulting to "0".
        binding.tvWallet.text = "Wallet: " + cmn.preference.getString("wallet", "0")
        binding.etNumber.hint = if (marketType == BetRules.JD) "Jodi" else "Digit"
        binding.backBt.setOnClickListener { finish() }
        binding.btSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        val number = binding.etNumber.text.toString().trim()
        val points = binding.etPoints.text.toString().trim()
        // The points are checked only when the number check returns null; the first error found is
        // shown.
        val error = BetRules.checkNumber(marketType, number) ?: BetRules.checkPoints(cmn.preference, points)
        if (error != null) return cmn.showToast(error)
        val jodi = marketType == BetRules.JD
        // Jodi "47" gives left "4" and right "7"; Left Digit "4" gives left "4" and an empty
        // right; any other type sends both empty.
        val left = if (jodi) number.take(1) else if (marketType == "Left Digit") number else ""
        val right = if (jodi) number.drop(1) else if (marketType == "Right Digit") number else ""
        val params = mapOf("game_name" to galidisawarModel.games_name, "game_type" to marketType,
            "left_digit" to left, "right_digit" to right, "points" to points)
        // Runs with the wallet value that postWalletRequest passes, so the inputs are cleared only
        // after a successful post.
        postWalletRequest(this, cmn, "place_galidisawar_bid.php", params) { wallet ->
            binding.tvWallet.text = "Wallet: $wallet"
            binding.etNumber.setText("")
            binding.etPoints.setText("")
        }
    }
}
