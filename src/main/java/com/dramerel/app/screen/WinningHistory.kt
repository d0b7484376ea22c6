/*
 * Shows the user's win report records for a date range in a scrolling list, loaded from the server
 * by a form-encoded POST. On creation it sets up the list and the buttons, then loads the range
 * from the first of the current month to the current date, both taken from Common. Two date
 * pickers fill selectedFromDate and selectedToDate, and the filter button reloads only once both
 * are set. Each load clears the shared listItem and refills it from the response's "result" array.
 */
package com.dramerel.app.screen

import android.app.DatePickerDialog
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.WinningHistoryAdepter
import com.dramerel.app.databinding.ActivityWinningHistoryBinding
import com.dramerel.app.models.WinningHistoryModel
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WinningHistory : BaseActivity() {
    /**
     * The adapter is given this same list instance, so it is changed in place and followed by
     * notifyDataSetChanged rather than reassigned.
     */
    private val listItem = ArrayList<WinningHistoryModel>()
    private lateinit var binding: ActivityWinningHistoryBinding
    private lateinit var cmn: Common
    private lateinit var adapter: WinningHistoryAdepter
    /**
     * An empty string means no date has been picked yet, which the filter button checks before
     * reloading.
     */
    private var selectedFromDate=""
    private var selectedToDate=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWinningHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)
        setupRecyclerView()
        setupListeners()
        // Initial data load
        getRequest(cmn.firstDateOfCurrentMonth, cmn.currentDate)
    }

    private fun setupRecyclerView() {
        binding.recyclerview.layoutManager = LinearLayoutManager(this)
        // Taps on a row are passed to an empty callback, so they do nothing.
        adapter = WinningHistoryAdepter(listItem, this, object : WinningHistoryAdepter.ClickAdepterListener {
            override fun itemClicked(position: Int) {}
        })
        binding.recyclerview.adapter = adapter

    }

    private fun setupListeners() {
        binding.backBt.setOnClickListener { finish() }

        binding.btFilter.setOnClickListener {
            if (selectedFromDate.isNotEmpty() && selectedToDate.isNotEmpty()) {
                getRequest(selectedFromDate, selectedToDate)
            } else {
                cmn.showToast("Please Select From & To Date")
            }
        }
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
    }

    /**
     * DatePicker months are zero-based, so the callback adds one and pads to yyyy-MM-dd. For
     * example, year 2024, month 2, day 5 becomes "2024-03-05". The dialog opens on today, and
     * maxDate set to now blocks future days.
     */
    private fun showDatePicker(onDateSelected: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(this,
            { _, year, month, dayOfMonth ->
                val date = "$year-${(month + 1).toString().padStart(2, '0')}-${dayOfMonth.toString().padStart(2, '0')}"
                onDateSelected(date)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.datePicker.maxDate = calendar.timeInMillis
        datePickerDialog.show()
    }

    private fun getRequest(fromDate: String, toDate: String) {
        // The old rows are cleared before the request so they don't stay visible while new data
        // loads.
        listItem.clear()
        adapter.notifyDataSetChanged()
        val viewDialog = ViewDialog(this)
        // The progress dialog is hidden in both the success and the error callback, so a failed
        // request doesn't leave it showing.
        viewDialog.showDialog()
        val url = "${Common.baseUrl}get_win_report.php"
        val request: StringRequest = object : StringRequest(Method.POST, url, { response ->
            viewDialog.hideDialog()
            cmn.printLog(response)
            try {
                val jsonObject = JSONObject(response)
                // A missing "result" key becomes an empty array, leaving the list empty instead of
                // throwing. Entries that are not objects are skipped.
                val jsonArray = jsonObject.optJSONArray("result") ?: JSONArray()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i) ?: continue
                    val model = WinningHistoryModel().apply {
                        // optString gives an empty string for any missing field, so each model
                        // field is non-null.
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
                        winning_points = obj.optString("winning_points")
                    }
                    listItem.add(model)
                }
                adapter.notifyDataSetChanged()
            } catch (e: JSONException) {
                e.printStackTrace()
                cmn.showToast("Parsing error, please try again.")
            }
        }, { error: VolleyError ->
            error.printStackTrace()
            viewDialog.hideDialog()
        }) {
            override fun getParams(): Map<String, String> {
                // The phone number comes from the stored "mobile" preference, or an empty string
                // if none is saved. It is sent with the two dates as form fields.
                val mobile = cmn.getPreference().getString("mobile", "") ?: ""
                return mapOf(
                    "phone_number" to mobile,
                    "date1" to fromDate,
                    "date2" to toDate
                )
            }

            override fun getHeaders(): MutableMap<String, String> = mutableMapOf("Content-Type" to "application/x-www-form-urlencoded")
        }

        // Volley gets an initial timeout of 0 ms and one retry, with the default backoff
        // multiplier.
        request.setRetryPolicy(DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        Common.requestQueue(applicationContext).add(request)
    }
}
