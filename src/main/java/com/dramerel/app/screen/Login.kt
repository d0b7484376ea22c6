/*
 * Shows the phone-and-password sign-in screen, and on opening also fetches account settings for
 * the stored phone number into preferences. onCreate reads an optional "mobile" extra, builds the
 * Common helper, wires the views and then fires the wallet request. The login button posts only
 * after local checks pass. Both requests go through Common's shared Volley queue as form-encoded
 * POSTs and branch on a "success" field equal to "1". The Forgot link depends on the admin_mobile
 * value that the wallet request stores, and a successful login writes the user's fields and opens
 * MainActivity.
 */
package com.dramerel.app.screen

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.widget.Toast
import androidx.core.net.toUri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.DottedUnderlineSpan
import com.dramerel.app.R
import com.dramerel.app.ViewDialog
import com.dramerel.app.databinding.ActivityLoginBinding
import com.dramerel.app.models.Quadruple
import org.json.JSONException
import org.json.JSONObject

class Login : BaseActivity() {

    private lateinit var ctx: Activity
    private lateinit var binding: ActivityLoginBinding
    private lateinit var progressDialog: ViewDialog
    private lateinit var cmn: Common
    /**
     * Flipped on each eye-icon tap; the first tap makes it true and shows the password in plain
     * text.
     */
    private var isPasswordVisible = false
    /**
     * Set only when the launching intent carries a "mobile" extra; reading it otherwise throws
     * UninitializedPropertyAccessException, so every read must sit behind the same extra check.
     */
    private lateinit var mobile: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        intent?.getStringExtra("mobile")?.let {
            this@Login.mobile = it
        }
        // cmn must exist before initViews and getWallet, since the click handlers and both request
        // callbacks use it.
        cmn = Common(this@Login)
        ctx = this@Login
        initViews()
        // The wallet request runs on every creation without waiting for login, using whatever
        // phone number preferences already hold.
        getWallet()
    }

    /**
     * Posts the phone number saved under "mobile". When success is "1" and a data object is
     * present, it copies sixteen of its fields into preferences as strings in one batched edit,
     * and missing keys are stored as empty strings because optString is used. Any other success
     * value, a parse error or a network error leaves preferences unchanged and shows nothing to
     * the user.
     */
    private fun getWallet() {
        val queue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "get_wallet.php"
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
            cmn.printLog(response)
            try {
                val jsonObject = JSONObject(response)
                when (jsonObject.getString("success")) {
                    "1" -> {
                        jsonObject.optJSONObject("data")?.let { data ->
                            cmn.preference.edit().apply {
                                // The server's admin_wp value is stored under admin_mobile, the
                                // key the Forgot link reads.
                                putString("admin_mobile", data.optString("admin_wp"))
                                putString("share_url", data.optString("share_url"))
                                putString("upi_name", data.optString("upi_name"))
                                putString("upi_payment_id", data.optString("upi_payment_id"))
                                putString("upi_phone", data.optString("upi_phone"))
                                putString("upi_google", data.optString("upi_google"))
                                putString("how_to_play", data.optString("how_to_play"))
                                putString("min_limit", data.optString("min_limit"))
                                putString("max_limit", data.optString("max_limit"))
                                putString("min_withdraw", data.optString("min_withdraw"))
                                putString("max_withdraw", data.optString("max_withdraw"))
                                putString("wallet", data.optString("wallet"))
                                putString("status", data.optString("status"))
                                putString("start_time", data.optString("start_time"))
                                putString("alert_message", data.optString("alert_message"))
                                putString("m_pin", data.optString("m_pin"))
                                // apply() makes the values readable from the in-memory preferences
                                // at once and writes them to disk asynchronously.
                                apply()
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            error.printStackTrace()
        }) {
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "phone_number" to (cmn.preference.getString("mobile","") ?: "")
                )
            }
        }
        // Volley's arguments are initial timeout in milliseconds, retry count and backoff
        // multiplier, here 0, 1 and 1f.
        stringRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        queue.add(stringRequest)
    }

    /**
     * Sets the link styling, pre-fills the mobile field and attaches every click and focus
     * listener; it must run after binding and cmn are set in onCreate.
     */
    private fun initViews() {
        val spannableForgot = SpannableString("Forgot Password ?").apply {
            setSpan(DottedUnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        binding.forgot.text = spannableForgot

        val spannableSignUp = SpannableString("Sign up").apply {
            setSpan(UnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        binding.signUp.text = spannableSignUp

        // The same extra check as in onCreate guards the read of mobile, which is initialized only
        // in that case.
        intent?.getStringExtra("mobile")?.let { binding.etMobile.setText(mobile) }

        // Password visibility toggle
        binding.iconPasswordToggle.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            binding.password.inputType = if (isPasswordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType can move the caret, so it is put back at the end; with 8 typed
            // characters the selection becomes 8.
            binding.password.setSelection(binding.password.text.length)
            binding.iconPasswordToggle.setImageResource(if (isPasswordVisible) R.drawable.ic_eye else R.drawable.ic_eye_off)
        }

        binding.loginBt.setOnClickListener {
            when {
                // Checks run in order: a number shorter than 10 characters, for example 9 digits,
                // stops with a toast before the password is looked at, and the request is sent
                // only when both checks pass. Only the length is checked, so any 10 or more
                // characters pass.
                binding.etMobile.text.length < 10 -> cmn.showToast("Enter Valid Mobile Number..")
                binding.password.text.isEmpty() -> cmn.showToast("Enter Password..")
                else -> loginApiCall()
            }
        }
        binding.forgot.setOnClickListener {
            // Uses the number stored by getWallet with any plus sign removed, so "+15550100"
            // becomes "15550100".
            val phone = cmn.preference.getString("admin_mobile", "")?.replace("+", "")
            val intent = Intent(Intent.ACTION_VIEW, "https://wa.me/$phone".toUri())
            // Restricting the intent to the WhatsApp package makes startActivity throw
            // ActivityNotFoundException when that app is absent, and the catch turns that into a
            // toast instead of a crash.
            intent.setPackage("com.whatsapp")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
            }
        }
        binding.signUp.setOnClickListener {
            startActivity(Intent(this@Login, Register::class.java))
        }

        // Manage focus visuals
        listOf(
            Quadruple(binding.etMobile, binding.cardMobile, binding.iconMobile, binding.borderMobile),
            Quadruple(binding.password, binding.cardPassword, binding.iconPasswordToggle, binding.borderPassword)
        ).forEach { (et, card, icon, border) ->
            et.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Each field highlights its own border and icon while focused and returns them
                    // to the normal background and grey when focus leaves.
                    border.setBackgroundResource(R.drawable.bg_card_selected)
                    icon.setColorFilter(Color.parseColor("#009EF4")) // selected
                } else {
                    border.setBackgroundResource(R.drawable.bg_card_normal)
                    icon.setColorFilter(Color.GRAY) // normal
                }
            }
        }

    }

    /**
     * Each call builds a new dialog and posts through the shared request queue. The dialog is
     * hidden on success, on a parse failure and on a network error.
     */
    private fun loginApiCall() {
        progressDialog = ViewDialog(this@Login)
        progressDialog.showDialog()
        val queue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "login.php"
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
            progressDialog.hideDialog()
            cmn.printLog(response)
            try {
                val jsonObject = JSONObject(response)
                when (jsonObject.getString("success")) {
                    "1" -> {
                        // On success seven keys are written, including login="true" and the mobile
                        // number as typed in the field rather than any value from the server.
                        val data = jsonObject.optJSONObject("data")
                        getSharedPreferences("kalyanking34", MODE_PRIVATE).edit().apply {
                            putString("mobile", binding.etMobile.text.toString())
                            putString("login", "true")
                            putString("name", data.optString("name"))
                            putString("email", data.optString("email"))
                            putString("wallet", data.optString("wallet"))
                            putString("userid", data.optString("id"))
                            putString("status", data.optString("status"))
                            apply()
                        }

                        if (data.optString("status", "") == "0") {
                            startActivity(Intent(this@Login, MainActivity::class.java))
                        } else {
                            startActivity(Intent(this@Login, MainActivity::class.java))
                        }
                    }

                    else -> {
                        // A missing data object gives "Login failed", but a data object without
                        // msg gives an empty string from optString, so the toast can be blank.
                        val dataObj = jsonObject.optJSONObject("data")
                        val msg = dataObj?.optString("msg") ?: "Login failed"
                        cmn.showToast(msg)
                    }
                }
            } catch (e: JSONException) {
                // Only the dialog is hidden here; a malformed response shows no message to the
                // user.
                e.printStackTrace()
                progressDialog.hideDialog()
            }
        }, Response.ErrorListener { error ->
            error.printStackTrace()
            progressDialog.hideDialog()
            // Any Volley error, including a timeout or a server error status, shows this same
            // connection message.
            Toast.makeText(this@Login, "Check your internet connection", Toast.LENGTH_SHORT).show()
        }) {
            // Sends the typed phone number and password along with a fixed token_id string.
            override fun getParams(): MutableMap<String, String> = mutableMapOf(
                "phone_number" to binding.etMobile.text.toString(),
                "password" to binding.password.text.toString(),
                "token_id" to "21313213123123123212132132131",
            )
        }
        // Same retry settings as getWallet.
        stringRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        queue.add(stringRequest)
    }
}
