/*
 * Plain holders for the rows of each list screen, one class per list. Every field is a String that
 * starts empty, so a row built from JSON that lacks a key shows blank text instead of failing.
 * Field names keep the snake_case keys of the server's JSON. The classes hold no logic and do not
 * refer to each other.
 */
package com.dramerel.app.models

/** List-row models, filled field by field by the screens from the server's JSON. */
class MarketModel { var games_name = ""; var open_time = ""; var close_time = ""; var market_status = ""; var game_status = ""; var open_pana = ""; var close_pana = ""; var open_digit = ""; var close_digit = "" }
class GameResult { var games_name = ""; var games_name_hindi = ""; var open_time = ""; var market_status = ""; var digit = ""; var pana = ""; var game_status = "" }
class GalidisawarModel { var games_name = ""; var games_name_hindi = ""; var close_time = ""; var market_status = ""; var left_digit = ""; var right_digit = ""; var game_status = "" }
class TransactionModel { var amount = ""; var date = ""; var time = ""; var remarks = ""; var updated_amount = ""; var status = "" }
class WithdrawRequestModel { var points = ""; var remark = ""; var status = ""; var date = "" }
/**
 * BidHistoryModel and WinningHistoryModel differ only in winning_points. Their open and close
 * digit and pana fields match the four fields BetRules.bid sends.
 */
class BidHistoryModel { var bid_id = ""; var game_name = ""; var game_type = ""; var session = ""; var open_pana = ""; var open_digit = ""; var close_digit = ""; var close_pana = ""; var points_action = ""; var date = "" }
class WinningHistoryModel { var bid_id = ""; var game_name = ""; var game_type = ""; var session = ""; var open_pana = ""; var open_digit = ""; var close_digit = ""; var close_pana = ""; var points_action = ""; var date = ""; var winning_points = "" }
class ChartModel { var date = ""; var open = ""; var close = "" }
class StarResultModel { var game_name = ""; var result_date = ""; var open_number = "" }
/**
 * Keeps digit and pana apart, matching the digit and pana fields that StarlineAddBidActivity
 * posts.
 */
class StarBidResultModel { var bid_id = ""; var game_name = ""; var game_type = ""; var digit = ""; var pana = ""; var points = ""; var date = "" }
class StarlineBidHistoryModel { var game_name = ""; var game_type = ""; var open_pana = ""; var open_digit = ""; var winning_points = ""; var points_action = ""; var date = "" }
class GaliBidResultModel { var bid_id = ""; var game_name = ""; var game_type = ""; var left_digit = ""; var right_digit = ""; var points = ""; var date = "" }
