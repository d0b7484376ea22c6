/*
 * Lists the user's starline bids between two dates. onCreate binds the layout and creates the
 * Common helper, then setupUI attaches the adapter to bidList, setupListeners wires the pickers
 * and the filter, and loadInitialData fills in a default range and fetches it. selectedFromDate
 * and selectedToDate hold the range that is actually sent, and the two text fields only display
 * those values. getRequest empties the list, shows a blocking dialog, posts the range together
 * with the stored mobile number, and refills bidList from the reply.
 */
package com.dramerel.app.starline

import android.app.DatePickerDialog
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.StarlinBidsAdepter
import com.dramerel.app.databinding.ActivityStarlineBidHistoryBinding
import com.dramerel.app.models.StarBidResultModel
import com.dramerel.app.screen.BaseActivity
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

class StarlineBidHistoryActivity : BaseActivity() {

    private lateinit var binding: ActivityStarlineBidHistoryBinding
    /**
     * The adapter receives this same list, so getRequest clears and refills it in place.
     */
    private val bidList = ArrayList<StarBidResultModel>()
    private lateinit var adapter: StarlinBidsAdepter
    private lateinit var cmn: Common

    /**
     * An empty value means no date has been chosen yet; the filter button refuses to search until
     * both are non-blank.
     */
    private var selectedFromDate: String = ""
    private var selectedToDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStarlineBidHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        // Created before setupListeners and loadInitialData, since both use cmn for toasts,
        // default dates and preferences.
        cmn = Common(this)
        setupUI()
        setupListeners()
        loadInitialData()
    }

    private fun setupUI() {
        binding.recyclerview.layoutManager = LinearLayoutManager(this)
        adapter = StarlinBidsAdepter(bidList, this, object : StarlinBidsAdepter.ClickAdepterListener {
            // Tapping a bid row does nothing.
            override fun itemClicked(position: Int) {}
        })
        binding.recyclerview.adapter = adapter
    }

    private fun setupListeners() {
        binding.backBt.setOnClickListener { finish() }

        binding.ivCalander.setOnClickListener {
            showDatePicker { date ->
                selectedFromDate = date
                binding.fromDate.setText(date)
            }
        }

        binding.ivCalander1.setOnClickListener {
            showDatePicker { date ->
                selectedToDate = date
                binding.toDate.setText(date)
            }
        }

        binding.btFilter.setOnClickListener {
            // The code checks only that both dates are set; it does not check that the from date
            // comes before the to date.
            if (selectedFromDate.isNotBlank() && selectedToDate.isNotBlank()) {
                getRequest(selectedFromDate, selectedToDate)
            } else {
                cmn.showToast("Please select From & To Date")
            }
        }
    }

    private fun loadInitialData() {
        // Prefilling both fields lets the first fetch run right away and lets the filter button
        // work without any picking.
        selectedFromDate = cmn.firstDateOfCurrentMonth
        selectedToDate = cmn.currentDate

        binding.fromDate.setText(selectedFromDate)
        binding.toDate.setText(selectedToDate)

        getRequest(selectedFromDate, selectedToDate)
    }

    private fun showDatePicker(onDateSelected: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        // The dialog opens on today's date. The callback's month is zero-based, so month 2 and day
        // 7 come out as "03" and "07" in year-month-day text.
        val datePicker = DatePickerDialog(
            this,
            { _, year, month, day ->
                val formattedDate = "$year-${(month + 1).toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
                onDateSelected(formattedDate)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // Setting maxDate to the current time blocks picking any future day.
        datePicker.datePicker.maxDate = calendar.timeInMillis
        datePicker.show()
    }

    private fun getRequest(fromDate: String, toDate: String) {
        // Old rows are removed and shown as gone before the call, so a failed request leaves an
        // empty list rather than stale results.
        bidList.clear()
        adapter.notifyDataSetChanged()
        val dialog = ViewDialog(this)
        // Both the success and the error listener hide this dialog before doing anything else.
        dialog.showDialog()
        val queue = Common.requestQueue(this)
        val url = Common.baseUrl + "get_starline_bid_history.php"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                dialog.hideDialog()
                try {
                    val json = JSONObject(response)
                    val results = json.optJSONArray("result")

                    if (results == null || results.length() == 0) {
                        cmn.showToast("No data found")
                    }

                    // A missing array gives a length of zero, so the loop simply does not run.
                    for (i in 0 until (results?.length() ?: 0)) {
                        // Elements that are not JSON objects are skipped rather than ending the
                        // parse.
                        val obj = results.optJSONObject(i) ?: continue

                        val model = StarBidResultModel().apply {
                            bid_id = obj.optString("bid_id")
                            game_name = obj.optString("game_name")
                            game_type = obj.optString("game_type")
                            digit = obj.optString("digit")
                            pana = obj.optString("pana")
                            points = obj.optString("points")
                            date = obj.optString("date")
                        }
                        bidList.add(model)
                    }

                    // bidList can also end up empty when every element was skipped as a
                    // non-object.
                    if (bidList.isEmpty()) cmn.showToast("No data found")
                    adapter.notifyDataSetChanged()

                } catch (e: JSONException) {
                    e.printStackTrace()
                    cmn.showToast("Parsing error, please try again.")
                }
            },
            Response.ErrorListener {  error ->
                dialog.hideDialog()
                error.printStackTrace()
                cmn.showToast("Network error, please try again later.")
            }
        ) {
            override fun getParams(): Map<String, String> {
                // A missing "mobile" preference is sent as an empty phone_number.
                val phoneNumber = cmn.preference.getString("mobile", "") ?: ""
                return mapOf(
                    "phone_number" to phoneNumber,
                    "date1" to fromDate,
                    "date2" to toDate
                )
            }

            override fun getHeaders(): MutableMap<String, String> {
                // Declares the form-encoded body type that Volley uses for the getParams fields.
                return mutableMapOf("Content-Type" to "application/x-www-form-urlencoded")
            }
        }

        // With a 1.5 backoff, Volley adds 1.5 times the current timeout after each failure, so up
        // to three attempts wait 5000, 12500 and 31250 ms.
        request.retryPolicy = DefaultRetryPolicy(5000, 2, 1.5f)
        queue.add(request)
    }
}
