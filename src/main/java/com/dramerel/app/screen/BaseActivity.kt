/*
 * Gives each screen that extends it a saved app language and an edge-to-edge window with
 * transparent system bars. The language is applied in attachBaseContext, before the activity has
 * resources, by wrapping the incoming context through LocaleHelper. Each setContentView overload
 * calls the parent first and only then applies the window styling, because that step looks up the
 * content view under the decor view and needs it attached.
 */
package com.dramerel.app.screen

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.dramerel.app.R
import com.dramerel.app.utils.LocaleHelper

open class BaseActivity : AppCompatActivity() {

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        applyEdgeToEdgeWithStatusBarColor()
    }

    override fun attachBaseContext(newBase: Context) {
        val defaultLanguage = "en" // fallback
        val sharedPreferences = newBase.getSharedPreferences("settings", MODE_PRIVATE)
        // A missing "language" key falls back to "en".
        val selectedLanguage = sharedPreferences?.getString("language", defaultLanguage) ?: defaultLanguage

        val contextWrapper = LocaleHelper.setLocale(newBase, selectedLanguage)
        super.attachBaseContext(contextWrapper)
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        applyEdgeToEdgeWithStatusBarColor()
    }

    override fun setContentView(view: View?, params: android.view.ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        applyEdgeToEdgeWithStatusBarColor()
    }


    private fun applyEdgeToEdgeWithStatusBarColor() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // This is the decor view's first child; if there is none, the background and inset padding
        // are skipped but the bar styling below still runs.
        val rootView = (window.decorView as ViewGroup).getChildAt(0)

        rootView?.let {
            it.background = ContextCompat.getDrawable(this, R.color.stbar)

            // Padding by the system bar insets keeps content out from under the transparent bars;
            // returning CONSUMED stops the insets from reaching child views.
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
                val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(sysBars.left, sysBars.top, sysBars.right, sysBars.bottom)
                WindowInsetsCompat.CONSUMED
            }
        }

        // Only the app-wide default mode is checked, so MODE_NIGHT_FOLLOW_SYSTEM counts as light
        // and the bars get dark icons even when the system is dark.
        val nightModeFlags = AppCompatDelegate.getDefaultNightMode()
        val isDarkTheme = (nightModeFlags == AppCompatDelegate.MODE_NIGHT_YES)

        val insetsController = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = !isDarkTheme
        insetsController.isAppearanceLightNavigationBars = !isDarkTheme
    }

}
