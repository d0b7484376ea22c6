/*
 * Shows a choice of three bid types for the market held in galidisawarModel, which the caller must
 * assign before this activity starts. Otherwise initView throws when it reads the title. Each
 * choice copies that model and a market-type label into GalidisawarBidActivity's companion fields,
 * then launches it. Back only calls onBackPressed.
 */
package com.dramerel.app.galidisawar

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.dramerel.app.R
import com.dramerel.app.models.GalidisawarModel
import com.dramerel.app.screen.BaseActivity

class GalidisawarGameTypeActivity : BaseActivity() {

    private lateinit var backBt: ImageView
    private lateinit var leftDigit: ImageView
    private lateinit var rightDigit: ImageView
    private lateinit var jodiDigit: ImageView
    private lateinit var tvTitle: TextView

    companion object {
        /**
         * Shared by every instance and not restored with saved state. It is read in initView, so a
         * launch before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var galidisawarModel: GalidisawarModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_galidisawar_game_type)
        initView()
        clickView()
    }

    private fun initView() {
        backBt = findViewById(R.id.backBt)
        leftDigit = findViewById(R.id.leftDigit)
        rightDigit = findViewById(R.id.rightDigit)
        jodiDigit = findViewById(R.id.jodiDigit)
        tvTitle = findViewById(R.id.tvTitle)
        tvTitle.text = galidisawarModel.games_name
    }

    private fun clickView() {
        backBt.setOnClickListener {
            onBackPressed()
        }

        leftDigit.setOnClickListener {

            // Both companion fields are assigned before startActivity, so the bid screen gets its
            // data through static fields, not Intent extras.
            GalidisawarBidActivity.galidisawarModel = galidisawarModel
            GalidisawarBidActivity.marketType = "Left Digit"
            startActivity(
                Intent(applicationContext, GalidisawarBidActivity::class.java)
            )
        }

        rightDigit.setOnClickListener {

            GalidisawarBidActivity.galidisawarModel = galidisawarModel
            // Identical to the left-digit path except for the label string.
            GalidisawarBidActivity.marketType = "Right Digit"
            startActivity(Intent(applicationContext, GalidisawarBidActivity::class.java))

        }

        jodiDigit.setOnClickListener {

            GalidisawarBidActivity.galidisawarModel = galidisawarModel
            GalidisawarBidActivity.marketType = "Jodi Digit"
            startActivity(Intent(applicationContext, GalidisawarBidActivity::class.java))

        }
    }
}
