/*
 * Loads and lists the signed-in user's withdraw request history. onCreate builds the adapter over
 * the shared items list, wires the back button, then sends one POST request keyed by the stored
 * phone number. The response callback fills that same list in place and notifies the adapter, so
 * the adapter must exist before the request goes out. The "no data" label shows when the reply has
 * no rows, cannot be parsed, or the request fails.
 */
package com.dramerel.app.screen

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.WithdrawRequestAdepter
import com.dramerel.app.databinding.ActivityWithdrawRequestsBinding
import com.dramerel.app.models.WithdrawRequestModel
import org.json.JSONException
import org.json.JSONObject

class WithdrawRequests : BaseActivity() {
    private lateinit var binding: ActivityWithdrawRequestsBinding
    private lateinit var ctx: Activity
    private lateinit var cmn: Common
    private lateinit var adapter: WithdrawRequestAdepter

    /**
     * The adapter holds this exact list, so new results must be added to it in place; assigning a
     * new list would leave the screen showing the old rows.
     */
    private val items = ArrayList<WithdrawRequestModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWithdrawRequestsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        ctx = this
        cmn = Common(ctx)

        // setupRecyclerView must run before fetchWithdrawRequests, because the response callback
        // calls adapter.notifyDataSetChanged and the lateinit adapter would throw if it were not
        // yet set.
        setupRecyclerView()
        setupListeners()
        fetchWithdrawRequests()
    }

    private fun setupRecyclerView() {
        binding.recyclerview.layoutManager = LinearLayoutManager(this)
        adapter = WithdrawRequestAdepter(items, ctx, object : WithdrawRequestAdepter.ClickAdepterListener {
            override fun itemClicked(position: Int) {
            }
        })
        binding.recyclerview.adapter = adapter
    }

    private fun setupListeners() {
        binding.backBt.setOnClickListener { finish() }

    }

    private fun fetchWithdrawRequests() {
        // Emptied before each fetch so the rows from the reply replace earlier ones instead of
        // being appended after them.
        items.clear()
        val viewDialog = ViewDialog(this)
        viewDialog.showDialog()

        val queue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "get_request_history.php"

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            { response ->
                viewDialog.hideDialog()
                cmn.printLog(response)
                try {
                    val jsonObject = JSONObject(response)
                    val dataArray = jsonObject.optJSONArray("result")

                    // A missing or non-array "result" makes dataArray null, so the loop runs zero
                    // times and the empty-state label is shown below.
                    for (i in 0 until (dataArray?.length() ?: 0)) {
                        // Entries that are not JSON objects are skipped and not counted.
                        val obj = dataArray.optJSONObject(i) ?: continue
                        items.add(
                            WithdrawRequestModel().apply {
                                // optString returns an empty string for absent keys, so a row with
                                // missing fields still gets added rather than raising an error.
                                points = obj.optString("points")
                                remark = obj.optString("remark")
                                status = obj.optString("status")
                                date = obj.optString("date")
                            }
                        )
                    }
                    adapter.notifyDataSetChanged()
                    binding.tvDataNotFound.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                } catch (e: JSONException) {
                    e.printStackTrace()
                    binding.tvDataNotFound.visibility = View.VISIBLE
                }
            },
            { error ->
                error.printStackTrace()
                viewDialog.hideDialog()
                binding.tvDataNotFound.visibility = View.VISIBLE
            }) {
            // The phone number is read from preferences under "mobile" and sent as an empty string
            // when that key is absent.
            override fun getParams(): MutableMap<String, String> =
                hashMapOf("phone_number" to (cmn.preference.getString("mobile", "") ?: ""))

            override fun getHeaders(): MutableMap<String, String> =
                hashMapOf("Content-Type" to "application/x-www-form-urlencoded")
        }.apply {
            // Allows one retry with a backoff multiplier of 1, so the retry uses the same timeout
            // value as the first attempt.
            retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        }

        queue.add(stringRequest)
    }
}
