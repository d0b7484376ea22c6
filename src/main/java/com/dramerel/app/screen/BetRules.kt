/*
 * Validates typed numbers and points, maps one bid onto the server's field names, and expands bulk
 * inputs into lists of bids. The screens call checkNumber or expand first, then checkPoints, then
 * bid for each number. Numbers stay strings: a digit has one character, a jodi two and a pana
 * three. postWalletRequest then posts the fields with the user's phone and stores the wallet the
 * server returns.
 */
package com.dramerel.app.screen

import android.content.SharedPreferences
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.ViewDialog
import org.json.JSONException
import org.json.JSONObject

/** Number, points and bulk rules shared by the four bet screens; a refusal is a toast message, null means accepted. */
object BetRules {
    const val SD = "Single Digit"
    const val JD = "Jodi Digit"
    const val SP = "Single Pana"
    const val DP = "Double Pana"
    const val TP = "Triple Pana"
    /**
     * Types placed without an Open/Close session. hasSession is true for every other type, unknown
     * ones included.
     */
    private val noSession = setOf(JD, "Cycle Jodi", "Half Sangam", "Full Sangam", "Jodi Bulk", "Digit Base Jodi", "Jodi Family", "Red Bracket")

    /** Every pana once, digits ascending with 0 counting as 10 (120 single, 90 double, 10 triple). */
    val allPanas: List<String> = (1..10).flatMap { a -> (a..10).flatMap { b -> (b..10).map { c -> "${a % 10}${b % 10}${c % 10}" } } }
    val allJodis: List<String> = (0..99).map { "$it".padStart(2, '0') }

    fun hasSession(type: String) = type !in noSession
    fun isDigit(s: String) = s.length == 1 && s[0] in '0'..'9'
    fun isJodi(s: String) = s.length == 2 && s.all { it in '0'..'9' }
    /**
     * The count of distinct digits decides the kind: 128 is Single, 112 Double and 555 Triple.
     */
    fun panaKind(s: String): String? =
        if (s.length != 3 || !s.all { it in '0'..'9' }) null else when (s.toSet().size) { 3 -> SP; 2 -> DP; else -> TP }
    /**
     * Sorts digits with 0 ranked after 9, so 021 becomes 120, the form allPanas uses.
     */
    fun canonical(pana: String) = pana.toList().sortedBy { if (it == '0') 10 else it - '0' }.joinToString("")
    /**
     * Shifts a digit by 5 modulo 10: 3 becomes 8 and 7 becomes 2.
     */
    fun cut(c: Char) = '0' + (c - '0' + 5) % 10

    fun checkNumber(type: String, number: String, second: String = ""): String? {
        val sangam = type.endsWith("Sangam")
        // Any type ending in Sangam also needs the second number.
        if (number.isEmpty() || (sangam && second.isEmpty())) return "Enter number"
        return when (type) {
            SD, "Left Digit", "Right Digit" -> if (isDigit(number)) null else "Enter a valid digit (0-9)"
            JD, "Cycle Jodi" -> if (isJodi(number)) null else "Enter a valid jodi (00-99)"
            // The typed pana must be exactly the screen's kind, so 112 on Single Pana is refused
            // with "Enter a valid single pana". Types not listed, bulk types included, get
            // "Unknown game type".
            SP, DP, TP -> if (panaKind(number) == type) null else "Enter a valid ${type.lowercase()}"
            "Half Sangam" -> if (isDigit(number) && panaKind(second) != null) null else "Enter a valid digit and pana"
            "Full Sangam" -> if (panaKind(number) != null && panaKind(second) != null) null else "Enter two valid panas"
            else -> "Unknown game type"
        }
    }

    /** Points per bid against the limits; [count] bids of these points against the wallet. */
    fun checkPoints(points: String, minLimit: String?, maxLimit: String?, wallet: String?, count: Int = 1): String? {
        // Points are parsed as an integer, so 1.5 is refused, while limits and wallet are parsed
        // as decimals. A missing or unparsable limit skips its check, and a missing wallet counts
        // as 0.
        val p = points.trim().toIntOrNull()
        val min = minLimit?.toDoubleOrNull()
        val max = maxLimit?.toDoubleOrNull()
        return when {
            points.isBlank() -> "Enter points"
            p == null || p <= 0 -> "Enter valid points"
            min != null && p < min -> "Minimum points is $minLimit"
            max != null && p > max -> "Maximum points is $maxLimit"
            // A total equal to the wallet passes: 10 bids of 100 against 1000 are accepted, 11 are
            // not.
            p.toDouble() * count > (wallet?.toDoubleOrNull() ?: 0.0) -> "Insufficient wallet balance"
            else -> null
        }
    }

    /**
     * Limits default to empty, which turns their checks off, and the wallet defaults to 0.
     */
    fun checkPoints(prefs: SharedPreferences, points: String, count: Int = 1) =
        checkPoints(points, prefs.getString("min_limit", ""), prefs.getString("max_limit", ""), prefs.getString("wallet", "0"), count)

    /** The place_bid.php fields of one bid: digits by session, a jodi in both digits, sangams as in BidHistory. */
    fun bid(type: String, session: String, number: String, second: String, points: String): Map<String, String> {
        val close = session == "Close"
        var od = ""; var cd = ""; var op = ""; var cp = ""
        when {
            type == "Half Sangam" -> { od = number; cp = second }
            type == "Full Sangam" -> { op = number; cp = second }
            // A two-character number is a jodi split over both digit fields, so 45 gives
            // open_digit 4 and close_digit 5. The sangam cases are matched before length is looked
            // at.
            number.length == 2 -> { od = number.take(1); cd = number.drop(1) }
            // A single digit goes to close_digit only for the Close session. An empty session
            // counts as Open, and the same holds for the three-digit pana below.
            number.length == 1 -> if (close) cd = number else od = number
            else -> if (close) cp = number else op = number
        }
        return mapOf("game_type" to type, "session" to session, "open_digit" to od, "close_digit" to cd,
            "open_pana" to op, "close_pana" to cp, "points" to points)
    }

