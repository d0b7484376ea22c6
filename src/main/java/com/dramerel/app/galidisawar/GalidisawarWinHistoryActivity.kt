/*
 * Lists bid results for a date range taken from the winning endpoint. onCreate builds the list,
 * then wires listeners, then loads the current month. That initial load and the Filter button both
 * call getRequest. getRequest empties bidList, posts the stored phone number and both dates
 * through Volley, and refills bidList from the response's "result" array. The selected dates live
 * in two fields, which the pickers and the default load update, so Filter always sends the last
 * shown range.
 */
package com.dramerel.app.galidisawar

import android.app.DatePickerDialog
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.GalidisawarBidsAdepter
import com.dramerel.app.databinding.ActivityGalidisawarWinHistoryBinding
import com.dramerel.app.models.GaliBidResultModel
import com.dramerel.app.screen.BaseActivity
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

class GalidisawarWinHistoryActivity : BaseActivity() {

    private lateinit var binding: ActivityGalidisawarWinHistoryBinding
    private lateinit var cmn: Common
    private lateinit var adapter: GalidisawarBidsAdepter
    /**
     * Given to the adapter once in setupUI. getRequest only clears and refills this same list and
     * then calls notifyDataSetChanged. It never assigns a new list.
     */
    private val bidList = mutableListOf<GaliBidResultModel>()

    /**
     * Sent as date1. A date chosen in the picker is stored as yyyy-MM-dd. An empty value blocks
     * the Filter button.
     */
    private var selectedFromDate: String = ""
    private var selectedToDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalidisawarWinHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        cmn = Common(this)

        // setupUI must run before loadInitialData, because getRequest uses the lateinit adapter
        // straight away.
        setupUI()
        setupListeners()
        loadInitialData()
    }

    /** Initialize RecyclerView and Adapter */
    private fun setupUI() {
        binding.recyclerview.layoutManager = LinearLayoutManager(this)
        adapter = GalidisawarBidsAdepter(bidList, this, object : GalidisawarBidsAdepter.ClickAdepterListener {
            // Row taps are ignored.
            override fun itemClicked(position: Int) {
            }
        })
        binding.recyclerview.adapter = adapter
    }

    /** Setup UI click listeners */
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
            // Both ends of the range must be chosen. No request is sent until they are.
            if (selectedFromDate.isNotBlank() && selectedToDate.isNotBlank()) {
                getRequest(selectedFromDate, selectedToDate)
            } else {
                cmn.showToast("Please select From & To Date")
            }
        }
    }

    /** Load data for current month by default */
    private fun loadInitialData() {
        // The default range runs from the first day of this month to today. It is stored in the
        // fields as well, so pressing Filter without picking dates repeats it.
        val fromDate = cmn.firstDateOfCurrentMonth
        val toDate = cmn.currentDate
        selectedFromDate = fromDate
        selectedToDate = toDate
        binding.fromDate.setText(fromDate)
        binding.toDate.setText(toDate)

        getRequest(fromDate, toDate)
    }

    /** Show DatePickerDialog for selecting dates */
    private fun showDatePicker(onDateSelected: (String) -> Unit) {
        val calendar = Calendar.getInstance()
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
        // Caps selection at the current moment, so days after today cannot be chosen. The picker
        // also opens on today.
        datePicker.datePicker.maxDate = calendar.timeInMillis
        datePicker.show()
    }

    /** Fetch bids/winning data from API */
    private fun getRequest(fromDate: String, toDate: String) {
        // Clears rows before the request, so a network or parse failure leaves the list empty
        // instead of showing the previous range.
        bidList.clear()
        adapter.notifyDataSetChanged()

        // Each request gets its own loading dialog. Both the success and error callbacks hide it.
        val dialog = ViewDialog(this)
        dialog.showDialog()

        val url = Common.baseUrl + "get_galidisawar_winning.php"

        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            { response ->
                dialog.hideDialog()
                try {
                    val jsonObj = JSONObject(response)
                    val resultArray = jsonObj.optJSONArray("result")

                    if (resultArray != null && resultArray.length() > 0) {
                        for (i in 0 until resultArray.length()) {
                            // Entries that are not objects are skipped. optString gives "" for a
                            // missing key, so absent fields appear as empty text rather than
                            // throwing.
                            resultArray.optJSONObject(i)?.let { bidObj ->
                                val bidModel = GaliBidResultModel().apply {
                                    bid_id = bidObj.optString("bid_id")
                                    game_name = bidObj.optString("game_name")
                                    game_type = bidObj.optString("game_type")
                                    left_digit = bidObj.optString("left_digit")
                                    right_digit = bidObj.optString("right_digit")
                                    points = bidObj.optString("points")
                                    date = bidObj.optString("date")
                                }
                                bidList.add(bidModel)
                            }
                        }
                    } else {
                        cmn.showToast("No data found")
                    }

                    // Also covers an array whose entries were all skipped as non-objects.
                    if (bidList.isEmpty()) cmn.showToast("No data found")
                    adapter.notifyDataSetChanged()

                } catch (je: JSONException) {
                    je.printStackTrace()
                    cmn.showToast("Parsing error, please try again.")
                }
            },
            { error ->
                dialog.hideDialog()
                error.printStackTrace()
                cmn.showToast("Network error, please try again later.")
            }
        ) {
            // The form fields are the saved mobile number (empty if none is stored), then date1 as
            // the start and date2 as the end.
            override fun getParams() = mapOf(
                "phone_number" to (cmn.preference.getString("mobile", "") ?: ""),
                "date1" to fromDate,
                "date2" to toDate
            )

            override fun getHeaders() = mutableMapOf("Content-Type" to "application/x-www-form-urlencoded")
        }

        // Waits 5000 ms at first and retries up to twice. Volley's backoff adds timeout × 1.5 each
        // time, so the waits are 5000, 12500, then 31250 ms.
        stringRequest.retryPolicy = DefaultRetryPolicy(5000, 2, 1.5f)
        Common.requestQueue(this).add(stringRequest)
    }
}
