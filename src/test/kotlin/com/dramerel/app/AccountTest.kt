/*
 * Robolectric tests of language choice, sign-up and login, run against the server that AppTest
 * starts. Each test launches a screen, types into its fields by view id and clicks, then checks
 * the toast, the server's user table, the saved preferences and the next started activity.
 * Refusals the screen makes itself are read at once. Refusals the server sends are awaited with
 * waitUntil, because the reply arrives asynchronously.
 */
package com.dramerel.app

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.dramerel.app.screen.LanguageSelectionActivity
import com.dramerel.app.screen.Login
import com.dramerel.app.screen.MainActivity
import com.dramerel.app.screen.Register
import com.dramerel.app.screen.Splash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()
    private fun lang(a: Activity) = a.resources.configuration.locales[0].language
    /**
     * Fails if the screen under test started any activity.
     */
    private fun noNextScreen() = assertNull(shadowOf(app).nextStartedActivity)

    @Test
    fun languageChosenAtFirstLaunchIsTheLocaleOfTheNextScreens() {
        val choice = launch(LanguageSelectionActivity::class.java)
        choice.click(R.id.cardHindi)
        choice.click(R.id.btnContinue)
        // Continue saves the choice, and the screens that follow read it as their locale.
        assertTrue(prefs.getBoolean("language_selected", false))
        assertEquals("hi", prefs.getString("selected_language_code", ""))
        val splash = follow<Splash>()
        assertEquals("hi", lang(splash))
        // For a user who is not logged in, Splash is expected to go on to Register.
        assertEquals("hi", lang(follow<Register>()))
    }

    @Test
    fun registerRefusesBadFormsWithToasts() {
        val reg = launch(Register::class.java)
        for ((fields, msg) in listOf(
            listOf("", "9123456789", "secret") to "Enter Name",
            listOf("Ravi", "912345", "secret") to "Enter Valid Mobile Number",
            listOf("Ravi", "9123456789", "") to "Enter Password",
            listOf("Ravi", "9123456789", "12345") to "Enter Valid Password (6 Char)")) {
            // Each case fills all three fields, with one of them bad.
            reg.type(R.id.etName, fields[0]); reg.type(R.id.etMobile, fields[1]); reg.type(R.id.password, fields[2])
            reg.click(R.id.signUpBt)
            // Read at once, because these refusals toast without a server round trip.
            assertEquals(msg, toast)
        }
        // The server keeps only its seed user, so no refused form reached it.
        assertEquals(1, server.users.size)
        noNextScreen()
    }

    @Test
    fun registerSignsUpAndOpensHome() {
        val reg = launch(Register::class.java)
        reg.type(R.id.etName, "Ravi"); reg.type(R.id.etMobile, "9123456789")
        reg.type(R.id.password, "secret1"); reg.type(R.id.MPin, "4321")
        reg.click(R.id.signUpBt)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        // The server stored the typed password for the new number.
        assertEquals("secret1", server.users.getValue("9123456789").password)
        assertEquals("true", prefs.getString("login", ""))
        assertEquals("9123456789", prefs.getString("mobile", ""))
        assertEquals("Ravi", prefs.getString("name", ""))
    }

    @Test
    fun registerShowsRefusalOfSecondSignUp() {
        val reg = launch(Register::class.java)
        reg.type(R.id.etName, "Other"); reg.type(R.id.etMobile, "9876543210"); reg.type(R.id.password, "abcdef")
        reg.click(R.id.signUpBt)
        // 9876543210 is the seed user, so the server refuses the sign-up. The stored name stays
        // Demo User and nothing is saved.
        waitUntil { toast == "Mobile number already registered" }
        assertEquals("Demo User", server.users.getValue("9876543210").name)
        assertNull(prefs.getString("login", null))
        noNextScreen()
    }

    @Test
    fun loginRefusesShortMobileEmptyPasswordAndWrongPassword() {
        val login = launch(Login::class.java)
        login.type(R.id.etMobile, "98765"); login.type(R.id.password, "123456")
        login.click(R.id.loginBt)
        assertEquals("Enter Valid Mobile Number..", toast)
        login.type(R.id.etMobile, "9876543210"); login.type(R.id.password, "")
        login.click(R.id.loginBt)
        assertEquals("Enter Password..", toast)
        // A well-formed but wrong password is refused by the server, hence the wait.
        login.type(R.id.password, "654321")
        login.click(R.id.loginBt)
        waitUntil { toast == "Wrong password" }
        assertNull(prefs.getString("login", null))
        noNextScreen()
    }

    @Test
    fun loginOpensHome() {
        val login = launch(Login::class.java)
        login.type(R.id.etMobile, "9876543210"); login.type(R.id.password, "123456")
        login.click(R.id.loginBt)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("true", prefs.getString("login", ""))
        // Wallet and status come from the seed user's record as the server returns them.
        assertEquals("1000", prefs.getString("wallet", ""))
        assertEquals("1", prefs.getString("status", ""))
    }

    @Test
    fun loginForgotOpensWhatsAppAndSignUpOpensRegister() {
        val login = launch(Login::class.java)
        login.click(R.id.forgot)
        val wa = nextStarted()
        assertEquals(Intent.ACTION_VIEW, wa.action)
        // Forgot opens a wa.me link in the WhatsApp package, not an app screen.
        assertEquals("wa.me", wa.data!!.host)
        assertEquals("com.whatsapp", wa.`package`)
        login.click(R.id.signUp)
        assertEquals(Register::class.java.name, nextStarted().component!!.className)
    }
}
