/*
 * Shows a screen where the user picks one of four bid types for a game. The game's data arrives
 * through the static gameResult field. Each choice copies that game and a type label into
 * StarlineAddBidActivity's static fields and then starts that activity. Whoever launches this
 * screen must set gameResult first, because initView reads its games_name during onCreate.
 */
package com.dramerel.app.starline

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.dramerel.app.R
import com.dramerel.app.models.GameResult
import com.dramerel.app.screen.BaseActivity

class StarlineGameTypeActivity : BaseActivity() {
    private lateinit var backBt : ImageView
    private lateinit var tvTitle : TextView
    private lateinit var singleDigit : ImageView
    private lateinit var singlePanna : ImageView
    private lateinit var doublePanna : ImageView
    private lateinit var tripplePanna : ImageView
    companion object {
        /**
         * Shared statically instead of passed as an Intent extra; if it is still unset when
         * initView runs, Kotlin throws UninitializedPropertyAccessException.
         */
        lateinit var gameResult : GameResult
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has its own back button and title view, so the action bar is not needed.
        supportActionBar?.hide()
        setContentView(R.layout.activity_starline_game_type)
        // initView must run before clickView, since clickView attaches listeners to the lateinit
        // views that initView assigns.
        initView()
        clickView()
    }

    private fun initView(){
        backBt = findViewById(R.id.backBt)
        singleDigit = findViewById(R.id.singleDigit)
        singlePanna = findViewById(R.id.singlePanna)
        doublePanna = findViewById(R.id.doublePanna)
        tripplePanna = findViewById(R.id.tripplePanna)
        tvTitle = findViewById(R.id.tvTitle)
        tvTitle.setText(gameResult.games_name)
    }

    private fun clickView(){
        backBt.setOnClickListener {
            onBackPressed()
        }
        singleDigit.setOnClickListener {
            // Both static fields are set before startActivity so that StarlineAddBidActivity can
            // read them when it is created; the marketType string is passed exactly as written.
            StarlineAddBidActivity.gameResult =gameResult
            StarlineAddBidActivity.marketType = "Single Digit"
            startActivity(Intent(applicationContext,StarlineAddBidActivity::class.java))
        }
        singlePanna.setOnClickListener {
            StarlineAddBidActivity.gameResult =gameResult
            StarlineAddBidActivity.marketType = "Single Pana"
            startActivity(Intent(applicationContext,StarlineAddBidActivity::class.java))
        }
        doublePanna.setOnClickListener {
            StarlineAddBidActivity.gameResult =gameResult
            StarlineAddBidActivity.marketType = "Double Pana"
            startActivity(Intent(applicationContext,StarlineAddBidActivity::class.java))
        }
        tripplePanna.setOnClickListener {
            StarlineAddBidActivity.gameResult =gameResult
            StarlineAddBidActivity.marketType = "Triple Pana"
            startActivity(Intent(applicationContext,StarlineAddBidActivity::class.java))
        }
    }
}
