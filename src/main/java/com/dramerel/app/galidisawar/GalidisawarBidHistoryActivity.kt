/*
 * Lists past bids for a date range, fetched by POST from a server script and shown in a
 * RecyclerView. onCreate sets up the view, then loadInitialData puts the first day of the current
 * month and today into both date fields and fetches at once, so a range is loaded before the user
 * picks anything. Each calendar icon opens a picker that writes the chosen date into a text field
 * and into the matching selected* property. The filter button reads only those properties.
 * getRequest empties bidList, and its response listener refills it and notifies the adapter.
 */
package com.dramerel.app.galidisawar

import android.app.DatePickerDialog
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.GalidisawarBidsAdepter
import com.dramerel.app.databinding.ActivityGalidisawarBidHistoryBinding
import com.dramerel.app.models.GaliBidResultModel
import com.dramerel.app.screen.BaseActivity
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

class GalidisawarBidHistoryActivity : BaseActivity() {

    private lateinit var binding: ActivityGalidisawarBidHistoryBinding
    private lateinit var cmn: Common
    private lateinit var adapter: GalidisawarBidsAdepter
    /**
     * Handed by reference to the adapter, so it is changed in place and never reassigned; each
     * change must be followed by a notify call or the rows go stale.
     */
    private val bidList = mutableListOf<GaliBidResultModel>()

    /**
     * Hold the range the filter button sends as date1 and date2; they start blank, but
     * loadInitialData fills them before the user can act.
     */
    private var selectedFromDate = ""
    private var selectedToDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalidisawarBidHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        cmn = Common(this)

        setupUI()
        setupListeners()
        loadInitialData()
    }

    private fun setupUI() {
        binding.recyclerview.layoutManager = LinearLayoutManager(this)
        adapter = GalidisawarBidsAdepter(bidList, this, object : GalidisawarBidsAdepter.ClickAdepterListener {
            // Row taps do nothing on this screen.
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
            // loadInitialData sets both values and the pickers only replace them with non-blank
            // dates, so this guard only fails if that first load is skipped. The order of the two
            // dates is not compared.
            if (selectedFromDate.isNotBlank() && selectedToDate.isNotBlank()) {
                getRequest(selectedFromDate, selectedToDate)
            } else {
                cmn.showToast("Please select From & To Date")
            }
        }
    }

    private fun loadInitialData() {
        val fromDate = cmn.firstDateOfCurrentMonth
        val toDate = cmn.currentDate

        // Kept in step with the text fields so that pressing filter without picking resends the
        // default range.
        selectedFromDate = fromDate
        selectedToDate = toDate

        binding.fromDate.setText(fromDate)
        binding.toDate.setText(toDate)

        getRequest(fromDate, toDate)
    }

    private fun showDatePicker(onDateSelected: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(
            this,
            { _, year, month, day ->
                val formattedDate = "$year-${(month + 1).toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
                onDateSelected(formattedDate)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // The picker opens on the current moment and this also caps it there, so no future day can
        // be chosen.
        datePickerDialog.datePicker.maxDate = calendar.timeInMillis
        datePickerDialog.show()
    }

    private fun getRequest(fromDate: String, toDate: String) {
        // Clearing and notifying before the request removes the old rows while the new range
        // loads. If the request or parsing fails, the list stays empty.
        bidList.clear()
        adapter.notifyDataSetChanged()

        val viewDialog = ViewDialog(this)
        viewDialog.showDialog()

        val url = Common.baseUrl + "get_galidisawar_bid_history.php"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                viewDialog.hideDialog()

                // The dialog is hidden first in both the success and error listeners, so it closes
                // whatever the outcome.
                try {
                    val jsonObject = JSONObject(response)
                    // optJSONArray gives null when "result" is missing or is not an array; that
                    // case is handled like an empty result.
                    val resultArray = jsonObject.optJSONArray("result")

                    if (resultArray != null && resultArray.length() > 0) {
                        for (i in 0 until resultArray.length()) {
                            // Entries that are not JSON objects are skipped. optString fills any
                            // missing field with an empty string rather than throwing.
                            val obj = resultArray.optJSONObject(i) ?: continue

                            val item = GaliBidResultModel()
                            item.bid_id = obj.optString("bid_id")
                            item.game_name = obj.optString("game_name")
                            item.game_type = obj.optString("game_type")
                            item.left_digit = obj.optString("left_digit")
                            item.right_digit = obj.optString("right_digit")
                            item.points = obj.optString("points")
                            item.date = obj.optString("date")

                            bidList.add(item)
                        }
                    } else {
                        cmn.showToast("No data found")
                    }

                    // Also catches an array whose entries were all skipped.
                    if (bidList.isEmpty()) {
                        cmn.showToast("No data found")
                    }

                    adapter.notifyDataSetChanged()

                } catch (e: JSONException) {
                    e.printStackTrace()
                    cmn.showToast("Parsing error, please try again.")
                }

            },
            Response.ErrorListener { error ->
                viewDialog.hideDialog()
                error.printStackTrace()
                cmn.showToast("Network error, please try again later.")
            }) {
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf<String, String>().apply {
                    // Sends an empty phone number if no "mobile" preference is stored.
                    put("phone_number", cmn.preference.getString("mobile", "") ?: "")
                    put("date1", fromDate)
                    put("date2", toDate)
                }
            }

            override fun getHeaders(): MutableMap<String, String> {
                return mutableMapOf("Content-Type" to "application/x-www-form-urlencoded")
            }
        }

        // The first timeout is 5000 ms, with two retries, and each timeout grows by 1.5×. The
        // attempts therefore wait 5000, then 12500, then 31250 ms.
        stringRequest.retryPolicy = DefaultRetryPolicy(5000, 2, 1.5f)
        Common.requestQueue(this).add(stringRequest)
    }
}
