/*
 * Shows the signed-in user's bid history for a date range. onCreate binds the layout, builds the
 * adapter over bidList, wires the date pickers and filter button, then loads the range from the
 * start of the current month to today. getRequest posts the stored phone number and both dates as
 * form fields and refills the same bidList from the response's "result" array before notifying the
 * adapter. The selectedFromDate and selectedToDate fields carry the picked dates between the
 * pickers and the filter button.
 */
package com.dramerel.app.screen

import android.app.DatePickerDialog
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.PlayedBidsAdepter
import com.dramerel.app.databinding.ActivityPlayedBinding
import com.dramerel.app.models.BidHistoryModel
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject

class BidHistory : BaseActivity() {

    private lateinit var binding: ActivityPlayedBinding
    private lateinit var adapter: PlayedBidsAdepter
    private lateinit var cmn: Common
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than replaced.
     */
    private val bidList = mutableListOf<BidHistoryModel>()

    /**
     * Stays blank until loadInitialData or a picker sets it; the filter button does not request
     * while either date is blank.
     */
    private var selectedFromDate = ""
    private var selectedToDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.hide()
        cmn = Common(this)

        // setupUI must run before loadInitialData, because getRequest touches the lateinit
        // adapter.
        setupUI()
        setupListeners()
        loadInitialData()
    }

    private fun setupUI() {
        binding.recyclerview.layoutManager = LinearLayoutManager(this)
        adapter = PlayedBidsAdepter(bidList, this, object : PlayedBidsAdepter.ClickAdepterListener {
            override fun itemClicked(position: Int) {}
        })
        binding.recyclerview.adapter = adapter
    }

    private fun setupListeners() {
        binding.backBt.setOnClickListener { finish() }

        binding.ivCalander.setOnClickListener {
            showDatePicker { selectedFromDate = it; binding.fromDate.setText(it) }
        }

        binding.ivCalander1.setOnClickListener {
            showDatePicker { selectedToDate = it; binding.toDate.setText(it) }
        }

        binding.btFilter.setOnClickListener {
            if (selectedFromDate.isNotBlank() && selectedToDate.isNotBlank()) {
                getRequest(selectedFromDate, selectedToDate)
            } else {
                cmn.showToast("Please select From & To Date")
            }
        }
    }

    private fun loadInitialData() {
        val from = cmn.firstDateOfCurrentMonth
        val to = cmn.currentDate
        // Storing the defaults here means pressing filter without picking dates repeats the same
        // query.
        selectedFromDate = from
        selectedToDate = to
        binding.fromDate.setText(from)
        binding.toDate.setText(to)
        getRequest(from, to)
    }

    private fun showDatePicker(onDateSelected: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        val datePicker = DatePickerDialog(
            this,
            { _, year, month, day ->
                val date = "${year}-${(month + 1).toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
                onDateSelected(date)
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )
        // The picker opens at today and maxDate blocks future dates.
        datePicker.datePicker.maxDate = calendar.timeInMillis
        datePicker.show()
    }

    private fun getRequest(fromDate: String, toDate: String) {
        // Clearing first leaves the list empty while loading and keeps it empty if the request
        // fails.
        bidList.clear()
        adapter.notifyDataSetChanged()

        val progressDialog = ViewDialog(this)
        progressDialog.showDialog()

        val url = Common.baseUrl + "get_bid_history.php"
        val request = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                progressDialog.hideDialog()
                try {
                    val jsonObject = JSONObject(response)
                    val resultArray = jsonObject.optJSONArray("result")

                    if (resultArray == null || resultArray.length() == 0) {
                        cmn.showToast("No data found")
                    }

                    for (i in 0 until (resultArray?.length() ?: 0)) {
                        // Entries that are not objects are skipped; missing keys become empty
                        // strings through optString.
                        val obj = resultArray.optJSONObject(i) ?: continue
                        val data = BidHistoryModel().apply {
                            bid_id = obj.optString("bid_id")
                            game_name = obj.optString("game_name")
                            game_type = obj.optString("game_type")
                            session = obj.optString("session")
                            open_pana = obj.optString("open_pana")
                            open_digit = obj.optString("open_digit")
                            close_digit = obj.optString("close_digit")
                            close_pana = obj.optString("close_pana")
                            points_action = obj.optString("points_action")
                            date = obj.optString("date")
                        }
                        bidList.add(data)
                    }

                    // This also covers a non-empty array whose entries were all skipped.
                    if (bidList.isEmpty()) cmn.showToast("No data found")
                    adapter.notifyDataSetChanged()

                } catch (e: JSONException) {
                    e.printStackTrace()
                    cmn.showToast("Parsing error, please try again.")
                }
            },
            Response.ErrorListener {
                // The dialog is hidden on both the success and error paths, so it never stays open
                // after the request ends.
                progressDialog.hideDialog()
                it.printStackTrace()
                cmn.showToast("Network error, please try again later.")
            }
        ) {
            override fun getParams(): Map<String, String> {
                // Falls back to an empty phone number if "mobile" was never saved; the three keys
                // go out as a form-encoded POST body.
                val phone = cmn.preference.getString("mobile", "") ?: ""
                return mapOf(
                    "phone_number" to phone,
                    "date1" to fromDate,
                    "date2" to toDate
                )
            }

            override fun getHeaders(): MutableMap<String, String> {
                return mutableMapOf("Content-Type" to "application/x-www-form-urlencoded")
            }
        }

        // Volley grows the timeout by the multiplier on each retry: 5000 ms, then 12500 ms, then
        // 31250 ms, for three attempts in total.
        request.retryPolicy = DefaultRetryPolicy(5000, 2, 1.5f)
        Common.requestQueue(this).add(request)
    }
}
