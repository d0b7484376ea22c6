/*
 * Lists game names in a two-column grid, fetched once from get_games.php, and lets the user filter
 * them by typing and open a chart for one. The response fills resultList, which the adapter is
 * built on, and a copy goes into allNames. The search watcher then rebuilds resultList from
 * allNames on each text change. A tap passes the chosen name to Charts through its static gameName
 * before starting that screen, and Charts reads it when it sends its own request.
 */
package com.dramerel.app.screen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.ChartMenuAdepter
import com.dramerel.app.databinding.ActivityChartMenuBinding
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChartMenu : BaseActivity() {
    private lateinit var binding: ActivityChartMenuBinding
    private lateinit var ctx: Activity
    private var progressDialog: ViewDialog? = null
    
    /**
     * Names currently shown. The search watcher filters this list in place, and the click handler
     * indexes into it by position.
     */
    private val resultList = ArrayList<String>()
    /**
     * Every name from the server response, never filtered, so the search can re-filter from it or
     * restore all of it.
     */
    private val allNames = ArrayList<String>()
    
    private lateinit var adepter: ChartMenuAdepter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChartMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        supportActionBar?.hide()
        
        ctx = this

        // setupRecyclerView runs before getGames and before any search callback can fire, because
        // both use the lateinit adepter, which throws if read before it is assigned.
        setupUI()
        setupRecyclerView()
        setupSearch()

        getGames()
    }

    private fun setupUI() {
        binding.backBt.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        binding.recyclerview.layoutManager = GridLayoutManager(this, 2)
        
        val listener = object : ChartMenuAdepter.ClickAdepterListener {
            override fun itemClicked(position: Int) {
                // The clicked position indexes resultList, so while a filter is active the name
                // comes from the filtered list. gameName must be set before Charts starts because
                // Charts reads it when it builds its request.
                Charts.gameName = resultList[position]
                startActivity(Intent(applicationContext, Charts::class.java))
            }
        }
        
        adepter = ChartMenuAdepter(resultList, ctx, listener)
        binding.recyclerview.adapter = adepter
    }

    private fun setupSearch() {
        binding.tfFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Cleared first so each keystroke rebuilds the list from allNames and no stale matches
                // stay.
                resultList.clear()
                
                // Case-insensitive filter over the full list of game names
                val query = binding.tfFilter.text.toString()
                // With allNames [Alpha, Beta, Gamma], the query "ET" keeps only Beta, and an empty
                // query restores all three.
                if (query.isNotEmpty()) {
                    allNames.forEach { item ->
                        if (item.contains(query, true)) {
                            resultList.add(item)
                        }
                    }
                } else {
                    resultList.addAll(allNames)
                }
                
                adepter.notifyDataSetChanged()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun getGames() {
        progressDialog = ViewDialog(this)
        progressDialog?.showDialog()

        val requestQueue: RequestQueue = Common.requestQueue(applicationContext)
        val url = Common.baseUrl + "get_games.php"

        val postRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                progressDialog?.hideDialog()
                try {
                    val obj = JSONObject(response)
                    // A missing result array is treated as empty, so the grid stays blank rather
                    // than throwing.
                    val jsonArray = obj.optJSONArray("result") ?: JSONArray()
                    val n = jsonArray.length()

                    for (i in 0 until n) {
                        // Entries that are not JSON objects are skipped, and a missing games_name
                        // becomes an empty string through optString.
                        val innerObj = jsonArray.optJSONObject(i) ?: continue
                        resultList.add(innerObj.optString("games_name"))
                    }
                    
                    // Keep the unfiltered list for the search filter
                    allNames.addAll(resultList)
                    adepter.notifyDataSetChanged()

                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Only a JSONException lands here, for example when the response body is not
                    // valid JSON.
                    Toast.makeText(this, "Parsing error", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                progressDialog?.hideDialog()
                error.printStackTrace()
                Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> {
                // The request posts no form fields.
                return HashMap()
            }
        }

        // Timeout of 0, one retry and a backoff multiplier of 1; Charts and GameRates use the same
        // values.
        postRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        requestQueue.add(postRequest)
    }
}
