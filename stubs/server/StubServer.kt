// A stand-in for the app's PHP server, for tests and the start command.
package com.dramerel.server

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class User(val name: String, val phone: String, val password: String, val mpin: String, val email: String = "",
                var wallet: Double = 0.0, var status: String = "1")

typealias Q = (String) -> String

class StubServer(dataFile: File = File("stubs/server/data.json")) {
    val data = JSONObject(dataFile.readText())
    val users = LinkedHashMap<String, User>()
    val bids = mutableListOf<JSONObject>()
    val starlineBids = mutableListOf<JSONObject>()
    val galidisawarBids = mutableListOf<JSONObject>()
    val requests = mutableListOf<JSONObject>()
    val walletHistory = mutableListOf<JSONObject>()
    private var server: HttpServer? = null
    private var seq = 0

    init {
        data.getJSONArray("users").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.forEach {
            users[it.getString("phone")] = User(it.getString("name"), it.getString("phone"), it.getString("password"),
                it.getString("mpin"), it.optString("email"), it.optDouble("wallet", 0.0))
        }
    }

    private val main = arrayOf("session", "open_digit", "close_digit", "open_pana", "close_pana")
    private val routes: Map<String, (Q) -> JSONObject> = mapOf(
        "signup.php" to { q ->
            val ph = q("user_phone")
            when {
                ph.isEmpty() -> fail("Mobile number required")
                ph in users -> fail("Mobile number already registered")
                else -> User(q("user_name"), ph, q("user_password"), q("user_mpin"), q("user_email")).let {
                    users[ph] = it; ok(info(it).put("msg", "Registration successful"))
                }
            }
        },
        "login.php" to { q ->
            val u = users[q("phone_number")]
            when {
                u == null -> fail("Mobile number not registered")
                u.password != q("password") -> fail("Wrong password")
                else -> ok(info(u).put("msg", "Login successful"))
            }
        },
        "get_profile.php" to { q -> user(q) { ok(info(it)) } },
        "get_wallet.php" to { q ->
            user(q) { u -> ok(info(u).also { d -> settings().keys().forEach { d.put(it, settings().get(it)) } }) }
        },
        "get_games.php" to { list("markets") },
        "get_rates.php" to { list("rates") },
        "get_starline_games.php" to { list("starline_markets") },
        "get_galidisawar_games.php" to { list("galidisawar_markets") },
        "get_galidisawar_rates.php" to { list("galidisawar_rates") },
        "get_game_chart.php" to ::chart, "get_star_chart.php" to ::chart, "get_galidisawar_chart.php" to ::chart,
        "get_bid_history.php" to { q -> result(hist(q, bids)) },
        "get_starline_bid_history.php" to { q -> result(hist(q, starlineBids)) },
        "get_galidisawar_bid_history.php" to { q -> result(hist(q, galidisawarBids)) },
        "get_win_report.php" to { q -> wins(q, bids, "markets", "rates", *main) },
        "get_starline_winning.php" to { q -> wins(q, starlineBids, "starline_markets", "rates", "digit", "pana") },
        "get_galidisawar_winning.php" to { q ->
            wins(q, galidisawarBids, "galidisawar_markets", "galidisawar_rates", "left_digit", "right_digit", won = "points")
        },
        "get_request_history.php" to { q -> result(hist(q, requests)) },
        "get_wallet_history.php" to { q -> result(hist(q, walletHistory)) },
        "add_amount.php" to { q ->
            val a = num(q("amount"))
            user(q) { u ->
                if (!(a > 0)) return@user fail("Invalid amount")
                u.wallet += a
                val m = "${money(a)} points added"
                walletHistory += move(u, money(a), m)
                requests += row(u, "points" to money(a), "remark" to q("trans_detail"), "status" to "approved", "type" to "deposit")
                ok(obj("msg" to m, "wallet" to money(u.wallet))).put("msg", m)
            }
        },
        "update_wallet_extra_game.php" to { q ->
            val u = users[q("user_mobile")]
            val a = num(q("wallet_amount"))
            when {
                u == null -> fail("User not found")
                !(a >= 0) -> fail("Invalid amount")
                else -> {
                    val d = a - u.wallet
                    u.wallet = a
                    walletHistory += move(u, money(d), "Game result")
                    ok(obj("msg" to "Wallet updated", "wallet" to money(a)))
                }
            }
        },
        "place_bid.php" to { q ->
            val a = runCatching { JSONArray(q("bids")) }.getOrElse { JSONArray() }
            val bs = (0 until a.length()).map { a.getJSONObject(it) }
            debit(q, bs.map { it.optDouble("points") }, "Bid on ${q("game_name")}", "Bid placed successfully") { u ->
                bs.forEach { b -> bids += bid(u, q, { b.optString(it) }, *main) }
            }
        },
        "place_starline_bid.php" to { q ->
            debit(q, listOf(num(q("points"))), "Starline bid on ${q("game_name")}", "Bid placed successfully") { u ->
                starlineBids += bid(u, q, q, "digit", "pana").put("open_digit", q("digit")).put("open_pana", q("pana"))
            }
        },
        "place_galidisawar_bid.php" to { q ->
            debit(q, listOf(num(q("points"))), "Galidisawar bid on ${q("game_name")}", "Bid placed successfully") { u ->
                galidisawarBids += bid(u, q, q, "left_digit", "right_digit")
            }
        },
        "withdraw_request.php" to { q ->
            debit(q, listOf(num(q("points"))), "Withdraw request", "Withdraw request submitted") { u ->
                requests += row(u, "points" to q("points"), "remark" to q("remark"), "status" to "pending", "type" to "withdraw")
            }
        },
    )

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex ->
            val form = (ex.requestURI.rawQuery.orEmpty() + "&" + ex.requestBody.readBytes().toString(Charsets.UTF_8))
                .split('&').filter { it.isNotEmpty() }
                .associate { it.split('=', limit = 2).let { kv -> dec(kv[0]) to dec(kv.getOrElse(1) { "" }) } }
            val route = routes[ex.requestURI.path.removePrefix("/")]
            val (code, body) = try {
                if (route == null) 404 to fail("Not found") else 200 to synchronized(this) { route { form[it].orEmpty() } }
            } catch (e: Exception) {
                500 to fail(e.toString())
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun num(s: String) = s.toDoubleOrNull() ?: Double.NaN
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private fun settings() = data.getJSONObject("settings")
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun ok(d: JSONObject) = JSONObject().put("success", "1").put("data", d)
    private fun fail(msg: String) = JSONObject().put("success", "0").put("data", obj("msg" to msg))
    private fun result(rows: List<JSONObject>) = JSONObject().put("result", JSONArray(rows))
    private fun list(key: String) = JSONObject().put("result", data.getJSONArray(key))
    private fun rows(key: String) = data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun user(q: Q, f: (User) -> JSONObject) = users[q("phone_number")]?.let(f) ?: fail("User not found")
    private fun info(u: User) = obj("id" to "${users.keys.indexOf(u.phone) + 1}", "user_id" to "${users.keys.indexOf(u.phone) + 1}",
        "name" to u.name, "email" to u.email, "phone_number" to u.phone, "wallet" to money(u.wallet), "status" to u.status, "m_pin" to u.mpin)
    private fun row(u: User, vararg kv: Pair<String, Any?>) = obj("phone_number" to u.phone, "date" to today(), *kv)
    private fun move(u: User, amount: String, remark: String) = row(u, "amount" to amount, "remark" to remark,
        "updated_amount" to money(u.wallet), "time" to SimpleDateFormat("hh:mm a", Locale.US).format(Date()))

    private fun bid(u: User, q: Q, src: Q, vararg f: String) = row(u, "bid_id" to "${++seq}", "game_name" to q("game_name"),
        "game_type" to src("game_type"), "points" to src("points"), "points_action" to src("points")).apply { f.forEach { put(it, src(it)) } }

    private fun debit(q: Q, pts: List<Double>, remark: String, msg: String, record: (User) -> Unit) = user(q) { u ->
        val total = pts.sum()
        when {
            pts.isEmpty() || pts.any { !(it > 0) } -> fail("Invalid points")
            total > u.wallet -> fail("Insufficient wallet balance")
            else -> {
                u.wallet -= total
                record(u)
                walletHistory += move(u, "-" + money(total), remark)
                ok(obj("msg" to msg, "wallet" to money(u.wallet)))
            }
        }
    }

    private fun hist(q: Q, list: List<JSONObject>): List<JSONObject> {
        val d1 = q("date1")
        val d2 = q("date2")
        return list.filter {
            val d = it.optString("date")
            it.optString("phone_number") == q("phone_number") && (d1.isEmpty() || d >= d1) && (d2.isEmpty() || d <= d2)
        }.asReversed()
    }

    private fun wins(q: Q, list: List<JSONObject>, markets: String, rates: String, vararg f: String, won: String = "winning_points") = result(hist(q, list).mapNotNull { b ->
        val m = rows(markets).firstOrNull { it.optString("games_name") == b.optString("game_name") }
        val set = f.filter { it != "session" && b.optString(it).isNotEmpty() }
        if (m == null || set.isEmpty() || set.any { b.optString(it) != m.optString(it) }) return@mapNotNull null
        val r = rows(rates).firstOrNull { it.optString("type") == b.optString("game_type") }
        val x = r?.let { it.optDouble("max_value") / it.optDouble("min_value") } ?: 1.0
        JSONObject(b.toString()).put(won, money(b.optDouble("points") * x))
    })

    private fun chart(q: Q): JSONObject {
        val rows = data.getJSONObject("charts").optJSONArray(q("games_name")) ?: JSONArray()
        return result((0 until rows.length()).map { rows.getJSONArray(it) }.map {
            obj("game_name" to q("games_name"), "result_date" to it.optString(0), "open_number" to it.optString(1), "close_number" to it.optString(2))
        })
    }

    companion object {
        fun money(d: Double): String = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }
}

fun main(args: Array<String>) {
    println(StubServer().start(args.firstOrNull()?.toInt() ?: 8080))
    Thread.currentThread().join()
}
