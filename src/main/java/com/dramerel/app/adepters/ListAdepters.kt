/*
 * List adapters that only map model fields onto the shared row bindings. They rely on show and kv,
 * so empty fields hide views or drop their labels. Each class declares its own nested listener
 * interface.
 */
package com.dramerel.app.adepters

import android.content.Context
import com.dramerel.app.databinding.RowCellBinding
import com.dramerel.app.databinding.RowHistoryBinding
import com.dramerel.app.models.*

/** Chart names in a grid; a tap reports the position. */
class ChartMenuAdepter(list: List<String>, val ctx: Context, val listener: ClickAdepterListener) : CellAdapter<String>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    override fun bind(b: RowCellBinding, item: String, position: Int) {
        // An empty string hides the bottom line, so a cell shows only the name.
        b.tvTop.show(item); b.tvBottom.show("")
        // The position is captured when the row is bound.
        b.root.setOnClickListener { listener.itemClicked(position) }
    }
}

/** Starline and galidisawar results: date over number, in a grid. */
class StarChartAdepter(list: List<StarResultModel>, val ctx: Context, val listener: ClickAdepterListener) : CellAdapter<StarResultModel>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    /**
     * A result without an open number shows "***".
     */
    override fun bind(b: RowCellBinding, item: StarResultModel, position: Int) { b.tvTop.show(item.result_date); b.tvBottom.show(item.open_number.ifEmpty { "***" }) }
}

/** Market chart rows: date, open and close numbers. */
class ChartAdepter(list: List<ChartModel>, val ctx: Context, val listener: ClickAdepterListener) : HistoryAdapter<ChartModel>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    /**
     * open "123" with an empty close gives "Open: 123".
     */
    override fun bind(b: RowHistoryBinding, item: ChartModel, position: Int) = b.show(item.date, "", kv("Open" to item.open, "Close" to item.close), "", "")
}

/** Passbook rows (screenType "passbook") or deposit-history rows. */
class TransactionAdepter(list: List<TransactionModel>, val ctx: Context, val listener: ClickAdepterListener, val screenType: String) : HistoryAdapter<TransactionModel>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    override fun bind(b: RowHistoryBinding, item: TransactionModel, position: Int) = with(item) {
        // The comparison ignores case, so "Passbook" also selects passbook rows; every other
        // screenType shows deposit rows.
        if (screenType.equals("passbook", true)) b.show(remarks, time, kv("Balance" to updated_amount), amount, date)
        else b.show("Deposit", "", kv("Status" to status), amount, date)
    }
}

class WithdrawRequestAdepter(list: List<WithdrawRequestModel>, val ctx: Context, val listener: ClickAdepterListener) : HistoryAdapter<WithdrawRequestModel>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    /**
     * The title is fixed, and the remark line hides when the remark is empty.
     */
    override fun bind(b: RowHistoryBinding, item: WithdrawRequestModel, position: Int) = b.show("Withdraw", item.remark, kv("Status" to item.status), item.points, item.date)
}

class PlayedBidsAdepter(list: List<BidHistoryModel>, val ctx: Context, val listener: ClickAdepterListener) : HistoryAdapter<BidHistoryModel>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    override fun bind(b: RowHistoryBinding, item: BidHistoryModel, position: Int) = with(item) {
        // The info line keeps only non-empty numbers, e.g. only open_digit "5" gives "Open Digit:
        // 5"; the amount column shows points_action.
        b.show(game_name, kv("Type" to game_type, "Session" to session), kv("Open Pana" to open_pana, "Open Digit" to open_digit, "Close Digit" to close_digit, "Close Pana" to close_pana), points_action, date)
    }
}

class WinningHistoryAdepter(list: List<WinningHistoryModel>, val ctx: Context, val listener: ClickAdepterListener) : HistoryAdapter<WinningHistoryModel>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    override fun bind(b: RowHistoryBinding, item: WinningHistoryModel, position: Int) = with(item) {
        // Like played bids, but the points move to the subtitle and the amount column shows
        // winning_points.
        b.show(game_name, kv("Type" to game_type, "Session" to session, "Points" to points_action), kv("Open Pana" to open_pana, "Open Digit" to open_digit, "Close Digit" to close_digit, "Close Pana" to close_pana), winning_points, date)
    }
}

class StarlinBidsAdepter(list: List<StarBidResultModel>, val ctx: Context, val listener: ClickAdepterListener) : HistoryAdapter<StarBidResultModel>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    override fun bind(b: RowHistoryBinding, item: StarBidResultModel, position: Int) = with(item) {
        // Starline bids show one digit and pana pair.
        b.show(game_name, kv("Type" to game_type), kv("Digit" to digit, "Pana" to pana), points, date)
    }
}

class StarlinWinsAdepter(list: List<StarlineBidHistoryModel>, val ctx: Context, val listener: ClickAdepterListener) : HistoryAdapter<StarlineBidHistoryModel>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    override fun bind(b: RowHistoryBinding, item: StarlineBidHistoryModel, position: Int) = with(item) {
        // The digit and pana come from the open side of the record.
        b.show(game_name, kv("Type" to game_type, "Points" to points_action), kv("Digit" to open_digit, "Pana" to open_pana), winning_points, date)
    }
}

class GalidisawarBidsAdepter(list: List<GaliBidResultModel>, val ctx: Context, val listener: ClickAdepterListener) : HistoryAdapter<GaliBidResultModel>(list) {
    interface ClickAdepterListener { fun itemClicked(position: Int) }
    override fun bind(b: RowHistoryBinding, item: GaliBidResultModel, position: Int) = with(item) {
        // Jodi bids carry both digits; single-digit bids leave one empty, which kv drops.
        b.show(game_name, kv("Type" to game_type), kv("Left Digit" to left_digit, "Right Digit" to right_digit), points, date)
    }
}
