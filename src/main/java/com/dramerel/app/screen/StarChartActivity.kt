/*
 * Shows star chart results for the game named in the companion's gameName in a four-column grid.
 * onCreate binds the layout and attaches an adapter over itemList. Each onResume clears that list
 * and posts games_name to get_star_chart.php while a loader dialog is shown. The reply's result
 * array is turned into StarResultModel rows that refill the same list the adapter holds, so
 * notifyDataSetChanged is enough to redraw. Failures are only logged, leaving the grid empty.
 */
package com.dramerel.app.screen

import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.StarChartAdepter
import com.dramerel.app.databinding.ActivityStarChartBinding
import com.dramerel.app.models.StarResultModel
import org.json.JSONException
import org.json.JSONObject

class StarChartActivity : BaseActivity() {

    private lateinit var binding: ActivityStarChartBinding
    private lateinit var cmn: Common
    private lateinit var adapter: StarChartAdepter
    /**
     * The adapter keeps this exact list, so it is always cleared and refilled in place, never
     * replaced.
     */
    private val itemList = ArrayList<StarResultModel>()

    companion object {
        // A caller must set this before the activity resumes, because reading an unset lateinit
        // property throws.
        lateinit var gameName: String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStarChartBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)

        setupUI()
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Fetching in onResume reloads the chart each time the screen returns to the foreground.
        fetchChartData()
    }

    private fun setupUI() {
        binding.backBt.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        adapter = StarChartAdepter(itemList, this, object : StarChartAdepter.ClickAdepterListener {
            // A tap on a result does nothing on this screen.
            override fun itemClicked(position: Int) {}
        })
        binding.recyclerview.apply {
            layoutManager = GridLayoutManager(this@StarChartActivity, 4)
            adapter = this@StarChartActivity.adapter
        }
    }

    private fun fetchChartData() {
        // The grid is emptied before the request so stale rows are not shown while loading.
        itemList.clear()
        adapter.notifyDataSetChanged()
        val loader = ViewDialog(this)
        loader.showDialog()

        val url = Common.baseUrl + "get_star_chart.php"
        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                loader.hideDialog()
                try {
                    Log.d("STAR_CHART_RESPONSE", response)

                    val js = JSONObject(response)
                    val list = js.optJSONArray("result")
                    if (list != null) {
                        // Clearing again means that if two resumes overlap, the second reply
                        // replaces the rows instead of appending to them.
                        itemList.clear()
                        for (i in 0 until list.length()) {
                            val obj = list.optJSONObject(i)
                            itemList.add(
                                StarResultModel().apply {
                                    game_name = obj.optString("game_name")
                                    result_date = obj.optString("result_date")
                                    open_number = obj.optString("open_number")
                                }
                            )
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        // Without a result array the list stays empty from the earlier clear.
                        Log.e("STAR_CHART_ERROR", "Result array is null")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.e("STAR_CHART_JSON_ERROR", "Parsing error: ${e.localizedMessage}")
                }
            },
            Response.ErrorListener { error ->
                loader.hideDialog()
                error.printStackTrace()
                Log.e("STAR_CHART_REQUEST_ERROR", "Volley error: ${error.message}")
            }
        ) {
            override fun getParams(): Map<String, String> {
                return mapOf("games_name" to gameName)
            }
        }

        // Uses an initial timeout of 0 ms, at most one retry and a backoff multiplier of 1.
        request.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        // The request is added to the app's shared queue from Common.
        Common.requestQueue(this).add(request)
    }
}
