/*
 * Loads the signed-in user's profile from the server into an editable form and checks edits
 * locally. onCreate wires the buttons and then calls getProfile, which posts the saved mobile
 * number through Volley. The response fills the name, e-mail and mobile fields, which the update
 * button then validates. A progress dialog stays up from the request's start until either the
 * success or the error listener runs.
 */
package com.dramerel.app.screen

import android.os.Bundle
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.databinding.ActivityProfileBinding
import org.json.JSONException
import org.json.JSONObject

class Profile : BaseActivity() {

    private lateinit var binding: ActivityProfileBinding
    private lateinit var cmn: Common

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        cmn = Common(this)

        binding.backBt.setOnClickListener { finish() }

        // Checks run in order (name, e-mail, mobile), and only the first failing one shows its
        // toast. The mobile check only counts trimmed characters: "12345 67890" is 11 characters
        // and passes.
        binding.btUpdateProfile.setOnClickListener {
            val name = binding.etName.text.toString().trim()
            val email = binding.etEmail.text.toString().trim()
            val mobile = binding.tfMobileNo.text.toString().trim()

            if (name.isEmpty()) {
                cmn.showToast("Enter Name")
                return@setOnClickListener
            }
            if (email.isEmpty()) {
                cmn.showToast("Enter E-Mail")
                return@setOnClickListener
            }
            if (mobile.length < 10) {
                cmn.showToast("Enter Valid Mobile No")
                return@setOnClickListener
            }

            cmn.showToast("Validated Successfully")
        }

        getProfile()
    }

    private fun getProfile() {
        // Each call makes its own dialog, and both listeners close over it so each can hide it.
        var dialog: ViewDialog = ViewDialog(this)
        dialog.showDialog()

        var url = Common.baseUrl + "get_profile.php"

        val stringRequest = object : com.android.volley.toolbox.StringRequest(
            com.android.volley.Request.Method.POST, url,
            Response.Listener<String> { response ->
                dialog.hideDialog()
                try {
                    val obj = JSONObject(response)
                    // The server signals success with the string "1" in "success". Any other value
                    // shows the "msg" inside "data", or "Unknown error" when "data" is absent.
                    if (obj.optString("success") == "1") {
                        val data = obj.optJSONObject("data")
                        binding.tfMobileNo.setText(data.optString("phone_number"))
                        binding.etName.setText(data.optString("name"))
                        binding.etEmail.setText(data.optString("email"))
                    } else {
                        cmn.showToast(
                            obj.optJSONObject("data")?.optString("msg") ?: "Unknown error"
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                it.printStackTrace()
                dialog.hideDialog()
            }) {

            // Volley sends these as form fields of the POST. A missing saved "mobile" is sent as
            // an empty string rather than left out.
            override fun getParams(): Map<String, String> {
                val mobile = cmn.preference.getString("mobile", "") ?: ""
                val params = hashMapOf<String, String>()
                params["phone_number"] = mobile
                return params
            }
        }

        // The initial timeout of 0 is passed as is, with Volley's default retry count and backoff.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        val requestQueue = Common.requestQueue(this)
        requestQueue.add(stringRequest)
    }


}
