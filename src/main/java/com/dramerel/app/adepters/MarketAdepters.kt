/*
 * Adapters for the three market lists, all filled through fill. A market_status of "1" means open.
 * Tapping an open row starts its betting screen, and tapping a closed one shows a toast. The home
 * adapter passes the market through intent extras, while starline and galidisawar store the item
 * in a companion property of the target activity before starting it.
 */
package com.dramerel.app.adepters

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import com.dramerel.app.Common
import com.dramerel.app.R
import com.dramerel.app.databinding.RowMarketBinding
import com.dramerel.app.galidisawar.GalidisawarChartActivity
import com.dramerel.app.galidisawar.GalidisawarGameTypeActivity
import com.dramerel.app.models.GalidisawarModel
import com.dramerel.app.models.GameResult
import com.dramerel.app.models.MarketModel
import com.dramerel.app.screen.GameTypes
import com.dramerel.app.screen.StarChartActivity
import com.dramerel.app.starline.StarlineGameTypeActivity

/**
 * A null chart action hides the chart button; the click listener is still set but does nothing
 * then.
 */
private fun RowMarketBinding.fill(ctx: Activity, name: String, time: String, result: String, open: Boolean, chart: (() -> Unit)?) {
    tvName.text = name; tvTime.text = time; tvResult.text = result
    tvStatus.text = if (open) "Market Open" else "Market Closed"
    tvStatus.setTextColor(ContextCompat.getColor(ctx, if (open) R.color.green else R.color.red))
    tvChart.visibility = if (chart == null) View.GONE else View.VISIBLE
    tvChart.setOnClickListener { chart?.invoke() }
}

/** Home markets: tap an open one to bet on it. */
class MarketAdapter(list: List<MarketModel>, val ctx: Activity, val cmn: Common) : MarketRowAdapter<MarketModel>(list) {
    override fun bind(b: RowMarketBinding, item: MarketModel, position: Int) = with(item) {
        val open = market_status == "1"
        // open_pana "123", open_digit "6" and nothing closed give "123-6*-***".
        b.fill(ctx, games_name, "$open_time - $close_time", "${open_pana.ifEmpty { "***" }}-${open_digit.ifEmpty { "*" }}${close_digit.ifEmpty { "*" }}-${close_pana.ifEmpty { "***" }}", open, null)
        b.root.setOnClickListener {
            if (open) ctx.startActivity(Intent(ctx, GameTypes::class.java).putExtra("open_time", open_time).putExtra("close_time", close_time).putExtra("games_name", games_name))
            else cmn.showToast("Market is closed")
        }
    }
}

/** Starline markets with their result and chart button. */
class StarlineMarketAdepter(list: List<GameResult>, val ctx: Activity) : MarketRowAdapter<GameResult>(list) {
    override fun bind(b: RowMarketBinding, item: GameResult, position: Int) {
        val open = item.market_status == "1"
        // Starline rows show only the open time, and the result is pana-digit.
        b.fill(ctx, item.games_name, item.open_time, "${item.pana.ifEmpty { "***" }}-${item.digit.ifEmpty { "*" }}", open) {
            // The chart screen reads gameName from its companion, so it is set before the start.
            StarChartActivity.gameName = item.games_name; ctx.startActivity(Intent(ctx, StarChartActivity::class.java))
        }
        b.root.setOnClickListener {
            if (open) { StarlineGameTypeActivity.gameResult = item; ctx.startActivity(Intent(ctx, StarlineGameTypeActivity::class.java)) }
            else Common(ctx).showToast("Market is closed")
        }
    }
}

/** Galidisawar markets with their result and chart button. */
class GalidisawarMarketAdepter(list: List<GalidisawarModel>, val ctx: Activity) : MarketRowAdapter<GalidisawarModel>(list) {
    override fun bind(b: RowMarketBinding, item: GalidisawarModel, position: Int) {
        val open = item.market_status == "1"
        // Shows the close time; left "4" with an empty right gives "4*".
        b.fill(ctx, item.games_name, item.close_time, item.left_digit.ifEmpty { "*" } + item.right_digit.ifEmpty { "*" }, open) {
            GalidisawarChartActivity.gameName = item.games_name; ctx.startActivity(Intent(ctx, GalidisawarChartActivity::class.java))
        }
        b.root.setOnClickListener {
            if (open) { GalidisawarGameTypeActivity.galidisawarModel = item; ctx.startActivity(Intent(ctx, GalidisawarGameTypeActivity::class.java)) }
            else Common(ctx).showToast("Market is closed")
        }
    }
}
