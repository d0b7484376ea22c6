/*
 * Shows a menu screen whose back button closes it and whose three entries open the bid history,
 * winning history and deposit screens. The wallet balance is read from preferences in onResume
 * rather than onCreate, so it is refreshed each time the screen returns to the foreground.
 */
package com.dramerel.app.screen

import android.content.Intent
import android.os.Bundle
import com.dramerel.app.Common
import com.dramerel.app.databinding.ActivityMyBidsBinding

class MyBids : BaseActivity() {
    private lateinit var binding : ActivityMyBidsBinding
    private lateinit var cmn : Common
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityMyBidsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        cmn = Common(this@MyBids)
        setupClickListeners()
    }

    private fun setupClickListeners () {
        binding.backBt.setOnClickListener {
            finish()
        }
        binding.bidHistory .setOnClickListener {
            startActivity(Intent(this@MyBids, BidHistory::class.java))
        }
        binding.winningHistory.setOnClickListener {
            startActivity(Intent(this@MyBids, WinningHistory::class.java))
        }
        binding.layWallet.setOnClickListener {
            startActivity(Intent(this@MyBids, DepositeFund::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Falls back to "0" both when the key is absent and when the stored value is null.
        val walletBalance = cmn.preference.getString("wallet", "0") ?: "0"
        binding.walletBalance.text=walletBalance
    }
}
