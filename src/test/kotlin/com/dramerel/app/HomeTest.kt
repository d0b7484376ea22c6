package com.dramerel.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dramerel.app.screen.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun homeShowsWalletAndMarketsInOpenTimeOrder() {
        loggedIn()
        val home = launch(MainActivity::class.java)
        val balance = home.findViewById<TextView>(R.id.tvBalance)
        waitUntil { balance.text.toString() == "1000" && home.marketList.size == 4 }
        assertEquals(listOf("SUNRISE DAY", "CITY NIGHT", "GOLDEN NOON", "MOON LIGHT"), home.marketList.map { it.games_name })
        assertEquals(View.VISIBLE, home.findViewById<RecyclerView>(R.id.rvGame).visibility)
    }
}
