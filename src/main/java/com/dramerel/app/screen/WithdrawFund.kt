/*
 * Requests a withdrawal of points to an account the user types. After the empty checks, the submit
 * handler checks the amount against the min_withdraw and max_withdraw preferences and then the
 * stored wallet, in that order. Only then does it call withdraw, which posts through
 * postWalletRequest and shows the returned wallet.
 */
package com.dramerel.app.screen

import android.os.Bundle
import com.dramerel.app.Common
import com.dramerel.app.databinding.ActivityWithdrawFundBinding

/** Sends a withdraw request (points and the account to pay to) to withdraw_request.php. */
class WithdrawFund : BaseActivity() {
    private lateinit var binding: ActivityWithdrawFundBinding
    private lateinit var cmn: Common

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWithdrawFundBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)
        binding.backBt.setOnClickListener { finish() }
        binding.walletBalance.text = wallet()
        binding.btSubmit.setOnClickListener {
            val amount = binding.etAmount.text.toString().trim()
            val account = binding.etAccount.text.toString().trim()
            // Parsed as a decimal, so 750.5 passes here, unlike bet points. A non-number counts as
            // 0 and is refused.
            val points = amount.toDoubleOrNull() ?: 0.0
            val min = pref("min_withdraw")
            val max = pref("max_withdraw")
            when {
                points <= 0 -> cmn.showToast("Enter valid amount")
                account.isEmpty() -> cmn.showToast("Enter account details")
                points < min -> cmn.showToast("Minimum withdraw is ${cmn.preference.getString("min_withdraw", "0")}")
                points > max -> cmn.showToast("Maximum withdraw is ${cmn.preference.getString("max_withdraw", "0")}")
                points > (wallet().toDoubleOrNull() ?: 0.0) -> cmn.showToast("Insufficient wallet balance")
                else -> withdraw(amount, account)
            }
        }
    }

    /**
     * Falls back to "0" when the preference is unset.
     */
    private fun wallet() = cmn.preference.getString("wallet", "0") ?: "0"

    private fun pref(key: String) = cmn.preference.getString(key, "0")?.toDoubleOrNull() ?: 0.0

    private fun withdraw(points: String, remark: String) =
        postWalletRequest(this, cmn, "withdraw_request.php", mapOf("points" to points, "remark" to remark)) {
            binding.walletBalance.text = it
            binding.etAmount.setText("")
            binding.etAccount.setText("")
        }
}
