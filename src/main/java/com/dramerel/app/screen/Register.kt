/*
 * Collects a new user's name, mobile, password and MPIN, checks them locally, and posts them to
 * the signup endpoint. initViews sets up the sign-in link, the two visibility toggles, the focus
 * highlighting and the sign-up button. After the checks pass, signupApiCall sends the request. On
 * success the returned user data is saved to shared preferences and the app restarts at
 * MainActivity as a fresh task. Failures become toasts built from the server's message, the raw
 * body or the HTTP status. progressDialog carries the spinner from the request to whichever
 * listener fires.
 */
package com.dramerel.app.screen

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.R
import com.dramerel.app.ViewDialog
import com.dramerel.app.databinding.ActivityRegisterBinding
import com.dramerel.app.models.Quadruple
import org.json.JSONException
import org.json.JSONObject

class Register : BaseActivity() {

    /**
     * Each flag tracks whether its field is shown as plain text. Both start false, meaning masked.
     */
    private var isPasswordVisible = false
    private var isPasswordVisibleMpin: Boolean = false


    private lateinit var binding: ActivityRegisterBinding
    private lateinit var cmn: Common
    private lateinit var mobile: String
    /**
     * Holds the dialog from signupApiCall so both Volley listeners can hide it. It is nulled
     * afterwards so a second hide call does nothing.
     */
    private var progressDialog: ViewDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        // If the intent has no "mobile" extra, this lateinit field stays unset.
        intent?.getStringExtra("mobile")?.let { mobile = it }
        cmn = Common(this)
        initViews()
    }

    private fun initViews() {
        // The underline span covers the whole text, from 0 to its length.
        binding.signIn.text = SpannableString("Sign in").apply { setSpan(UnderlineSpan(), 0, length, 0) }
        
        binding.signIn.setOnClickListener {
            startActivity(Intent(this, Login::class.java))
        }
        
        if (intent != null) {
            intent.getStringExtra("mobile")?.let {
                binding.etMobile.setText(it)
            }
        }

        // Password toggle (Eye toggle path)
        binding.iconPasswordToggle.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                binding.password.inputType = (android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                binding.iconPasswordToggle.setImageResource(R.drawable.ic_eye)
            } else {
                binding.password.inputType = (android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
                binding.iconPasswordToggle.setImageResource(R.drawable.ic_eye_off)
            }
            // Changing inputType moves the cursor, so it is put back at the end of the current
            // text. An empty or null text gives position 0.
            binding.password.setSelection(binding.password.text?.length ?: 0)
        }

        // MPin toggle
        binding.iconMPinToggle.setOnClickListener {
            isPasswordVisibleMpin = !isPasswordVisibleMpin
            if (isPasswordVisibleMpin) {
                binding.MPin.inputType = (android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                binding.iconMPinToggle.setImageResource(R.drawable.ic_eye)
            } else {
                binding.MPin.inputType = (android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
                binding.iconMPinToggle.setImageResource(R.drawable.ic_eye_off)
            }
            binding.MPin.setSelection(binding.MPin.text?.length ?: 0)
        }

        // Helper function for focus highlighting
        fun setupFocusEffect(editText: android.widget.EditText, border: android.widget.FrameLayout, icon: android.widget.ImageView) {
            editText.setOnFocusChangeListener { _, hasFocus ->
                // When focused, highlight icon and border
                if (hasFocus) {
                    border.setBackgroundResource(R.drawable.bg_card_selected)
                    icon.setColorFilter(android.graphics.Color.parseColor("#009EF4")) // Select Blue
                } else {
                    border.setBackgroundResource(R.drawable.bg_card_normal)
                    icon.setColorFilter(android.graphics.Color.GRAY) // Unselect Gray
                }
            }
        }

        // Apply focus highlighting to every input field
        listOf(
            Quadruple(binding.etName, binding.cardName, binding.iconName, binding.borderName),
            Quadruple(binding.etMobile, binding.cardMobile, binding.iconMobile, binding.borderMobile),
            Quadruple(binding.password, binding.cardPassword, binding.iconPasswordToggle, binding.borderPassword),
            Quadruple(binding.MPin, binding.cardMPin, binding.iconMPinToggle, binding.borderMPin)
        ).forEach { (input, _, icon, border) ->
            setupFocusEffect(input, border, icon)
        }

        binding.signUpBt.setOnClickListener {
            if (binding.etName.text.isNullOrEmpty()) {
                cmn.showToast("Enter Name")
                return@setOnClickListener
            }
            // The length is checked on the raw text, so spaces count: "98765 4321" passes even
            // though getParams trims it.
            if (binding.etMobile.text.isNullOrEmpty() || binding.etMobile.text!!.length < 10) {
                cmn.showToast("Enter Valid Mobile Number")
                return@setOnClickListener
            }
            if (binding.password.text.isNullOrEmpty()) {
                cmn.showToast("Enter Password")
                return@setOnClickListener
            }
            // Six or more characters are needed, and any characters count. The MPIN field is not
            // checked before sending.
            if (binding.password.text!!.length < 6) {
                cmn.showToast("Enter Valid Password (6 Char)")
                return@setOnClickListener
            }
            signupApiCall()
        }
    }

    private fun signupApiCall() {
        val dialog = ViewDialog(this)
        dialog.showDialog()
        progressDialog = dialog

        val requestQueue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "signup.php"

        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener<String> { response ->
                progressDialog?.hideDialog()
                progressDialog = null

                cmn.printLog(response)
                try {
                    var cleanRes = response
                    // Keeps only the span from the first "{" to the last "}", so text printed
                    // around the JSON is ignored. For example, "Notice: x{\"success\":\"1\"}"
                    // becomes {"success":"1"}. A body with no braces is parsed as is and fails
                    // into the catch below.
                    if (cleanRes.contains("{") && cleanRes.contains("}")) {
                        val startIdx = cleanRes.indexOf("{")
                        val endIdx = cleanRes.lastIndexOf("}")
                        cleanRes = cleanRes.substring(startIdx, endIdx + 1)
                    }
                    val obj = JSONObject(cleanRes)
                    // The value is compared with "1" ignoring case. A missing "success" gives an
                    // empty string, so it counts as a failure.
                    if (obj.optString("success")?.equals("1", ignoreCase = true) == true) {
                        // Success!

                        val data = obj.optJSONObject("data")

                        val sp = getSharedPreferences("kalyanking34", MODE_PRIVATE)
                        val edit: SharedPreferences.Editor = sp.edit()
                        edit.putString("mobile", binding.etMobile.text.toString())
                        edit.putString("login", "true")
                        edit.putString("name", data?.optString("name") ?: "")
                        edit.putString("email", data?.optString("email") ?: "")
                        // optString returns "" for a missing key, so "0" is stored only when
                        // "data" itself is absent. If "data" exists without "wallet", the stored
                        // value is "".
                        edit.putString("wallet", data?.optString("wallet") ?: "0")
                        edit.putString("userid", data?.optString("user_id") ?: "")
                        // These limits are fixed values written on every signup, not taken from
                        // the response.
                        edit.putString("min_limit", "100")
                        edit.putString("max_limit", "100000")

                        edit.apply()


                        val msg = obj.optJSONObject("data")?.optString("msg")?.takeIf { it.isNotEmpty() } ?: "Registration Successful!"
                        cmn.showToast(msg)

                        val intent = Intent(this@Register, MainActivity::class.java)
                        // Clearing the task removes this screen and any earlier ones, so Back from
                        // MainActivity does not return to signup.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    } else {
                        // Tries data.msg first, then a top-level msg, then the fixed text. An
                        // empty string at either level moves on to the next choice.
                        val msg = obj.optJSONObject("data")?.optString("msg")?.takeIf { it.isNotEmpty() }
                            ?: obj.optString("msg")?.takeIf { it.isNotEmpty() }
                            ?: "Registration failed. Please try again."
                        cmn.showToast(msg)
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    // The raw body is shown cut to 150 characters when it looks like a server
                    // failure, otherwise to 100, which keeps the toast short.
                    val errorMsg = when {
                        response.contains("Fatal error", ignoreCase = true) || response.contains("Exception", ignoreCase = true) -> 
                            "Server Database Error: \n${response.take(150)}"
                        else -> "Unexpected response: ${response.take(100)}"
                    }
                    cmn.showToast(errorMsg)
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                progressDialog?.hideDialog()
                progressDialog = null
                val msg = when {
                    // networkResponse is null when no HTTP response arrived at all. Only after
                    // that check can the status code be read without a null dereference.
                    error.networkResponse == null -> "No internet connection. Please check and retry."
                    error.networkResponse.statusCode == 408 -> "Request timed out. Please retry."
                    error.networkResponse.statusCode >= 500 -> "Server error. Please try after some time."
                    else -> "Network error. Please try again."
                }
                Toast.makeText(this@Register, msg, Toast.LENGTH_LONG).show()
            }
        ) {
            // Volley calls this when it builds the body, so the values are read from the fields at
            // send time. The name and phone are trimmed, but the password and MPIN are sent
            // exactly as typed. E-mail and token are always sent empty.
            override fun getParams(): Map<String, String> {
                val params = hashMapOf<String, String>()
                params["user_name"] = binding.etName.text.toString().trim()
                params["user_email"] = "" 
                params["token_id"] = ""
                params["user_phone"] = binding.etMobile.text.toString().trim()
                params["user_password"] = binding.password.text.toString()
                params["user_mpin"] = binding.MPin.text.toString()
                return params
            }
        }

        // Set retry policy to 15 seconds timeout with 0 retries
        stringRequest.retryPolicy = DefaultRetryPolicy(
            15000, // 15 seconds timeout
            0, // 0 retries
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // The queue is obtained with the application context rather than the activity.
        requestQueue.add(stringRequest)
    }
}
