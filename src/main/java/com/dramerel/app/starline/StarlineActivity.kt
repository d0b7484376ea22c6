/*
 * Shows the list of starline markets and links to the starline bid and win history screens.
 * onCreate hides the action bar and sets the layout, then initViews builds the adapter around
 * marketList and wires the list and click handlers, and then getGames fetches the markets.
 * initViews has to come first, because the response handler calls notifyDataSetChanged on the
 * lateinit adapter. Each fetch refills marketList in place, so the adapter keeps working on the
 * same collection it was given.
 */
package com.dramerel.app.starline

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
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
import com.dramerel.app.adepters.StarlineMarketAdepter
import com.dramerel.app.models.GameResult
import com.dramerel.app.screen.BaseActivity
import org.json.JSONException
import org.json.JSONObject

class StarlineActivity : BaseActivity() {

    private lateinit var backBt: ImageView
    private lateinit var rvGame: RecyclerView
    private lateinit var cardBidHistory: CardView
    private lateinit var cardWinHistory: CardView

    private var swiperefresh: SwipeRefreshLayout? = null

    /**
     * The adapter is built with this exact instance, so updates go through clear and add rather
     * than giving the field a new list.
     */
    var marketList: ArrayList<GameResult> = ArrayList()

    private lateinit var adapter: StarlineMarketAdepter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_starline)
        // Must run before getGames so that adapter and rvGame are initialized before any response
        // can arrive.
        initViews()
        getGames()
    }

    private fun initViews() {
        adapter = StarlineMarketAdepter(marketList, this)

        rvGame = findViewById(R.id.rvGame)
        backBt = findViewById(R.id.backBt)
        cardBidHistory = findViewById(R.id.cardBidHistory)
        cardWinHistory = findViewById(R.id.cardWinHistory)

        rvGame.layoutManager = LinearLayoutManager(this)
        rvGame.adapter = adapter

        backBt.setOnClickListener { onBackPressed() }

        cardBidHistory.setOnClickListener {
            // Both history cards start their screen with the application context and pass no
            // extras.
            val intent = Intent(applicationContext, StarlineBidHistoryActivity::class.java)
            startActivity(intent)
        }
        cardWinHistory.setOnClickListener {
            val intent = Intent(applicationContext, StarWinActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Posts to the starline games endpoint and, on success, replaces marketList with one
     * GameResult per element of the reply's "result" array.
     */
    fun getGames() {
        swiperefresh?.isRefreshing = true
        val queue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "get_starline_games.php"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    // If the reply has no "result" array, the handler stops the spinner and
                    // returns before clearing, so the markets already shown stay on screen.
                    val resultArray = json.optJSONArray("result") ?: run { swiperefresh?.isRefreshing = false; return@Listener }

                    // The list is cleared only once a result array exists, so an empty array
                    // leaves an empty list.
                    marketList.clear()

                    for (i in 0 until resultArray.length()) {
                        // getJSONObject throws JSONException when an element is not an object, and
                        // that lands in the catch block below.
                        val obj = resultArray.getJSONObject(i)
                        val gr = GameResult()
                        // optString returns an empty string for a missing key, so absent fields
                        // become "" instead of failing the parse.
                        gr.games_name = obj.optString("games_name")
                        gr.games_name_hindi = obj.optString("games_name_hindi")
                        gr.open_time = obj.optString("open_time")
                        gr.market_status = obj.optString("market_status")
                        gr.digit = obj.optString("digit")
                        gr.pana = obj.optString("pana")
                        gr.game_status = obj.optString("game_status")

                        marketList.add(gr)
                    }
                    adapter.notifyDataSetChanged()
                    swiperefresh?.isRefreshing = false

                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this, "Parsing error", Toast.LENGTH_SHORT).show()
                    swiperefresh?.isRefreshing = false
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show()
                swiperefresh?.isRefreshing = false
            }
        ) {
            // The request sends an empty form body, so the server gets no user-specific
            // parameters.
            override fun getParams(): Map<String, String> {
                return HashMap()
            }
        }

        // Each attempt has a 5000 ms timeout, and Volley's default retry count and backoff
        // multiplier apply.
        stringRequest.retryPolicy = DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }
}
