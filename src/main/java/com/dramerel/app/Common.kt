package com.dramerel.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Shared helpers of every screen: the "kalyanking34" preferences, toasts, logging and the
 * yyyy-MM-dd dates the history filters send. Screens call each member both as a property and as
 * a getter, so both forms exist.
 */
class Common(private val context: Context) {

    val preference: SharedPreferences
        get() = context.getSharedPreferences("kalyanking34", Context.MODE_PRIVATE)

    @JvmName("preferenceOf")
    fun getPreference(): SharedPreferences = preference

    val currentDate: String
        get() = format(Calendar.getInstance())

    @JvmName("currentDateOf")
    fun getCurrentDate(): String = currentDate

    val firstDateOfCurrentMonth: String
        get() = format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) })

    @JvmName("firstDateOf")
    fun getFirstDateOfCurrentMonth(): String = firstDateOfCurrentMonth

    fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun printLog(msg: String) {
        Log.d("Common", msg)
    }

    private fun format(calendar: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.time)

    companion object {
        /** The server's address, a setting: the system property "baseUrl", else this machine. */
        var baseUrl: String = System.getProperty("baseUrl") ?: "http://127.0.0.1:8080/"

        @JvmName("baseUrlOf")
        fun getBaseUrl(): String = baseUrl

        private var queue: RequestQueue? = null

        /** The app's one request queue, started on first use: a queue per request would leave its threads running. */
        @Synchronized
        fun requestQueue(context: Context): RequestQueue =
            queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
    }
}
