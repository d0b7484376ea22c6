/*
 * Hub screen for wallet actions: it shows the stored wallet balance and opens the deposit,
 * withdraw and history screens from its cards.
 */
package com.dramerel.app.screen

import android.content.Intent
import android.os.Bundle
import com.dramerel.app.Common
import com.dramerel.app.databinding.ActivityFundsBinding

class Funds : BaseActivity() {
    private lateinit var binding: ActivityFundsBinding
    private lateinit var cmn: Common

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFundsBinding.inflate(layoutInflater)
        setContentView(binding.root)

       
        supportActionBar?.hide()
        cmn= Common(this)
        setupClickListeners()
    }

    private fun setupClickListeners() {
        binding.backBt.setOnClickListener { finish() }
        binding.cardAddFund.setOnClickListener {
            startActivity(Intent(this, DepositeFund::class.java))
        }
        binding.cardWithdrawFund.setOnClickListener {
            startActivity(Intent(this, WithdrawFund::class.java))
        }
        binding.carddepositeHistory.setOnClickListener {
            // Transactions reads this static screenType, so it must be set before that activity is
            // started.
            Transactions.screenType = "depositehistory"
            startActivity(Intent(this, Transactions::class.java))
        }
        binding.cardWithdrawHistory.setOnClickListener {
            startActivity(Intent(this, WithdrawRequests::class.java))
        }
        // Tapping the wallet area opens the same withdraw screen as the withdraw card.
        binding.layWallet.setOnClickListener {
            startActivity(Intent(this, WithdrawFund::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so a balance stored while another screen was open shows on return.
        // It falls back to "0" when no wallet value has been saved.
        binding.walletBalance.text=cmn.preference.getString("wallet","0") ?:"0"
    }
}
