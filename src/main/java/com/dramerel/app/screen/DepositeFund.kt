package com.dramerel.app.screen

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.databinding.ActivityDepositeFundBinding
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the listener for PaymentMethodBottomSheet, so the sheet's choice returns here through
 * onPaymentMethodSelected.
 */
class DepositeFund : BaseActivity(), PaymentMethodBottomSheet.PaymentMethodListener {
    private lateinit var binding: ActivityDepositeFundBinding
    private lateinit var cmn: Common
    /**
     * The default "upi" matches no named branch in payUsingSpecificApp, so it would take the
     * generic intent path.
     */
    private var selectedPaymentMethod = "upi"
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires.
     */
    private val upiPaymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Reads the reply string from the "response" extra of the result intent.
            val response = result.data?.getStringExtra("response")
            // A result of RESULT_OK with no reply string still counts as a failure, because there
            // is nothing to parse.
            if (!response.isNullOrEmpty()) {
                parseUpiResponse(response)
            } else {
                Toast.makeText(this, "Transaction failed", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Any result code other than RESULT_OK, including the user backing out of the UPI app,
            // lands here.
            Toast.makeText(this, "Transaction canceled", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDepositeFundBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)

        initViews()
        initTouchEvents()
    }

    private fun initViews() {
        // The limits are read once, when the screen is set up, so later changes to these
        // preferences take effect only when the activity is recreated.
        val minAmount = cmn.preference.getString("min_deposite", "0")!!.toInt()
        val maxAmount = cmn.preference.getString("max_deposite", "0")!!.toInt()
        cmn.printLog("min deposit: $minAmount   max deposit: $maxAmount")
        binding.btAddFund.setOnClickListener {
            val amountStr = binding.etAmount.text.toString()
            // The checks run in order: empty first, then below the minimum, then above the
            // maximum. With min 100 and max 10000, entering 50 shows "Minimum deposit is 100", and
            // entering 500 opens the sheet.
            when {
                amountStr.isEmpty() -> cmn.showToast("Enter valid amount")
                amountStr.toInt() < minAmount -> cmn.showToast("Minimum deposit is $minAmount")
                amountStr.toInt() > maxAmount -> cmn.showToast("Maximum deposit is $maxAmount")
                else -> showPaymentMethodSelection("$amountStr.00")
            }
        }
    }

    /**
     * The sheet receives no amount. When a method is picked, onPaymentMethodSelected reads the
     * amount field again.
     */
    private fun showPaymentMethodSelection(amount: String) {
        val bottomSheet = PaymentMethodBottomSheet()
        bottomSheet.setPaymentMethodListener(this)
        bottomSheet.show(supportFragmentManager, bottomSheet.tag)
    }

    /**
     * Appends ".00" to the typed whole number, so "500" becomes "500.00" for the UPI am parameter.
     */
    override fun onPaymentMethodSelected(paymentMethod: String) {
        selectedPaymentMethod = paymentMethod
        payUsingSpecificApp(
            binding.etAmount.text.toString() + ".00", selectedPaymentMethod
        )
    }

    private fun payUsingSpecificApp(amount: String, paymentMethod: String) {
        try {
            // The payee UPI ID and display name come from preferences, and a missing value becomes
            // an empty string.
            val upiId = cmn.preference.getString("upi_payment_id", "") ?: ""
            val name = cmn.preference.getString("upi_name", "") ?: ""

            // Without a payee ID no intent is built, and the method returns after the toast.
            if (upiId.isEmpty()) {
                cmn.showToast("UPI ID not configured. Please contact support.")
                return
            }

            when (paymentMethod) {
                "phonepe" -> {
                    val uri = Uri.parse("upi://pay").buildUpon().appendQueryParameter("pa", upiId)
                        .appendQueryParameter("pn", name).appendQueryParameter("tn", "PAY With")
                        .appendQueryParameter("am", amount).appendQueryParameter("cu", "INR").build()

                    val upiIntent = Intent(Intent.ACTION_VIEW, uri)
                    // Pinning the package sends the intent to one app only, and launch throws
                    // ActivityNotFoundException if that app is missing.
                    upiIntent.setPackage("com.phonepe.app")
                    try {
                        upiPaymentLauncher.launch(upiIntent)
                    } catch (e: ActivityNotFoundException) {
                        cmn.showToast("PhonePe not installed. Selecting any UPI app.")
                        // Fallback to generic UPI
                        val genericIntent = Intent(Intent.ACTION_VIEW, uri)
                        // The fallback launches the same URI with no package set. If no UPI app is
                        // installed at all, its exception reaches the outer catch, which logs it
                        // and shows the retry toast.
                        upiPaymentLauncher.launch(genericIntent)
                    }
                }

                "paytm" -> {
                    val uri = Uri.parse("upi://pay").buildUpon().appendQueryParameter("pa", upiId)
                        .appendQueryParameter("pn", name).appendQueryParameter("tn", "PAY With")
                        .appendQueryParameter("am", amount).appendQueryParameter("cu", "INR").build()

                    val upiIntent = Intent(Intent.ACTION_VIEW, uri)
                    upiIntent.setPackage("net.one97.paytm")
                    try {
                        upiPaymentLauncher.launch(upiIntent)
                    } catch (e: ActivityNotFoundException) {
                        cmn.showToast("PayTM not installed. Selecting any UPI app.")
                        val genericIntent = Intent(Intent.ACTION_VIEW, uri)
                        upiPaymentLauncher.launch(genericIntent)
                    }
                }

                "googlepay" -> {
                    val uri = Uri.parse("upi://pay").buildUpon().appendQueryParameter("pa", upiId)
                        .appendQueryParameter("pn", name).appendQueryParameter("tn", "PAY With")
                        .appendQueryParameter("am", amount).appendQueryParameter("cu", "INR").build()

                    val upiIntent = Intent(Intent.ACTION_VIEW, uri)
                    upiIntent.setPackage("com.google.android.apps.nbu.paisa.user")
                    try {
                        upiPaymentLauncher.launch(upiIntent)
                    } catch (e: ActivityNotFoundException) {
                        cmn.showToast("Google Pay not installed. Selecting any UPI app.")
                        val genericIntent = Intent(Intent.ACTION_VIEW, uri)
                        upiPaymentLauncher.launch(genericIntent)
                    }
                }

                else -> {
                    // No specific app selected - let any UPI app handle the intent
                    val uri = Uri.parse("upi://pay").buildUpon().appendQueryParameter("pa", upiId)
                        .appendQueryParameter("pn", name).appendQueryParameter("tn", "PAY With")
                        .appendQueryParameter("am", amount).appendQueryParameter("cu", "INR").build()

                    val upiIntent = Intent(Intent.ACTION_VIEW, uri)
                    upiPaymentLauncher.launch(upiIntent)
                }
            }
        } catch (e: Exception) {
            Log.e("Payment", "Error processing payment", e)
            cmn.showToast("Unable to process payment. Please try again.")
        }
    }

    // Random Order ID generator
    private fun generateRandomOrderId(): String {
        // Joins "ORDER", the current epoch milliseconds and a random four-digit number. For
        // example, 1234567890123 and 4821 give "ORDER12345678901234821".
        return "ORDER" + System.currentTimeMillis() + (1000..9999).random()
    }

    // Function to create order API
    private fun createOrderApi(
        customerMobile: String,
        customerName: String,
        userToken: String,
        amount: Float,
        orderId: String,
        redirectUrl: String,
        remark1: String,
        remark2: String
    ) {
        val url = "https://pay0.shop/api/create-order"

        // Volley runs both listeners on the main thread, so they can show toasts and start
        // activities directly.
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
            Log.e("TAG", "createOrderApi Response: $response")
            try {
                val json = JSONObject(response)
                val status = json.optBoolean("status", false)
                val message = json.optString("message", "Unknown error")
                val resultObject = json.optJSONObject("result")
                val redirectUrlFromApi = resultObject?.optString("payment_url", "") ?: ""

                // Proceeds only when "status" is true and result.payment_url is non-empty. A true
                // status with no URL shows the server message instead.
                if (status && redirectUrlFromApi.isNotEmpty()) {

                    // The amount is formatted to two decimals, so 250f is passed as "250.00".
                    openPaymentPage(redirectUrlFromApi, orderId, userToken, "%.2f".format(amount))

                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Invalid server response", Toast.LENGTH_SHORT).show()
            }
        }, Response.ErrorListener { error ->
            val errorMsg = if (error.networkResponse != null) {
                // When the server replied with an error status, the message shows that code and
                // the raw body. Otherwise only the exception message is shown.
                val body = String(error.networkResponse.data, Charsets.UTF_8)
                "Error Code: ${error.networkResponse.statusCode} \nResponse: $body"
            } else {
                "Error: ${error.message}"
            }
            Log.e("TAG", errorMsg)
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
        }) {
            // Sends the fields form-encoded, matching getBodyContentType. The log line subtracts
            // the "user_token" key, so the token is left out of the logged map.
            override fun getParams(): MutableMap<String, String> {
                val params = java.util.HashMap<String, String>()
                params["customer_mobile"] = customerMobile
                params["customer_name"] = customerName
                params["user_token"] = userToken
                params["amount"] = "%.2f".format(amount)
                params["order_id"] = orderId
                params["redirect_url"] = redirectUrl
                params["remark1"] = remark1
                params["remark2"] = remark2
                Log.e("TAG", "getParams: ${params - "user_token"}")
                return params
            }

            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded; charset=UTF-8"
            }
        }

