/*
 * Shows a list of rate rows and a list of markets, each filled by its own POST request sent from
 * onCreate. initViews must run before both requests because their handlers write into
 * containerLayout and into the adapter it builds over marketList. getGames refills marketList and
 * then tells the adapter to redraw. getGameRate inflates one row view per rate straight into
 * containerLayout. Two cards open the bid history and win history screens.
 */
package com.dramerel.app.galidisawar

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.R
import com.dramerel.app.adepters.GalidisawarMarketAdepter
import com.dramerel.app.models.GalidisawarModel
import com.dramerel.app.screen.BaseActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every network result is handled on Volley's response callbacks, which write straight into this
 * activity's views.
 */
class GalidisawarActivity : BaseActivity() {

    private lateinit var containerLayout: LinearLayout
    private lateinit var backBt: ImageView
    private lateinit var cardBidHistory: CardView
    private lateinit var cardWinHistory: CardView
    private var swiperefresh: SwipeRefreshLayout? = null
    private lateinit var rvGame: RecyclerView
    private lateinit var adapter: GalidisawarMarketAdepter
    /**
     * getGames clears and refills this list in place, then calls notifyDataSetChanged on the
     * adapter that was built from it.
     */
    var marketList: ArrayList<GalidisawarModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_galidisawar)
        initViews()
        // Both requests are queued together and can answer in either order; each one writes only
        // to its own views.
        getGameRate()
        getGames()
    }

    private fun initViews() {
        containerLayout = findViewById(R.id.containerLayout)
        rvGame = findViewById(R.id.rvGame)
        adapter = GalidisawarMarketAdepter(marketList, this)
        backBt = findViewById(R.id.backBt)
        cardBidHistory = findViewById(R.id.cardBidHistory)
        cardWinHistory = findViewById(R.id.cardWinHistory)

        rvGame.layoutManager = LinearLayoutManager(this)
        rvGame.adapter = adapter

        backBt.setOnClickListener {
            onBackPressed()
        }

        cardBidHistory.setOnClickListener {
            startActivity(Intent(applicationContext, GalidisawarBidHistoryActivity::class.java))
        }

        cardWinHistory.setOnClickListener {
            startActivity(Intent(applicationContext, GalidisawarWinHistoryActivity::class.java))
        }
    }

    fun getGames() {
        swiperefresh?.isRefreshing = true
        // Each call adds its request to the app's one shared queue.
        val queue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "get_galidisawar_games.php"

        val responseListener = Response.Listener<String> { response ->
            try {
                val responseObject = JSONObject(response)
                val resultArray = responseObject.optJSONArray("result")

                // A body with no "result" array leaves the current list and screen untouched and
                // only stops the refresh indicator.
                if (resultArray == null) {
                    swiperefresh?.isRefreshing = false
                    return@Listener
                }

                // Clearing first makes a reload replace the rows instead of adding to them. If
                // getJSONObject throws part way through, the list keeps only the rows added so
                // far, and the adapter is not notified.
                marketList.clear()
                val len = resultArray.length()
                for (i in 0 until len) {
                    val obj = resultArray.getJSONObject(i)
                    val model = GalidisawarModel().apply {
                        // optString returns an empty string for a missing key, so an absent field
                        // shows as blank instead of throwing.
                        games_name = obj.optString("games_name")
                        games_name_hindi = obj.optString("games_name_hindi")
                        close_time = obj.optString("close_time")
                        market_status = obj.optString("market_status")
                        left_digit = obj.optString("left_digit")
                        right_digit = obj.optString("right_digit")
                        game_status = obj.optString("game_status")
                    }
                    marketList.add(model)
                }

                adapter.notifyDataSetChanged()
                swiperefresh?.isRefreshing = false

            } catch (e: JSONException) {
                e.printStackTrace()
                Toast.makeText(this, "Parsing error", Toast.LENGTH_SHORT).show()
                swiperefresh?.isRefreshing = false
            }
        }

        // Timeouts and failed connections end up here once the retry policy below has run out.
        val errorListener = Response.ErrorListener {
            it.printStackTrace()
            Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show()
            swiperefresh?.isRefreshing = false
        }

        val request = object : StringRequest(Method.POST, url, responseListener, errorListener) {
            // The games request sends an empty parameter map.
            override fun getParams(): Map<String, String> = HashMap()
        }

        // The first attempt waits 5000 ms and one retry is allowed; with a multiplier of 1.0 the
        // retry also waits 5000 ms, so there are at most two attempts.
        request.retryPolicy = DefaultRetryPolicy(5000, 1, 1.0f)
        queue.add(request)
    }

    fun getGameRate() {
        val queue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "get_galidisawar_rates.php"

        val responseListener = Response.Listener<String> { response ->
            try {
                val responseObject = JSONObject(response)
                val resultArray = responseObject.optJSONArray("result")

                if (resultArray != null) {
                    // Old rows are removed first, so calling this again does not duplicate them.
                    containerLayout.removeAllViews()

                    val len = resultArray.length()
                    for (i in 0 until len) {
                        val obj = resultArray.optJSONObject(i)

                        // Passing the container with attachToRoot false gives the row the
                        // container's layout params; the row is added by hand further down.
                        val itemView = LayoutInflater.from(this)
                            .inflate(R.layout.row_rates, containerLayout, false)

                        val tvSingle: TextView = itemView.findViewById(R.id.tvSingle)

                        val type = obj.optString("type")
                        val minValue = obj.optString("min_value")

                        val maxValue = obj.optString("max_value")

                        // For example, type "A", min_value "1" and max_value "9" give the text "A
                        // - 1/9".
                        tvSingle.text = "$type - $minValue/$maxValue"

                        containerLayout.addView(itemView)
                    }
                }

            } catch (e: JSONException) {
                // Unlike getGames, a parse failure here is only logged and shows no toast.
                e.printStackTrace()
            }
        }

        // On failure the rate area keeps whatever rows it already had, which means none on the
        // first load.
        val errorListener = Response.ErrorListener { error ->
            error.printStackTrace()
        }

        val stringRequest = object : StringRequest(Method.POST, url, responseListener, errorListener) {
            override fun getParams(): Map<String, String> {
                // getParams runs when Volley builds the request body, so the phone number is read
                // at send time. If no "mobile" key is stored, an empty string is sent.
                val phone = Common(this@GalidisawarActivity)
                    .preference
                    .getString("mobile", "") ?: ""

                return mapOf("phone_number" to phone)
            }
        }

        stringRequest.retryPolicy = DefaultRetryPolicy(5000, 1, 1.0f)
        queue.add(stringRequest)
    }
}
