/*
 * Lists dated transaction rows fetched from the server, in one of two modes chosen by the static
 * screenType: wallet history for "passbook" (any case), deposit history for anything else.
 * onCreate builds the list and adapter first, then wires the buttons, then loads the range from
 * the first of this month to today. The two date pickers fill selectedFromDate and selectedToDate,
 * and the filter button reloads with that range. Each load clears the shared items list, posts the
 * phone number and both dates, and refills the list from the reply's "result" array.
 */
package com.dramerel.app.screen

import android.app.DatePickerDialog
import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.TransactionAdepter
import com.dramerel.app.databinding.ActivityTransactionsBinding
import com.dramerel.app.models.TransactionModel
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Transactions : BaseActivity() {
    /**
     * This list is handed to the adapter by reference, so both fetchers clear and refill this same
     * instance and then notify the adapter rather than building a new one.
     */
    private val items=ArrayList<TransactionModel>()
    private lateinit var adapter: TransactionAdepter
    private lateinit var ctx: Activity
    private lateinit var cmn: Common
    private lateinit var binding: ActivityTransactionsBinding
    /**
     * Stays empty until a date is picked, so the filter button refuses to run until both pickers
     * have been used, even though a default range was loaded.
     */
    private var selectedFromDate = ""
    private var selectedToDate = ""

    companion object {
        /**
         * Must be assigned before this activity is created, because setupUI, fetchData and
         * getWalletHistory all read it and an unset lateinit throws on first access.
         */
        lateinit var screenType : String
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityTransactionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ctx = this
        cmn = Common(ctx)

        // setupUI has to run before the first fetch because both fetchers call
        // notifyDataSetChanged on the lateinit adapter it creates.
        setupUI()
        setupListeners()

        // Default data
        fetchData(cmn.getFirstDateOfCurrentMonth(), cmn.getCurrentDate())
    }

    private fun setupUI() {
        binding.recyclerview.layoutManager = LinearLayoutManager(ctx)
        adapter = TransactionAdepter(items, ctx, object : TransactionAdepter.ClickAdepterListener {
            // Taps on rows are ignored here.
            override fun itemClicked(position: Int) {}
        }, screenType)
        binding.recyclerview.adapter = adapter

        binding.titleTv.text = if (screenType.equals("passbook", true)) "Transactions" else "Deposit History"
    }

    private fun setupListeners() {
        binding.backBt.setOnClickListener { finish() }

        binding.btFilter.setOnClickListener {
            if (selectedFromDate.isNotEmpty() && selectedToDate.isNotEmpty()) {
                fetchData(selectedFromDate, selectedToDate)
            } else {
                cmn.showToast("Please select From & To Date")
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
     * DatePickerDialog reports a zero-based month, hence m + 1; picking 5 March 2024 gives y=2024,
     * m=2, d=5 and the string "2024-03-05". The picker opens on today, and maxDate set to now
     * blocks later days.
     */
    private fun showDatePicker(onDateSelected: (String) -> Unit) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this, { _, y, m, d ->
            val formattedDay = String.format("%02d", d)
            val formattedMonth = String.format("%02d", m + 1)
            val dateStr = "$y-$formattedMonth-$formattedDay"
            onDateSelected(dateStr)
        }, year, month, day)
        datePickerDialog.datePicker.maxDate = c.timeInMillis
        datePickerDialog.show()
    }

    /**
     * Chooses the endpoint by the same "passbook" test that setupUI uses for the title.
     */
    private fun fetchData(fromDate: String, toDate: String) {
        if (screenType.equals("passbook", true)) {
            getWalletHistory(fromDate, toDate)
        } else {
            getDepositHistory(fromDate, toDate)
        }
    }

    private fun getWalletHistory(fromDate: String, toDate: String) {
        // Old rows are dropped, and the adapter told, when the request is sent.
        items.clear()
        adapter.notifyDataSetChanged()
        // The dialog is hidden in both the success and the error callbacks, so it never outlives
        // the request.
        val pd = ViewDialog(this)
        pd.showDialog()

        val rq = Common.requestQueue(applicationContext)
        val url = Common.getBaseUrl() + "get_wallet_history.php"

        val postRequest = object : StringRequest(Method.POST, url, { response ->
            pd.hideDialog()
            try {
                val jsonObject = JSONObject(response)
                // A reply without a "result" array is treated as an empty list rather than an
                // error.
                val jsonArray: JSONArray = jsonObject.optJSONArray("result") ?: JSONArray()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i)
                    val model = TransactionModel()
                    model.amount = obj.optString("amount")
                    model.date = obj.optString("date")
                    model.time = obj.optString("time")
                    model.remarks = obj.optString("remark")
                    model.updated_amount = obj.optString("updated_amount")

                    if (!screenType.equals("passbook", true)) {
                        // Outside the passbook only point top-ups are listed
                        if (model.remarks.lowercase().contains("points added")) {
                            items.add(model)
                        }
                    } else {
                        items.add(model)
                    }
                }
                // Notified once after the whole array is read, not once per row.
                adapter.notifyDataSetChanged()
            } catch (e: JSONException) {
                // A reply that is not valid JSON leaves the list empty, as cleared before sending,
                // and only logs the error.
                e.printStackTrace()
            }
        }, {
            it.printStackTrace()
            pd.hideDialog()
        }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // The phone number comes from the stored "mobile" preference and falls back to an
                // empty string when it is absent.
                params["phone_number"] = cmn.getPreference().getString("mobile", "") ?: ""
                params["date1"] = fromDate
                params["date2"] = toDate
                return params
            }
        }

        // Arguments are initial timeout 0 ms, at most one retry and a backoff multiplier of 1.
        postRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        rq.add(postRequest)
    }

    /**
     * Same request flow as getWalletHistory but with a different endpoint, and every row is kept
     * without any remark filter.
     */
    private fun getDepositHistory(fromDate: String, toDate: String) {
        items.clear()
        adapter.notifyDataSetChanged()
        val pd = ViewDialog(this)
        pd.showDialog()

        val rq = Common.requestQueue(applicationContext)
        val url = Common.getBaseUrl() + "get_request_history.php"

        val postRequest = object : StringRequest(Method.POST, url, { response ->
            pd.hideDialog()
            try {
                val jsonObject = JSONObject(response)
                val jsonArray: JSONArray = jsonObject.optJSONArray("result") ?: JSONArray()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i)
                    val model = TransactionModel()
                    // The reply's "points" field is stored in amount, and status is filled in
                    // instead of time, remarks and updated_amount.
                    model.amount = obj.optString("points")
                    model.date = obj.optString("date")
                    model.status = obj.optString("status")
                    items.add(model)
                }
                adapter.notifyDataSetChanged()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, {
            it.printStackTrace()
            pd.hideDialog()
        }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["phone_number"] = cmn.getPreference().getString("mobile", "") ?: ""
                params["date1"] = fromDate
                params["date2"] = toDate
                return params
            }
        }

        postRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        rq.add(postRequest)
    }
}
