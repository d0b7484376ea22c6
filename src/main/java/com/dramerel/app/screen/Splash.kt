/*
 * Chooses the screen that follows the splash. It reads a language flag and a login string from the
 * same preference file. A missing language choice opens LanguageSelectionActivity, and a
 * logged-out user opens Register after a one-second delay. A logged-in user with a stored mobile
 * number triggers a POST to get_wallet.php, whose status and wallet are saved into Common's
 * preference before MainActivity opens. Every reply, parse failure or network error ends in
 * MainActivity with the same m_pin extra.
 */
package com.dramerel.app.screen

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.R
import org.json.JSONObject

class Splash : BaseActivity() {
    private lateinit var progressBar: ProgressBar
    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread. It is kept as a field
     * so onDestroy can cancel that launch.
     */
    val handler = Handler(Looper.getMainLooper())
    

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)

        progressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        // Check if language has been selected
        val languagePrefs = getSharedPreferences("kalyanking34", MODE_PRIVATE)
        // A missing key defaults to false, so a fresh install always goes to language selection
        // first.
        val isLanguageSelected = languagePrefs.getBoolean("language_selected", false)

        if (!isLanguageSelected) {
            // Language not selected - launch LanguageSelectionActivity
            startActivity(Intent(applicationContext, LanguageSelectionActivity::class.java))
            // Finishing removes the splash from the back stack, and the return skips the login
            // check.
            finish()
            return
        }

        checkUserStatus()
    }

    private fun checkUserStatus() {
        val prefs = getSharedPreferences("kalyanking34", MODE_PRIVATE)
        // Login is stored as a string, and only the exact value "true" counts. A missing key
        // yields "" and is treated as logged out.
        val isLoggedIn = prefs.getString("login", "") == "true"

        if (!isLoggedIn) {
            // Register opens one second later, and only if onDestroy has not cleared this callback
            // first.
            handler.postDelayed({
                startActivity(Intent(applicationContext, Register::class.java))
                finish()
            }, 1000)
            return
        }

        fetchUserStatusFromAPI()
    }

    private fun fetchUserStatusFromAPI() {
        val cmn = Common(this)
        val mobile = cmn.preference.getString("mobile", "")
        // A null or empty number opens Register at once, without the delay used above.
        if (mobile.isNullOrEmpty()) {
            startActivity(Intent(applicationContext, Register::class.java))
            finish()
            return
        }

        val url = Common.baseUrl + "get_wallet.php"
        // The request goes to the app's one shared queue.
        val queue = Common.requestQueue(this)
        val postRequest = object : StringRequest(Method.POST, url,
            { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // If "success" is absent, getString throws, and the catch below still opens
                    // MainActivity.
                    if (jsonObject.getString("success").equals("1", ignoreCase = true)) {
                        val userData = jsonObject.optJSONObject("data")
                        val status = userData.optString("status", "")
                        // The status and wallet are written before navigation, so the next screen
                        // can read them from the preference.
                        cmn.preference.edit()
                            .putString("status", status)
                            .putString("wallet", userData.optString("wallet"))
                            .apply()

                        // Both branches start MainActivity with the same extra, so the status only
                        // affects the stored value.
                        if (status == "0") {
                            val intent = Intent(applicationContext, MainActivity::class.java)
                            intent.putExtra("m_pin", "pin")
                            startActivity(intent)
                            finish()
                        } else {
                            val intent = Intent(applicationContext, MainActivity::class.java)
                            intent.putExtra("m_pin", "pin")
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        // A non-"1" success value leaves the stored status and wallet unchanged.
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        intent.putExtra("m_pin", "pin")
                        startActivity(intent)
                        finish()
                    }
                } catch (e: Exception) {
                    // In case of error, still go to MainActivity
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    intent.putExtra("m_pin", "pin")
                    startActivity(intent)
                    finish()
                }
            },
            {
                // In case of error, still go to MainActivity
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.putExtra("m_pin", "pin")
                startActivity(intent)
                finish()
            }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // The number read above is sent as the form field phone_number.
                params["phone_number"] = mobile
                return params
            }
        }
        queue.add(postRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the pending Register launch so it cannot start after this activity is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
