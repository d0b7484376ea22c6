/*
 * Exercises the fund screens: a UPI deposit round trip, withdraw requests, the deposit, withdraw
 * and passbook lists with date filtering, the payment web page, and the empty and error states of
 * list screens. shownText flattens what a list displays into newline-separated text, so each
 * assertion compares a whole screen at once. pickDate drives the platform date picker dialog.
 * payByUpi replays a deposit from the chip tap to the result returned by the UPI app. Tests check
 * the fake server's wallet as well as the screen, so the client's bookkeeping and the server
 * agree.
 */
package com.dramerel.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.dramerel.app.screen.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The texts of the visible views under [v], one per line. */
fun shownText(v: View): String = when {
    // Visibility is tested first, so a GONE or INVISIBLE view contributes nothing, together with
    // everything beneath it.
    v.visibility != View.VISIBLE -> ""
    v is TextView -> v.text.toString() + "\n"
    // Children are joined in index order and each TextView ends with a newline, so two rows with
    // one text each give "A\nB\n".
    v is ViewGroup -> (0 until v.childCount).joinToString("") { shownText(v.getChildAt(it)) }
    else -> ""
}

fun shownText(a: Activity) = shownText(a.findViewById<View>(R.id.recyclerview))

/** Taps the date button [id] of [a] and picks year-month-day in its date picker. */
fun pickDate(a: Activity, id: Int, y: Int, m: Int, d: Int) {
    a.findViewById<View>(id).performClick()
    (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(y, m - 1, d) }
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Draining the main looper runs the date-set callback, so the date field is filled before the
    // caller checks it or taps Filter.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Deposits 500 on [dep] as a user does: the chip, Add, UPI in the payment sheet, then the UPI app's [response]. */
fun AppTest.payByUpi(dep: DepositeFund, response: String) {
    val amount = dep.findViewById<EditText>(R.id.etAmount)
    // The 500 chip fills the amount field itself, which the next line confirms before Add is
    // tapped.
    dep.findViewById<View>(R.id.rs500).performClick()
    assertEquals("500", amount.text.toString())
    dep.findViewById<View>(R.id.btAddFund).performClick()
    var sheet: PaymentMethodBottomSheet? = null
    // The payment sheet appears after a later looper turn, so the test polls the fragment manager
    // for a sheet whose dialog is showing and captures it through also.
    waitUntil { dep.supportFragmentManager.fragments.filterIsInstance<PaymentMethodBottomSheet>()
        .firstOrNull { it.dialog?.isShowing == true }.also { sheet = it } != null }
    sheet!!.requireDialog().findViewById<View>(R.id.cardUpi).performClick()
    // Choosing the UPI card fires an outgoing UPI intent, which is taken here and checked instead
    // of being handled by a real app.
    val upi = nextStarted()
    val d = upi.data!!
    // The URI must carry the upi scheme, the pay host, the payee id from prefs as pa, and the
    // amount with two decimals as am.
    assertEquals("upi://pay demo@upi 500.00", "${d.scheme}://${d.host} ${d.getQueryParameter("pa")} ${d.getQueryParameter("am")}")
    // The result is delivered as the UPI app would deliver it, with the status string under the
    // "response" extra.
    shadowOf(dep).receiveResult(upi, Activity.RESULT_OK, Intent().putExtra("response", response))
}

class FundsTest : AppTest() {
    /**
     * Both are getters, so every read fetches the current server balance and date rather than the
     * value seen at construction.
     */
    private val wallet get() = server.users.getValue("9876543210").wallet
    private val today get() = Common(app).currentDate

    @Test
    fun depositByUpiCreditsWalletAndShowsInDepositHistory() {
        loggedIn()
        // The payee id stored here is what payByUpi later expects as the pa parameter of the UPI
        // URI.
        prefs.edit().putString("upi_payment_id", "demo@upi").putString("upi_name", "Demo Payee").commit()
        val funds = launch(Funds::class.java)
        funds.findViewById<View>(R.id.cardAddFund).performClick()
        val dep = follow<DepositeFund>()
        val amount = dep.findViewById<EditText>(R.id.etAmount)
        val add = dep.findViewById<View>(R.id.btAddFund)
        // Each case is rejected with its own toast. The order of cases is empty, below the 100
        // minimum, then above the 50000 maximum.
        for ((a, why) in listOf("" to "Enter valid amount", "50" to "Minimum deposit is 100", "60000" to "Maximum deposit is 50000")) {
            amount.setText(a); add.performClick(); assertEquals(why, toast)
        }
        // A FAILURE status only shows a toast, and the next deposit still starts from a wallet of
        // 1000.
        payByUpi(dep, "txnId=1&Status=FAILURE")
        assertEquals("Transaction failed", toast)
        payByUpi(dep, "txnId=2&Status=SUCCESS&responseCode=00")
        waitUntil { toast == "500 points added" }
        // The success response credits the chip amount: 1000 + 500 = 1500.
        assertEquals(1500.0, wallet, 0.0)

        funds.findViewById<View>(R.id.carddepositeHistory).performClick()
        val hist = follow<Transactions>()
        assertEquals("Deposit History", hist.findViewById<TextView>(R.id.titleTv).text.toString())
        // Each history row shows its type, status, amount and date, one text per line.
        waitUntil { shownText(hist) == "Deposit\nStatus: approved\n500\n$today\n" }
    }

    @Test
    fun withdrawRefusalsThenRequestDebitsAndShowsInRequests() {
        loggedIn()
        val funds = launch(Funds::class.java)
        funds.findViewById<View>(R.id.cardWithdrawFund).performClick()
        val w = follow<WithdrawFund>()
        val amount = w.findViewById<EditText>(R.id.etAmount)
        val account = w.findViewById<EditText>(R.id.etAccount)
        val submit = w.findViewById<View>(R.id.btSubmit)
        // The cases run in the order the screen validates: amount, account, minimum 500, maximum
        // 50000, then balance. 2000 is rejected because it exceeds the wallet of 1000.
        for ((a, acc, why) in listOf(Triple("", "me@upi", "Enter valid amount"), Triple("600", "", "Enter account details"),
            Triple("400", "me@upi", "Minimum withdraw is 500"), Triple("60000", "me@upi", "Maximum withdraw is 50000"),
            Triple("2000", "me@upi", "Insufficient wallet balance"))) {
            amount.setText(a); account.setText(acc); submit.performClick(); assertEquals(why, toast)
        }
        // None of the refused requests reached the server's wallet.
        assertEquals(1000.0, wallet, 0.0)
        amount.setText("600"); account.setText("me@upi"); submit.performClick()
        waitUntil { toast == "Withdraw request submitted" }
        // The request debits at once even while it is pending: 1000 − 600 = 400, and prefs and the
        // screen show the same figure.
        assertEquals(400.0, wallet, 0.0)
        assertEquals("400", prefs.getString("wallet", ""))
        assertEquals("400", w.findViewById<TextView>(R.id.walletBalance).text.toString())

        funds.findViewById<View>(R.id.cardWithdrawHistory).performClick()
        val req = follow<WithdrawRequests>()
        waitUntil { shownText(req) == "Withdraw\nme@upi\nStatus: pending\n600\n$today\n" }
    }

    @Test
    fun paymentPageLoadsTheUrlItIsHanded() {
        val url = "https://pay.example.com/order/42"
        val page = launch(PaymentWebViewActivity::class.java, Intent(app, PaymentWebViewActivity::class.java).putExtra("payment_url", url))
        // The WebView shadow records the last loaded URL, so the page is checked without any
        // network access.
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun passbookListsWalletHistoryInTheChosenRange() {
        loggedIn()
        fun move(date: String, remark: String) = JSONObject().put("phone_number", "9876543210").put("date", date)
            .put("amount", "-50").put("remark", remark).put("updated_amount", "950").put("time", "10:00 AM")
        // One entry carries an older date and one carries today. The default view shows only
        // today's entry, until a range covering the older date is picked.
        server.walletHistory += listOf(move("2025-01-06", "Bid on SUNRISE DAY"), move(today, "Game result"))
        // This approved request never appears in the passbook, as the exact text matched below
        // shows.
        server.requests += JSONObject().put("phone_number", "9876543210").put("date", today).put("points", "700").put("status", "approved")
        // screenType is a static mode switch, so it has to be set before launch for Transactions
        // to act as the passbook.
        Transactions.screenType = "passbook"
        val book = launch(Transactions::class.java)
        assertEquals("Transactions", book.findViewById<TextView>(R.id.titleTv).text.toString())
        waitUntil { shownText(book) == "Game result\n10:00 AM\nBalance: 950\n-50\n$today\n" }
        book.findViewById<View>(R.id.btFilter).performClick()
        // Filtering needs both dates, and the screen refuses before making any request.
        assertEquals("Please select From & To Date", toast)
        pickDate(book, R.id.ivCalander, 2025, 1, 1)
        pickDate(book, R.id.ivCalander1, 2025, 1, 31)
        // The picked date is written in year-month-day form with zero-padding.
        assertEquals("2025-01-01", book.findViewById<TextView>(R.id.fromDate).text.toString())
        book.findViewById<View>(R.id.btFilter).performClick()
        waitUntil { shownText(book).startsWith("Bid on SUNRISE DAY\n") }
        // The January range excludes today's entry, so the earlier list was replaced rather than
        // appended to.
        assertFalse(shownText(book).contains("Game result"))
    }

    @Test
    fun listScreensShowEmptyAndErrorStates() {
        loggedIn()
        val empty = launch(WithdrawRequests::class.java)
        waitUntil { empty.findViewById<View>(R.id.tvDataNotFound).visibility == View.VISIBLE }
        // Appending a path sends every later request in this test to a route the fake server does
        // not serve.
        Common.baseUrl += "missing/"
        val failed = launch(WithdrawRequests::class.java)
        // WithdrawRequests uses the same "data not found" view for an empty result and for a
        // failed request.
        waitUntil { failed.findViewById<View>(R.id.tvDataNotFound).visibility == View.VISIBLE }
        launch(BidHistory::class.java)
        waitUntil { toast == "Network error, please try again later." }
        launch(ChartMenu::class.java)
        // BidHistory and ChartMenu report the failure with different toasts, so each wording is
        // checked separately.
        waitUntil { toast == "Check your internet connection" }
    }
}