        val requestQueue = Common.requestQueue(this)
        requestQueue.add(stringRequest)
    }

    // Open the payment page in PaymentWebViewActivity
    private fun openPaymentPage(redirectUrl: String, orderId: String, userToken: String, payAmount: String) {
        // Passes the payment URL, order ID, token and formatted amount as extras to
        // PaymentWebViewActivity.
        val intent = Intent(this, PaymentWebViewActivity::class.java)
        intent.putExtra("payment_url", redirectUrl)
        intent.putExtra("order_id", orderId)
        intent.putExtra("user_token", userToken)
        intent.putExtra("amount", payAmount)
        startActivity(intent)
    }

    private fun parseUpiResponse(response: String) {
        Log.e("TAG", "parseUpiResponse: $response")
        // Convert response string into a key-value map
        val responseData = response.split("&")
            .mapNotNull { it.split("=", limit = 2).takeIf { parts -> parts.size == 2 }?.let { parts -> parts[0] to parts[1] } }
            .toMap()

        // Extract status (default to "FAILURE" if missing)
        val status = responseData["Status"] ?: "FAILURE"

        Log.e("TAG", "Transaction Status: $status")

        if (status.equals("SUCCESS", ignoreCase = true)) {
            Toast.makeText(this, "Transaction successful", Toast.LENGTH_SHORT).show()
            // The server deposit is requested only after the UPI app reports success.
            postDeposit()
        } else {
            Toast.makeText(this, "Transaction failed", Toast.LENGTH_SHORT).show()
        }
    }

    private fun initTouchEvents() {
        binding.backBt.setOnClickListener { finish() }
        // On Button Click
        val pairs =
            listOf(
                binding.rs100 to "100",
                binding.rs300 to "300",
                binding.rs500 to "500",
                binding.rs1000 to "1000",
                binding.rs2000 to "2000",
                binding.rs5000 to "5000",
                binding.rs10000 to "10000",
                binding.rsOther to "" // RS Other
            )

        // Each preset button writes its amount into the field, and rsOther writes an empty string,
        // which clears the field for manual entry.
        for ((view, amount) in pairs) {
            view.setOnClickListener {
                binding.etAmount.setText(amount)
            }
        }
    }

    private fun postDeposit() {
        // The progress dialog is hidden in both the success and the error listener.
        val progressDialog = ViewDialog(this)
        progressDialog.showDialog()
        val requestQueue = Common.requestQueue(applicationContext)
        val url = Common.Companion.baseUrl + "add_amount.php"

        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            { response ->
                progressDialog.hideDialog()
                try {
                    // converting response to json object
                    val obj = JSONObject(response)
                    // "success" must be the string "1". If the key is missing, getString throws a
                    // JSONException, which the catch below turns into the passbook toast.
                    val success = obj.getString("success") == "1"

                    if (success) {
                        val msg = obj.optString("msg")
                        cmn.showToast(msg)
                        // Clearing the field happens only after the request has been built, since
                        // getParams reads this same field.
                        binding.etAmount.setText("")
                    } else {
                        val userData = obj.optJSONObject("data")
                        val msg = userData?.optString("msg") ?: "Failed"
                        cmn.showToast(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    cmn.showToast("Unexpected response, please check your passbook")
                }
            },
            {
                progressDialog.hideDialog()
                Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show()
            }) {
            // Params are built when Volley prepares the request, so the amount is whatever the
            // field holds then. "trans_detail" carries the mobile number.
            override fun getParams(): MutableMap<String, String> {
                val mobile: String = cmn.preference.getString("mobile", "") ?: ""
                val amount: String = binding.etAmount.getText().toString()
                return mutableMapOf(
                    "phone_number" to mobile,
                    "amount" to amount,
                    "trans_detail" to mobile,
                )
            }
        }
        // DefaultRetryPolicy takes timeout, retry count and backoff multiplier: a 0 ms timeout,
        // one retry and a multiplier of 1.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            0, 1, 1f
        )
        requestQueue.add(stringRequest)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the shown balance from the stored "wallet" value whenever the screen returns
        // to the foreground, including after the UPI app closes.
        binding.tvAvailbleBalance.text = cmn.preference.getString("wallet", "0")
    }

}
