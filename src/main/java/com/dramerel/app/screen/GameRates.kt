/*
 * Fetches the game rate list from get_rates.php once in onCreate, posting the saved mobile number,
 * and renders each entry as an inflated row appended to rateHolder. No adapter is involved: rows
 * are built directly in the response listener, so the list is not refreshed while the activity
 * stays alive.
 */
package com.dramerel.app.screen

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.R
import com.dramerel.app.ViewDialog
import com.dramerel.app.databinding.ActivityGameRatesBinding
import com.dramerel.app.databinding.RowRatesBinding
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GameRates : BaseActivity() {

    private lateinit var binding: ActivityGameRatesBinding
    private lateinit var cmn : Common

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGameRatesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        cmn = Common(this)

        binding.backBt.setOnClickListener { finish() }

        getRequest()
    }

    private fun getRequest() {
        val progress = ViewDialog(this)
        progress.showDialog()

        val requestQueue: RequestQueue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "get_rates.php"

        val postRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                progress.hideDialog()
                cmn.printLog(response)

                try {
                    val obj = JSONObject(response)
                    val jsonArray = obj.optJSONArray("result") ?: JSONArray()
                    val n = jsonArray.length()

                    // Each entry adds one row, and an empty or missing result array leaves the
                    // holder empty.
                    for (i in 0 until n) {
                        val tempObj = jsonArray.optJSONObject(i)

                        // Inflated without a parent, then attached by the addView call below.
                        val rateView = RowRatesBinding.inflate(LayoutInflater.from(this)).root

                        val tvSingle = rateView.findViewById<TextView>(R.id.tvSingle)

                        // For an entry with type "single", min_value "10" and max_value "100", the
                        // row reads "single - 10/100". Missing keys show as empty strings.
                        tvSingle.text = "${tempObj.optString("type")} - ${tempObj.optString("min_value")}/${tempObj.optString("max_value")}"

                        binding.rateHolder.addView(rateView)
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                progress.hideDialog()
                error.printStackTrace()
            }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Sends the stored mobile number as phone_number, or an empty string if none has
                // been saved.
                params["phone_number"] = cmn.preference.getString("mobile","") ?: ""
                return params
            }
        }

        postRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        requestQueue.add(postRequest)
    }
}
