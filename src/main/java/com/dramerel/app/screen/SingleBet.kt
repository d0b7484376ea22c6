/*
 * Places one bid of a single type on the market named in the games_name extra. Submit checks the
 * number, then the points for one bid, and turns the fields into one place_bid.php bid through
 * BetRules.bid. It sends that bid as a one-element JSON array, the same format the bulk screen
 * uses. On success postWalletRequest stores the new wallet, and the callback shows it and clears
 * the inputs.
 */
package com.dramerel.app.screen

import android.os.Bundle
import android.view.View
import com.dramerel.app.Common
import com.dramerel.app.databinding.ActivitySingleBetBinding
import org.json.JSONArray
import org.json.JSONObject

/** One bid of a plain type (extra "type") on the market in extra "games_name", placed with place_bid.php. */
class SingleBet : BaseActivity() {
    private lateinit var binding: ActivitySingleBetBinding
    private lateinit var cmn: Common
    private var type = ""
    private var gameName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySingleBetBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)
        type = intent.getStringExtra("type") ?: ""
        gameName = intent.getStringExtra("games_name") ?: ""
        binding.tvTitle.text = gameName
        binding.tvType.text = type
        binding.tvWallet.text = "Wallet: " + cmn.preference.getString("wallet", "0")
        binding.rgSession.visibility = if (BetRules.hasSession(type)) View.VISIBLE else View.GONE
        // The second field appears only for Half and Full Sangam, which need a close pana.
        binding.etNumber2.visibility = if (type.endsWith("Sangam")) View.VISIBLE else View.GONE
        binding.etNumber.hint = when (type) {
            BetRules.SD -> "Digit"
            BetRules.JD, "Cycle Jodi" -> "Jodi"
            "Half Sangam" -> "Open Digit"
            "Full Sangam" -> "Open Pana"
            else -> "Pana"
        }
        binding.etNumber2.hint = "Close Pana"
        binding.backBt.setOnClickListener { finish() }
        binding.btSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        val number = binding.etNumber.text.toString().trim()
        val second = binding.etNumber2.text.toString().trim()
        val points = binding.etPoints.text.toString().trim()
        // The elvis runs checkPoints only after the number passes, so a bad number is reported
        // first.
        val error = BetRules.checkNumber(type, number, second) ?: BetRules.checkPoints(cmn.preference, points)
        if (error != null) return cmn.showToast(error)
        // Sangam and jodi types send an empty session; the others send Close only when that button
        // is checked.
        val session = if (!BetRules.hasSession(type)) "" else if (binding.rbClose.isChecked) "Close" else "Open"
        val bids = JSONArray().put(JSONObject(BetRules.bid(type, session, number, second, points)))
        postWalletRequest(this, cmn, "place_bid.php", mapOf("game_name" to gameName, "bids" to bids.toString())) { wallet ->
            binding.tvWallet.text = "Wallet: $wallet"
            binding.etNumber.setText("")
            binding.etNumber2.setText("")
            binding.etPoints.setText("")
        }
    }
}
