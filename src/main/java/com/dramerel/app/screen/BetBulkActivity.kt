/*
 * Builds a batch of bids from one input for a bulk bet type and places them together. Add passes
 * the typed text to BetRules.expand, checks the points for the whole batch against the wallet, and
 * keeps the result in bids and points. Submit reads that kept batch, not the fields, so Add must
 * run first. Submit turns each pair into place_bid.php fields and sends them as one JSON array
 * through postWalletRequest. On success the callback clears the batch.
 */
package com.dramerel.app.screen

import android.os.Bundle
import android.view.View
import com.dramerel.app.Common
import com.dramerel.app.databinding.ActivityBetBulkBinding
import org.json.JSONArray
import org.json.JSONObject

/** A list of bids made from one input by BetRules.expand for a bulk type, placed in one place_bid.php call. */
class BetBulkActivity : BaseActivity() {
    private lateinit var binding: ActivityBetBulkBinding
    private lateinit var cmn: Common
    private var type = ""
    private var gameName = ""
    /**
     * The last batch accepted by add, as game_type to number pairs; submit sends exactly this list
     * with points.
     */
    private var bids: List<Pair<String, String>> = emptyList()
    private var points = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBetBulkBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)
        type = intent.getStringExtra("type") ?: ""
        gameName = intent.getStringExtra("games_name") ?: ""
        binding.tvTitle.text = gameName
        binding.tvType.text = type
        binding.tvWallet.text = "Wallet: " + cmn.preference.getString("wallet", "0")
        binding.rgSession.visibility = if (BetRules.hasSession(type)) View.VISIBLE else View.GONE
        binding.rgOddEven.visibility = if (type == "Odd Even") View.VISIBLE else View.GONE
        // Odd Even and Red Bracket take no typed number: expand builds their lists from the
        // odd/even choice or from a fixed set.
        binding.etNumber.visibility = if (type == "Odd Even" || type == "Red Bracket") View.GONE else View.VISIBLE
        binding.etNumber.hint = when (type) {
            "Single Digit Bulk", "SP Motor Bulk", "DP Motor Bulk" -> "Digits"
            "Jodi Bulk" -> "Jodis"
            "SP DP TP", "Digit Base Jodi" -> "Digit"
            "Two Digit Panna" -> "Two digits"
            "Family Panna" -> "Pana"
            "Jodi Family" -> "Jodi"
            else -> "Panas"
        }
        binding.backBt.setOnClickListener { finish() }
        binding.btAdd.setOnClickListener { add() }
        binding.btSubmit.setOnClickListener { submit() }
    }

    private fun show(list: List<Pair<String, String>>, p: String) {
        bids = list
        points = p
        binding.tvBids.text = list.joinToString("\n") { "${it.second}   ${it.first}   $p" }
        // The total is bid count times points per bid, so 8 bids at 50 give 400. The empty check
        // keeps p.toInt() from running on the blank points that show receives when clearing.
        binding.tvTotal.text = if (list.isEmpty()) "" else "Bids: ${list.size}   Total: ${list.size * p.toInt()}"
    }

    private fun add() {
        val list = BetRules.expand(type, binding.etNumber.text.toString(), binding.rbOdd.isChecked)
        val p = binding.etPoints.text.toString().trim()
        if (list.isEmpty()) return cmn.showToast("Enter a valid number")
        // Points are checked as one bid's points times list.size, so 10 bids of 100 need a wallet
        // of at least 1000.
        BetRules.checkPoints(cmn.preference, p, list.size)?.let { return cmn.showToast(it) }
        show(list, p)
    }

    private fun submit() {
        if (bids.isEmpty()) return cmn.showToast("Add bids first")
        // Checked again against the wallet stored in preferences at the time of submitting.
        BetRules.checkPoints(cmn.preference, points, bids.size)?.let { return cmn.showToast(it) }
        val session = if (!BetRules.hasSession(type)) "" else if (binding.rbClose.isChecked) "Close" else "Open"
        val array = JSONArray()
        // Each bid carries its own game_type from expand, such as Single Pana or Double Pana for a
        // motor batch, not the bulk type name.
        bids.forEach { array.put(JSONObject(BetRules.bid(it.first, session, it.second, "", points))) }
        postWalletRequest(this, cmn, "place_bid.php", mapOf("game_name" to gameName, "bids" to array.toString())) { wallet ->
            binding.tvWallet.text = "Wallet: $wallet"
            binding.etNumber.setText("")
            binding.etPoints.setText("")
            show(emptyList(), "")
        }
    }
}
