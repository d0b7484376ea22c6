/*
 * Shows the result chart for one game in a four-column grid, requesting get_game_chart.php with
 * the name that ChartMenu stored in gameName. The request runs on every onResume, so the list is
 * cleared and redrawn each time the screen comes back into view. Each result entry becomes a
 * ChartModel holding its date, open and close strings. itemList is the list handed to the adapter.
 */
package com.dramerel.app.screen

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.ChartAdepter
import com.dramerel.app.databinding.ActivityChartsBinding
import com.dramerel.app.models.ChartModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Charts : BaseActivity() {
    private lateinit var binding: ActivityChartsBinding
    private lateinit var cmn: Common

    private val itemList = ArrayList<ChartModel>()
    private lateinit var adapter: ChartAdepter

    companion object {
        /**
         * Static, and set by the calling screen before this activity starts. If it is read while
         * unset, getParams throws UninitializedPropertyAccessException.
         */
        lateinit var gameName: String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChartsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)
        setupUI()
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        fetchChartData()
    }
    private fun setupUI() {
        binding.backBt.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        adapter = ChartAdepter(itemList, this, object : ChartAdepter.ClickAdepterListener {
            override fun itemClicked(position: Int) { /* No action needed */ }
        })

        binding.recyclerview.apply {
            layoutManager = GridLayoutManager(this@Charts, 4)
            adapter = this@Charts.adapter
        }
    }

    private fun fetchChartData() {
        // Cleared and redrawn before the request so rows from an earlier visit are not shown while
        // new data loads.
        itemList.clear()
        adapter.notifyDataSetChanged()
        val progress = ViewDialog(this)
        progress.showDialog()

        val url = Common.baseUrl + "get_game_chart.php"

        val responseListener = Response.Listener<String> { response ->
            progress.hideDialog()
            try {
                val resultArray = JSONObject(response).optJSONArray("result") ?: JSONArray()
                // Cleared again so that, if two resumes send overlapping requests, the last
                // response to arrive replaces the list instead of appending to it.
                itemList.clear()
                for (i in 0 until resultArray.length()) {
                    val obj = resultArray.optJSONObject(i)
                    itemList.add(
                        ChartModel().apply {
                            // Missing fields become empty strings through optString.
                            date = obj.optString("result_date")
                            open = obj.optString("open_number")
                            close = obj.optString("close_number")
                        }
                    )
                }
                adapter.notifyDataSetChanged()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val errorListener = Response.ErrorListener { error ->
            progress.hideDialog()
            error.printStackTrace()
        }

        val request = object : StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            // The game name is the only form field posted.
            override fun getParams()= mapOf("games_name" to gameName)
        }.apply {
            retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        }

        Common.requestQueue(this).add(request)
    }
}