    /**
     * Every string made by keeping or cutting each digit, 2^n in all: 12 gives 12, 17, 62 and 67.
     */
    private fun family(s: String) = s.fold(listOf("")) { acc, c -> acc.flatMap { listOf(it + c, it + cut(c)) } }

    /** The bids (game_type to number) a bulk type makes of its input; empty when the input is refused. */
    fun expand(type: String, input: String, odd: Boolean = true): List<Pair<String, String>> {
        val s = input.trim()
        // Only digits, whitespace and commas are allowed; any other character refuses the whole
        // input.
        if (!s.matches(Regex("[0-9\\s,]*"))) return emptyList()
        val d = s.filter { it in '0'..'9' }
        // Tokens are split on whitespace or commas with repeats dropped, for the typed bulk types.
        // d is every digit run together, used by the others.
        val tokens = s.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }.distinct()
        // One bad token refuses the whole list, so Jodi Bulk of "12 3" gives nothing.
        fun typed(kind: String, ok: (String) -> Boolean) =
            if (tokens.isNotEmpty() && tokens.all(ok)) tokens.map { kind to it } else emptyList()
        // Every list passed here holds only three-digit strings, from allPanas or from canonical
        // forms of a pana's family, so each bid gets its own kind.
        fun panas(list: List<String>) = list.map { panaKind(it)!! to it }
        fun jodis(list: List<String>) = list.map { JD to it }
        // Examples by branch. The motor types keep panas of their kind built only from typed
        // digits: 1230 gives 123, 120, 130 and 230 in allPanas order. SP DP TP keeps panas whose
        // digit sum ends in the typed digit, 22 of them for 0. Two Digit Panna removes each typed
        // digit from a copy of the pana, so 11 needs two 1s. Family Panna puts each variant in
        // canonical form and removes repeats. Jodi Family expands both the jodi and its reverse.
        // Red Bracket takes jodis with equal digits or digits 5 apart, 20 in all. Odd Even and Red
        // Bracket ignore the input.
        return when (type) {
            "Single Digit Bulk" -> d.toList().distinct().map { SD to "$it" }
            "Jodi Bulk" -> typed(JD, ::isJodi)
            "Single Pana Bulk", "Double Pana Bulk", "Triple Pana Bulk" -> type.removeSuffix(" Bulk").let { k -> typed(k) { panaKind(it) == k } }
            "SP Motor Bulk" -> panas(allPanas.filter { panaKind(it) == SP && it.all { c -> c in d } })
            "DP Motor Bulk" -> panas(allPanas.filter { panaKind(it) == DP && it.all { c -> c in d } })
            "SP DP TP" -> if (!isDigit(s)) emptyList() else panas(allPanas.filter { p -> p.sumOf { it - '0' } % 10 == s[0] - '0' })
            "Odd Even" -> (0..9).filter { it % 2 == if (odd) 1 else 0 }.map { SD to "$it" }
            "Two Digit Panna" -> if (d.length != 2) emptyList() else
                panas(allPanas.filter { p -> p.toMutableList().let { l -> d.all { l.remove(it) } } })
            "Digit Base Jodi" -> if (!isDigit(s)) emptyList() else jodis(allJodis.filter { s[0] in it })
            "Family Panna" -> if (panaKind(s) == null) emptyList() else panas(family(s).map(::canonical).distinct())
            "Jodi Family" -> if (!isJodi(s)) emptyList() else jodis((family(s) + family(s.reversed())).distinct())
            "Red Bracket" -> jodis(allJodis.filter { it[0] == it[1] || Math.abs(it[0] - it[1]) == 5 })
            else -> emptyList()
        }
    }
}

/** Posts a bet or withdrawal (phone_number from prefs "mobile" added); on success stores data.wallet, toasts msg, calls [done]. */
fun postWalletRequest(activity: BaseActivity, cmn: Common, file: String, params: Map<String, String>, done: (String) -> Unit) {
    val dialog = ViewDialog(activity)
    dialog.showDialog()
    val request = object : StringRequest(Method.POST, Common.baseUrl + file,
        Response.Listener<String> { response ->
            dialog.hideDialog()
            // The dialog is already hidden here, so it also closes when the body is not JSON. Such
            // a body only logs a stack trace, and done is not called.
            try {
                val obj = JSONObject(response)
                val data = obj.optJSONObject("data")
                val msg = data?.optString("msg") ?: ""
                // Only success "1" stores the wallet and calls done. Any other reply toasts the
                // server's msg, or "Request failed" when msg is empty.
                if (obj.optString("success") == "1") {
                    val wallet = data?.optString("wallet") ?: ""
                    cmn.preference.edit().putString("wallet", wallet).apply()
                    cmn.showToast(msg)
                    done(wallet)
                } else cmn.showToast(msg.ifEmpty { "Request failed" })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        },
        Response.ErrorListener {
            dialog.hideDialog()
            cmn.showToast("Network error")
        }) {
        // The caller's params plus phone_number from the "mobile" preference, empty when that is
        // unset.
        override fun getParams(): Map<String, String> =
            params + ("phone_number" to (cmn.preference.getString("mobile", "") ?: ""))
    }
    // Volley arguments: an initial timeout of 0 ms, one retry and a backoff multiplier of 1.
    request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
    Common.requestQueue(activity).add(request)
}
