/*
 * Lets the user pick an app language from a grid of cards, saves the choice and restarts the flow
 * at Splash under that locale. onCreate restores the saved code and highlights its card. It wires
 * each card to selectCard, which keeps at most one card highlighted and tracks its code. Continue
 * writes the code to two preference files, applies the locale to the resources, then opens Splash
 * and finishes.
 */
package com.dramerel.app.screen

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.LocaleList
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.dramerel.app.R
import java.util.Locale

class LanguageSelectionActivity : AppCompatActivity() {

    /**
     * Starts as en and is replaced from preferences in onCreate. Continue saves whatever value it
     * holds at that moment.
     */
    private var selectedLangCode = "en"
    /**
     * Holds the highlighted card so selectCard can un-highlight it. It stays null until a saved
     * code matches a card or the user taps one.
     */
    private var selectedCard: CardView? = null

    // Card ID -> language code map
    private val langMap = mapOf(
        R.id.cardHindi to "hi",
        R.id.cardEnglish to "en",
        R.id.cardMarathi to "mr",
        R.id.cardGujarati to "gu",
        R.id.cardPunjabi to "pa",
        R.id.cardTelugu to "te",
        R.id.cardTamil to "ta",
        R.id.cardKannada to "kn"
    )

    companion object {
        const val PREF_LANG = "kalyanking34"
        const val KEY_LANGUAGE_SELECTED = "language_selected"
        const val KEY_LANGUAGE_CODE = "selected_language_code"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_selection)
        supportActionBar?.hide()

        val prefs = getSharedPreferences(PREF_LANG, MODE_PRIVATE)
        // Falls back to en when nothing is stored. A stored code that is not in langMap highlights
        // no card, but it is still saved again on Continue unless a card is tapped.
        val savedCode = prefs.getString(KEY_LANGUAGE_CODE, "en") ?: "en"
        selectedLangCode = savedCode

        // Map cards
        for ((cardId, langCode) in langMap) {
            val card = findViewById<CardView>(cardId)
            card.setOnClickListener { selectCard(card, langCode) }

            // Highlight previously selected language
            if (langCode == savedCode) {
                highlightCard(card, true)
                selectedCard = card
            }
        }

        findViewById<TextView>(R.id.btnContinue).setOnClickListener {
            prefs.edit()
                .putBoolean(KEY_LANGUAGE_SELECTED, true)
                .putString(KEY_LANGUAGE_CODE, selectedLangCode)
                .apply()
            // BaseActivity reads the language from "settings".
            getSharedPreferences("settings", MODE_PRIVATE).edit().putString("language", selectedLangCode).apply()

            // The locale is applied before Splash starts so the next screen loads its resources in
            // the chosen language.
            applyLocale(selectedLangCode)

            startActivity(Intent(this, Splash::class.java))
            finish()
        }
    }

    private fun selectCard(card: CardView, langCode: String) {
        // The previous card is un-highlighted before the new one is recorded, so tapping the same
        // card twice leaves it highlighted.
        selectedCard?.let { highlightCard(it, false) }
        selectedCard = card
        selectedLangCode = langCode
        highlightCard(card, true)
    }

    private fun highlightCard(card: CardView, selected: Boolean) {
        // The selected card gets a different background and elevation 12 instead of 4. Scale stays
        // at 1 in both states.
        if (selected) {
            card.setCardBackgroundColor(0xFFFF6B00.toInt())
            card.cardElevation = 12f
            card.scaleX = 1f
            card.scaleY = 1f
        } else {
            card.setCardBackgroundColor(0xFFE64A19.toInt())
            card.cardElevation = 4f
            card.scaleX = 1f
            card.scaleY = 1f
        }
    }

    private fun applyLocale(langCode: String) {
        // Builds a Locale from the bare language code. For example, hi gives a locale with
        // language hi and no country.
        val locale = if (langCode == "bho") Locale("bho") else Locale(langCode)
        Locale.setDefault(locale)
        val config: Configuration = resources.configuration
        config.setLocale(locale)
        config.setLocales(LocaleList(locale))
        // Changes this Activity's Resources in place, so strings loaded afterwards use the new
        // locale.
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
