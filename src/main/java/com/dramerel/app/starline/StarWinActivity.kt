/*
 * Lists the user's starline winnings between two dates. On open it fills the range from the first
 * day of the current month to today and fetches at once. After that, the two calendar icons set
 * the from and to dates, and the filter button fetches again. Each fetch clears bidList, which the
 * adapter shares, then refills it from the "result" array, with toasts for empty, unparsable or
 * failed replies.
 */
package com.dramerel.app.starline

import android.app.DatePickerDialog
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.StarlinWinsAdepter
import com.dramerel.app.databinding.ActivityStarWinBinding
import com.dramerel.app.models.StarlineBidHistoryModel
import com.dramerel.app.screen.BaseActivity
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

class StarWinActivity : BaseActivity() {

    private lateinit var binding: ActivityStarWinBinding
    private lateinit var cmn: Common
    private lateinit var adapter: StarlinWinsAdepter
    /**
     * Shared by reference with the adapter, so it is always cleared and refilled in place and then
     * followed by notifyDataSetChanged.
     */
    private val bidList = mutableListOf<StarlineBidHistoryModel>()

    /**
     * Stays blank until a date is set; the filter button refuses to fetch while either value is
     * blank.
     */
    private var selectedFromDate: String = ""
    private var selectedToDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStarWinBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        cmn = Common(this)

        setupUI()
        setupListeners()
        loadInitialData()
    }

    private fun setupUI() {
        binding.recyclerview.layoutManager = LinearLayoutManager(this)
        adapter = StarlinWinsAdepter(bidList, this, object : StarlinWinsAdepter.ClickAdepterListener {
                override fun itemClicked(position: Int) {
                }
            })
        binding.recyclerview.adapter = adapter
    }

    private fun setupListeners() {
        binding.backBt.setOnClickListener { finish() }

        // ivCalander sets the start of the range and ivCalander1 sets the end.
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
            if (selectedFromDate.isNotBlank() && selectedToDate.isNotBlank()) {
                getRequest(selectedFromDate, selectedToDate)
            } else {
                cmn.showToast("Please select From & To Date")
            }
        }
    }

    private fun loadInitialData() {
        // Seeds both the stored values and the text fields, so pressing the filter button without
        // picking dates reuses this default range.
        val firstDate = cmn.firstDateOfCurrentMonth
        val currentDate = cmn.currentDate

        selectedFromDate = firstDate
        selectedToDate = currentDate

        binding.fromDate.setText(firstDate)
        binding.toDate.setText(currentDate)

        getRequest(firstDate, currentDate)
    }

    private fun showDatePicker(onDateSelected: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                val formattedDate = "$year-${(month + 1).toString().padStart(2, '0')}-${dayOfMonth.toString().padStart(2, '0')}"
                onDateSelected(formattedDate)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).apply {
            // Limits choices to today or earlier, and the dialog always opens on today instead of
            // the date picked before.
            datePicker.maxDate = calendar.timeInMillis
            show()
        }
    }

    private fun getRequest(fromDate: String, toDate: String) {
        // Clearing and notifying before the request makes old results disappear while the new ones
        // load.
        bidList.clear()
        adapter.notifyDataSetChanged()

        val viewDialog = ViewDialog(this)
        viewDialog.showDialog()

        val url = Common.baseUrl + "get_starline_winning.php"
        val stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener { response ->
            viewDialog.hideDialog()
            try {
                val jsonObject = JSONObject(response)
                val dataArray = jsonObject.optJSONArray("result")

                if (dataArray == null || dataArray.length() == 0) {
                    cmn.showToast("No data found")
                }

                // A null array gives zero iterations, and entries that are not objects are
                // skipped.
                for (i in 0 until (dataArray?.length() ?: 0)) {
                    val jsonObj = dataArray.optJSONObject(i) ?: continue

                    val bidHistory = StarlineBidHistoryModel().apply {
                        game_name = jsonObj.optString("game_name")
                        game_type = jsonObj.optString("game_type")
                        open_pana = jsonObj.optString("open_pana")
                        open_digit = jsonObj.optString("open_digit")
                        winning_points = jsonObj.optString("winning_points")
                        points_action = jsonObj.optString("points_action")
                        date = jsonObj.optString("date")
                    }
                    bidList.add(bidHistory)
                }

                // Also covers a non-empty array in which every entry was skipped because it was
                // not an object.
                if (bidList.isEmpty()) cmn.showToast("No data found")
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

            // Sends the stored "mobile" preference, or an empty string if it is missing, together
            // with the chosen range as date1 and date2.
            override fun getParams(): MutableMap<String, String> {
                return hashMapOf(
                    "phone_number" to (cmn.preference.getString("mobile", "") ?: ""),
                    "date1" to fromDate,
                    "date2" to toDate
                )
            }

            override fun getHeaders(): MutableMap<String, String> {
                return hashMapOf<String, String>("Content-Type" to "application/x-www-form-urlencoded")
            }
        }.apply {
            // Volley grows the timeout by the multiplier on each retry: 5000 ms, then 5000 +
            // 5000×1.5 = 12500 ms, then 12500 + 12500×1.5 = 31250 ms for the second retry.
            retryPolicy = DefaultRetryPolicy(5000, 2, 1.5f)
        }

        Common.requestQueue(this).add(stringRequest)
    }
}
