/*
 * Loads chart results for one game, named by the companion gameName, and shows them in a
 * four-column grid. onCreate builds the adapter once over itemList. onResume refetches each time
 * the screen comes back to the foreground, emptying the list first. The response listener fills
 * itemList with the name, date and open number of each entry and notifies the adapter. Failures
 * are only logged, so the user sees an empty grid.
 */
package com.dramerel.app.galidisawar

import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.StarChartAdepter
import com.dramerel.app.databinding.ActivityGalidisawarChartBinding
import com.dramerel.app.models.StarResultModel
import com.dramerel.app.screen.BaseActivity
import org.json.JSONException
import org.json.JSONObject

class GalidisawarChartActivity : BaseActivity() {

    private lateinit var binding: ActivityGalidisawarChartBinding
    private lateinit var cmn: Common
    /**
     * Handed by reference to the adapter, so it is changed in place and never reassigned.
     */
    private val itemList = ArrayList<StarResultModel>()
    private lateinit var adapter: StarChartAdepter

    companion object {
        /**
         * Must be assigned before this activity resumes. getParams reads it when the request is
         * sent, and an unset lateinit throws at that point.
         */
        lateinit var gameName: String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityGalidisawarChartBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        cmn = Common(this)

        setupUI()
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so coming back from another screen reloads the
        // chart.
        fetchChartData()
    }

    private fun setupUI() {
        binding.backBt.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        adapter = StarChartAdepter(itemList, this, object : StarChartAdepter.ClickAdepterListener {
            override fun itemClicked(position: Int) {}
        })
        binding.recyclerview.apply {
            // Four result cells per row.
            layoutManager = GridLayoutManager(this@GalidisawarChartActivity, 4)
            adapter = this@GalidisawarChartActivity.adapter
        }
    }

    private fun fetchChartData() {
        // Emptied up front so stale rows disappear while loading and stay gone if the request
        // fails.
        itemList.clear()
        adapter.notifyDataSetChanged()
        val viewDialog = ViewDialog(this)
        viewDialog.showDialog()

        val url = Common.baseUrl + "get_galidisawar_chart.php"

        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener { response ->
                viewDialog.hideDialog()
                try {
                    Log.d("STAR_CHART_RESPONSE", response)
                    val jsonObject = JSONObject(response)
                    val resultArray = jsonObject.optJSONArray("result")

                    if (resultArray != null) {
                        // Cleared again just before refilling, so the list holds only the entries
                        // from this response.
                        itemList.clear()
                        for (i in 0 until resultArray.length()) {
                            val obj = resultArray.optJSONObject(i)
                            itemList.add(
                                StarResultModel().apply {
                                    // optString gives an empty string for any key the entry lacks.
                                    game_name = obj.optString("game_name")
                                    result_date = obj.optString("result_date")
                                    open_number = obj.optString("open_number")
                                }
                            )
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        // The user gets no message here; the grid just stays empty.
                        Log.e("STAR_CHART_ERROR", "Result array is null")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.e("STAR_CHART_JSON_ERROR", "Parsing error: ${e.localizedMessage}")
                }
            },
            Response.ErrorListener { error ->
                viewDialog.hideDialog()
                error.printStackTrace()
                Log.e("STAR_CHART_REQUEST_ERROR", "Volley error: ${error.message}")
            }) {
            // Only the game name is posted. No phone number or date range is sent.
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "games_name" to gameName
                )
            }
        }

        // A timeout of 0 ms with one retry. The multiplier of 1 keeps the retry at 0 ms too, since
        // 0 + 0×1 = 0.
        stringRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        Common.requestQueue(this).add(stringRequest)
    }
}
