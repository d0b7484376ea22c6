/*
 * Opens a full-screen web view on the URL from the payment_url extra, loading an empty URL when
 * the extra is absent. The back button only finishes the screen.
 */
package com.dramerel.app.screen

import android.os.Bundle
import com.dramerel.app.databinding.ActivityPaymentWebViewBinding

/** Shows the payment page handed in the "payment_url" extra. */
class PaymentWebViewActivity : BaseActivity() {
    private lateinit var binding: ActivityPaymentWebViewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        binding.backBt.setOnClickListener { finish() }
        binding.webView.loadUrl(intent.getStringExtra("payment_url") ?: "")
    }
}
