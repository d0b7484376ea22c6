/*
 * Launches Splash under three stored states and checks which activity it starts next: language
 * choice on a fresh install, Register once a language is chosen, and MainActivity with the m_pin
 * extra when logged in.
 */
package com.dramerel.app

import com.dramerel.app.screen.LanguageSelectionActivity
import com.dramerel.app.screen.MainActivity
import com.dramerel.app.screen.Register
import com.dramerel.app.screen.Splash
import org.junit.Assert.assertEquals
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun firstLaunchOpensLanguageChoice() {
        launch(Splash::class.java)
        assertEquals(LanguageSelectionActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun loggedOutOpensRegister() {
        // commit writes synchronously, so the flag is stored before Splash reads it.
        prefs.edit().putBoolean("language_selected", true).commit()
        launch(Splash::class.java)
        assertEquals(Register::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun loggedInOpensHomeWithPin() {
        loggedIn()
        launch(Splash::class.java)
        val next = nextStarted()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("pin", next.getStringExtra("m_pin"))
        assertEquals("1000", prefs.getString("wallet", ""))
    }
}
