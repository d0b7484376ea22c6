/*
 * Runs the app's main screen: a wallet balance, a list of markets, shortcut cards, a bottom bar
 * and a navigation drawer, with each tap routed to another screen or to a chat app. onCreate
 * builds the views in a fixed order, and then initMain wires the listeners and starts getwallet.
 * On success, getwallet copies server settings into preferences, shows or hides the fund, bid and
 * help features by the stored "status", and then calls getGames to refill and sort the market
 * list. The chosen language is kept in a separate "settings" preferences file, which
 * attachBaseContext reads before any view exists.
 */
package com.dramerel.app.screen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.navigation.NavigationView
import com.dramerel.app.Common
import com.dramerel.app.R
import com.dramerel.app.ViewDialog
import com.dramerel.app.adepters.MarketAdapter
import com.dramerel.app.galidisawar.GalidisawarActivity
import com.dramerel.app.models.MarketModel
import com.dramerel.app.starline.StarlineActivity
import com.dramerel.app.utils.LocaleHelper

import java.util.HashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Views live in lateinit fields assigned by initViews, setUpNavigation or onCreate itself. Reading
 * one before it is assigned throws, so the order of steps in onCreate matters.
 */
class MainActivity : BaseActivity() {
    private lateinit var rvGame: RecyclerView
    lateinit var tvBalance: TextView
    lateinit var tvWhatsapp: TextView
    lateinit var toolbar: View
    var progressDialog: ViewDialog? = null
    /**
     * Created at the very start of onCreate, before any other step reads preferences through it.
     */
    lateinit var cmn: Common

    lateinit var layoutWithDrwal: CardView
    lateinit var layoutWhatsAppHelp: CardView
    lateinit var layoutTelegram: CardView
    lateinit var cv_galidisawar: CardView
    lateinit var layoutAddFound: CardView

    lateinit var my_bids: LinearLayout
    lateinit var passbook: LinearLayout
    lateinit var home: LinearLayout
    lateinit var funds: LinearLayout
    lateinit var layStarLine: LinearLayout
    lateinit var support: LinearLayout
    lateinit var cvAddFund: CardView
    lateinit var addMoneyIcon: ImageView
    lateinit var addMoneyText: TextView
    /**
     * Chat number. onCreate first reads it from the stored "admin_mobile", and each successful
     * wallet reply then overwrites it with "admin_wp". It is appended to a wa.me link exactly as
     * stored.
     */
    lateinit var whatsAppHelp: String
    /**
     * Link opened by the Telegram card. It is loaded like whatsAppHelp: first from "telegram_id"
     * in preferences, then from each wallet reply.
     */
    lateinit var telegramLink: String
    lateinit var ctx: Activity
    lateinit var nav_drawerBt: ImageView
    lateinit var balaceView: LinearLayout
    lateinit var llLayout: LinearLayoutCompat
    lateinit var siteName: TextView
    lateinit var galiBig: LinearLayout
    /**
     * Nullable and used only through safe calls, so the menu button and drawer items do nothing if
     * no drawer view is found.
     */
    private var drawer: DrawerLayout? = null

    private var navView: NavigationView? = null
    private var swiperefresh: SwipeRefreshLayout? = null
    /**
     * The same instance is handed to MarketAdapter in onCreate. getGames clears and refills it in
     * place instead of assigning a new list, then notifies the adapter.
     */
    var marketList = ArrayList<MarketModel>()
    /**
     * Holds the "m_pin" launch extra as text. A missing extra becomes the string "null" through
     * toString, so only an extra of exactly "pin" leads initMain to show the PIN prompt.
     */
    lateinit var receivedValue: String

    private val imageList = listOf(
        R.drawable.aviatorgamelogo,
        R.drawable.chikenroado,
        R.drawable.jeackpot_im,
        R.drawable.dragon_tiger_base,
        R.drawable.wheel_jeckpot
    )
    private val handler = Handler(Looper.getMainLooper())

    @SuppressLint("WrongViewCast", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        cmn = Common(this)
        
        // Check user status and show appropriate UI
        val userStatus = cmn.getPreference().getString("status", "")
        // Only the exact string "0" counts as inactive, so a missing or empty status shows the
        // full screen. This is the value stored by the last wallet reply; getwallet later applies
        // the fresh one.
        val isUserInactive = userStatus == "0"
        
        // Debug logging
        android.util.Log.d("MainActivity", "User status: '$userStatus', isUserInactive: $isUserInactive")
        
        // The layout must be set before initViews and setUpNavigation look up their views.
        setContentView(R.layout.activity_main)
        initViews()
        // Must run before the visibility branch below. That branch reads navmyBids, navPassbook,
        // navFunds, navCharts and navHowToPlay, which only setUpNavigation assigns.
        setUpNavigation()

        // With the default "" the number starts empty, and the label below then shows the word
        // "Whatsapp" instead.
        whatsAppHelp = cmn.getPreference().getString("admin_mobile", "").toString()

        telegramLink = cmn.getPreference().getString("telegram_id", "").toString()
        tvWhatsapp.text =
            if (whatsAppHelp.isNotEmpty()) whatsAppHelp else "Whatsapp"

        // Initialize views after inflation
        rvGame = findViewById(R.id.rvGame)
        // rvGame and balaceView are found here rather than in initViews, so they exist only from
        // this point on. The branch below and initMain both depend on them.
        balaceView = findViewById(R.id.balaceView)
        
        // Apply status-based UI changes
        if (isUserInactive) {
            // Hide everything for inactive users
            rvGame.visibility = View.GONE
            balaceView.visibility = View.GONE
            llLayout.visibility = View.GONE
            cvAddFund.visibility = View.GONE
            layoutWhatsAppHelp.visibility = View.GONE
            layoutWithDrwal.visibility = View.GONE
            funds.visibility = View.GONE
            passbook.visibility = View.GONE
            home.visibility = View.GONE
            support.visibility = View.GONE
            my_bids.visibility = View.GONE
            layoutAddFound.visibility = View.GONE
            navmyBids.visibility = View.GONE
            navPassbook.visibility = View.GONE
            navFunds.visibility = View.GONE
            navCharts.visibility = View.GONE
            navHowToPlay.visibility = View.GONE
        } else {
            // Show all elements for active users
            rvGame.visibility = View.VISIBLE
            // These lists mirror the ones in getwallet's reply handler, which also keeps the
            // toolbar visible. A view added to one branch needs the same treatment in the other
            // branch and in getwallet.
            balaceView.visibility = View.VISIBLE
            llLayout.visibility = View.VISIBLE
            navmyBids.visibility = View.VISIBLE
            navPassbook.visibility = View.VISIBLE
            navFunds.visibility = View.VISIBLE
            navCharts.visibility = View.VISIBLE
            navHowToPlay.visibility = View.VISIBLE
            layoutWhatsAppHelp.visibility = View.VISIBLE
            cvAddFund.visibility = View.VISIBLE
            layoutWithDrwal.visibility = View.VISIBLE
            funds.visibility = View.VISIBLE
            passbook.visibility = View.VISIBLE
            home.visibility = View.VISIBLE
            support.visibility = View.VISIBLE
            my_bids.visibility = View.VISIBLE
            layoutAddFound.visibility = View.VISIBLE
        }

        receivedValue = (intent.getStringExtra("m_pin") as String?).toString()

        ctx = this
        // The adapter has to exist before initMain. initMain starts getwallet, whose success path
        // ends in getGames calling adapter.notifyDataSetChanged.
        adapter = MarketAdapter(marketList, this@MainActivity, cmn)
        rvGame.layoutManager = LinearLayoutManager(this)
        rvGame.adapter = adapter
        // false tells RecyclerView that content changes may change its own size, so it re-measures
        // after updates.
        rvGame.setHasFixedSize(false)
        // Called after receivedValue, the adapter and all views are set, since it reads each of
        // them.
        initMain()

        //ask notification permission
        askNotificationPermission()

       logFcmToken()
    }

    /**
     * Subscribes this install to the "all_users" messaging topic and fetches the current
     * registration token. Both calls are asynchronous and only log their outcome, so nothing on
     * the screen waits for them.
     */
    private fun logFcmToken() {
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("all_users")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    android.util.Log.d("MainActivity", "Subscribed to all_users topic")
                }
            }
        com.google.firebase.messaging.FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    android.util.Log.w(
                        "MainActivity",
                        "Fetching FCM registration token failed",
                        task.exception
                    )
                    return@addOnCompleteListener
                }
                // Get new FCM registration token
                val token = task.result
                // The token is only written to the log; this code sends it nowhere.
                android.util.Log.d("FCM_TOKEN", token)
            }
    }

    /**
     * Only on Android 13 (TIRAMISU) and later, where posting notifications needs a runtime grant,
     * it asks for POST_NOTIFICATIONS if not yet granted. Request code 101 identifies this request
     * in any result callback.
     */
    private fun askNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                        101
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                        101
                    )
                }
            }
        }
    }

    /**
     * Runs before onCreate, so the locale is applied here in time for the inflated layout and for
     * getString to use it. It reads "language" from the "settings" file, using "en" when the key
     * is unset, and passes the code to LocaleHelper.setLocale for the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        val prefs = newBase.getSharedPreferences("settings", Activity.MODE_PRIVATE)
        val savedLang = prefs.getString("language", "en") ?: "en"
        super.attachBaseContext(LocaleHelper.setLocale(newBase, savedLang))
    }

    /**
     * Lists the language names. Picking item `which` applies and saves languageCodes[which], then
     * recreate() rebuilds the activity so attachBaseContext runs again with the saved code. For
     * example, tapping "Tamil" (index 5) saves "ta".
     */
    private fun showLanguageDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.choose_language))
            .setItems(languageList) { _, which ->
                LocaleHelper.setLocale(this, languageCodes[which])
                saveLanguage(languageCodes[which])
                recreate()
            }.show()
    }

    /**
     * Display names, matched to languageCodes by index. Both arrays hold 13 entries and must stay
     * in the same order, or a pick would save the wrong code.
     */
    private val languageList = arrayOf(
        "English",
        "Hindi",
        "Marathi",
        "Gujarati",
        "Urdu",
        "Tamil",
        "Telugu",
        "Kannada",
        "Malayalam",
        "Punjabi",
        "Sindhi",
        "Konkani",
        "Bhojpuri"
    )

    /**
     * Codes stored under "language"; entry i belongs to languageList[i].
     */
    private val languageCodes = arrayOf(
        "en",
        "hi",
        "mr",
        "gu",
        "ur",
        "ta",
        "te",
        "kn",
        "ml",
        "pa",
        "sd",
        "kok",
        "bho"
    )

    /**
     * Writes the same "settings" file and key that attachBaseContext reads. apply() updates the
     * in-memory value at once, so the recreate() that follows already sees the new code.
     */
    private fun saveLanguage(code: String) {
        val prefs = getSharedPreferences("settings", Activity.MODE_PRIVATE)
        prefs.edit().putString("language", code).apply()
    }

    /**
     * Shows the spinner and refetches the wallet each time the screen comes to the foreground, so
     * changes made on other screens appear. On first start this comes right after initMain's own
     * getwallet call, so two requests go out.
     */
    override fun onResume() {
        swiperefresh?.isRefreshing = true
        getwallet()
        super.onResume()
    }

    /**
     * Must run after setContentView. rvGame and balaceView are not found here but in onCreate, and
     * the notification view only shows a toast.
     */
    @SuppressLint("MissingInflatedId")
    fun initViews() {
        cv_galidisawar = findViewById(R.id.cv_galidisawar)
        tvBalance = findViewById(R.id.tvBalance)
        navView = findViewById(R.id.navView)  // Drawer Navigation View
        drawer = findViewById(R.id.drawer)  // Drawer Navigation
        swiperefresh = findViewById(R.id.swiperefresh)
        nav_drawerBt = findViewById(R.id.nav_drawer)
        my_bids = findViewById(R.id.ll_bottom_my_bids)
        passbook = findViewById(R.id.ll_bottom_passbook)
        home = findViewById(R.id.ll_bottom_home)
        funds = findViewById(R.id.ll_bottom_funds)
        support = findViewById(R.id.ll_bottom_support)

        cvAddFund = findViewById(R.id.cardAddFund)
        addMoneyIcon = findViewById(R.id.addMoneyIcon)
        addMoneyText = findViewById(R.id.addMoneyTx)

        layoutWhatsAppHelp = findViewById(R.id.cardWhatsapp)
        tvWhatsapp = findViewById(R.id.Whatsapp)

        layoutWithDrwal = findViewById(R.id.withdrawFoundCard)
        layoutAddFound = findViewById(R.id.addFouund)
        layoutTelegram = findViewById(R.id.telegram)
        galiBig = findViewById(R.id.galiBig)
        layStarLine = findViewById(R.id.layStarLine)
        siteName = findViewById(R.id.siteName)
        // Selecting the TextView lets marquee-ellipsized text scroll; onPostResume selects it
        // again after replacing the text.
        siteName.isSelected = true

        llLayout = findViewById(R.id.ll_layout)
        toolbar = findViewById(R.id.toolbar)
        notView = findViewById(R.id.not_view)
        notView.setOnClickListener {
            Toast.makeText(this, "Notifications clicked", Toast.LENGTH_SHORT).show()
        }


    }

    /**
     * Assigned in onCreate and redrawn by getGames after each market reload.
     */
    private lateinit var adapter: MarketAdapter
    private var currentIndex = 0
    private var runnable: Runnable? = null


    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Blocks the screen with a PIN prompt that back presses and outside taps cannot dismiss; only
     * the stored pin closes it. Entries shorter than 4 characters are rejected before comparing,
     * and the match is exact string equality, so "1234" only matches "1234". The forgot link opens
     * a chat with whatsAppHelp.
     */
    fun showCloseDialog(pin: String) {

        val alert = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.m_pin_dialog, null)

        alert.setView(dialogView)
        val dialog = alert.create()
        // A transparent window background lets the layout's own shape show; the dialog view itself
        // is then painted white.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val submitMpinBtn = dialogView.findViewById<Button>(R.id.submitMpinBtn)
        val mpinEditText = dialogView.findViewById<EditText>(R.id.mpinEditText)
        val titleTextForgot = dialogView.findViewById<TextView>(R.id.titleTextForgot)
        dialogView.setBackgroundColor(Color.WHITE)

        submitMpinBtn.setOnClickListener {
            var entredMpin = mpinEditText.text.toString()
            // Length is checked first, so a short entry gets the format message rather than the
            // wrong-PIN message.
            if (entredMpin.length < 4) {
                cmn.showToast("Enter Valid PIN Number 4")
            } else {
                if (pin == entredMpin) {
                    dialog.dismiss()
                } else {
                    cmn.showToast("Your PIN is not correct")
                }

            }

        }
        // Builds a wa.me link from whatsAppHelp and limits the intent to the chat app's package.
        // If that app is missing, startActivity throws ActivityNotFoundException and a toast is
        // shown instead.
        titleTextForgot.setOnClickListener {
            val url = "https://wa.me/" + whatsAppHelp
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            intent.data = android.net.Uri.parse(url)
            intent.setPackage("com.whatsapp")
            try {
                startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show()
            }
        }


        dialog.show()
    }

    /**
     * finishAffinity closes every activity in this task, so pressing back on this screen leaves
     * the app instead of returning to an earlier screen.
     */
    public override fun onBackPressed() {
        finishAffinity() // closes all activities of the task
        super.onBackPressed()
    }

    /**
     * Refreshes the scrolling banner from "alert_message" each time the screen resumes. The
     * fallback text covers both a missing key and an empty stored value, which getwallet writes
     * when the reply lacks the field.
     */
    public override fun onPostResume() {

        siteName.text =
            cmn.getPreference().getString("alert_message", "Welcome to Example Play - Best Rates and Fast Service!")
                .orEmpty().ifEmpty { "Welcome to Example Play - Best Rates and Fast Service!" }
        siteName.isSelected = true
        super.onPostResume()
    }

    /**
     * These drawer fields are assigned only in setUpNavigation. onCreate and getwallet read five
     * of them for the status-based visibility.
     */
    lateinit var navmyBids: LinearLayout
    lateinit var navPassbook: LinearLayout
    lateinit var navFunds: LinearLayout
    lateinit var navCharts: LinearLayout
    lateinit var navChooseLanguage: LinearLayout
    lateinit var navHowToPlay: LinearLayout
    lateinit var userName: TextView
    /**
     * Assigned in initViews.
     */
    lateinit var notView: LinearLayout

    // TextView to display user mobile
    lateinit var userMobile: TextView

    /**
     * Wires swipe-to-refresh and every click target, starts the first wallet fetch and, when the
     * launch extra asks for it, shows the PIN prompt.
     */
    @SuppressLint("BatteryLife")
    fun initMain() {
        swiperefresh?.setOnRefreshListener { getwallet() }
        getwallet()

        // For example, with extra "pin" and a stored pin the prompt appears. With the stored pin
        // empty or missing nothing is shown, so the screen is never locked without a pin to match.
        if (receivedValue.equals("pin")) {
            val mPin = cmn.getPreference().getString("m_pin", "")
            // Prints only a mask, never the pin itself.
            System.out.println("m_pin: " + if (mPin.isNullOrEmpty()) "" else "****")
            if (!mPin.isNullOrEmpty()) showCloseDialog(mPin)
        }

        nav_drawerBt.setOnClickListener {
            // Toggles the drawer from the menu button. When drawer is null the condition fails and
            // the safe call in the else branch does nothing.
            if (drawer != null && drawer!!.isDrawerOpen(GravityCompat.START)) {
                drawer?.closeDrawers()
            } else {
                drawer?.openDrawer(GravityCompat.START)
            }

        }
        balaceView.setOnClickListener {
            startActivity(
                Intent(
                    applicationContext,
                    DepositeFund::class.java
                )
            )
        }
        my_bids.setOnClickListener {
            startActivity(Intent(applicationContext, MyBids::class.java))
        }

        passbook.setOnClickListener {
            // Sets the shared Transactions.screenType to "passbook" before starting that screen;
            // the drawer's passbook item does the same.
            Transactions.screenType = "passbook"
            startActivity(Intent(applicationContext, Transactions::class.java))
        }

        funds.setOnClickListener {
            startActivity(Intent(applicationContext, Funds::class.java))
        }
        // Home is the current screen, so its tap has no action.
        home.setOnClickListener {

        }
        support.setOnClickListener {
            startActivity(Intent(applicationContext, GameRates::class.java))
        }
        layoutAddFound.setOnClickListener {
            startActivity(
                Intent(
                    applicationContext,
                    DepositeFund::class.java
                )
            )
        }
        layoutWhatsAppHelp.setOnClickListener {
            val url = "https://wa.me/" + whatsAppHelp
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            intent.data = android.net.Uri.parse(url)
            intent.setPackage("com.whatsapp")
            try {
                startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show()
            }
        }
        layoutWithDrwal.setOnClickListener {
            startActivity(
                Intent(
                    applicationContext,
                    WithdrawFund::class.java
                )
            )
        }
        layoutTelegram.setOnClickListener {
            Log.e("TAG", "telegramLink: " + telegramLink)
            val uri = Uri.parse(telegramLink)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("org.telegram.messenger")

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "Telegram is not installed", Toast.LENGTH_SHORT).show()
            }
        }
        // The small card and the larger galiBig tile open the same screen.
        cv_galidisawar.setOnClickListener {
            startActivity(Intent(applicationContext, GalidisawarActivity::class.java))
        }
        galiBig.setOnClickListener {
            startActivity(Intent(applicationContext, GalidisawarActivity::class.java))
        }
        layStarLine.setOnClickListener {
            startActivity(Intent(applicationContext, StarlineActivity::class.java))
        }
        // These two cards are looked up when their listeners are wired rather than kept in fields.
        findViewById<CardView>(R.id.cardJackpot).setOnClickListener {
            startActivity(Intent(applicationContext, Jeckpot::class.java))
        }
        findViewById<CardView>(R.id.cardSpinWheel).setOnClickListener {
            startActivity(Intent(applicationContext, SpinWheelActivity::class.java))
        }
    }


    @SuppressLint("SuspiciousIndentation")
    fun showHelpDialog() {
        val alert = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.whatsappbutton, null)
        alert.setView(dialogView)
        alert.setCancelable(true)
        val dialog = alert.create()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        val callView = dialogView.findViewById<LinearLayout>(R.id.layCall)
        val num = cmn.getPreference().getString("admin_mobile", "")
        // ACTION_DIAL only opens the dialer with the number filled in and places no call, so no
        // call permission is involved.
        callView.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_DIAL,
                    Uri.fromParts("tel", num, null)
                )
            )
        }
        val whatsAppView = dialogView.findViewById<LinearLayout>(R.id.laywhatsapphelp)
        whatsAppView.setOnClickListener {
            val num = cmn.getPreference().getString("admin_mobile", "")!!
            // Strips "+" for the wa.me format, so "+12345" becomes wa.me/12345.
            val url = "https://wa.me/" + num.replace("+", "")
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            intent.data = android.net.Uri.parse(url)
            intent.setPackage("com.whatsapp")
            try {
                startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Finds the drawer items inside navView, fills the name and mobile labels, and makes each
     * navigation item close the drawer after starting its screen. Home, settings, share and logout
     * are looked up with safe calls and skipped if absent, while the other items end the method
     * with return when missing.
     */
    fun setUpNavigation() {
        // Nav Drawer Code; stops at the first drawer view that is missing
        userName = navView?.findViewById<TextView>(R.id.userName) ?: return
        navmyBids = navView?.findViewById<LinearLayout>(R.id.navmyBids) ?: return
        // Initialize the TextView for displaying the mobile number
        userMobile = navView?.findViewById<TextView>(R.id.userMobile) ?: return
        navmyBids.setOnClickListener {
            startActivity(Intent(applicationContext, MyBids::class.java))
            drawer?.closeDrawers()
        }
        // The greeting is built once here, so a name change shows only the next time the activity
        // is created.
        userName.text = "Hi : " + cmn.getPreference().getString("name", "")
        navPassbook = navView?.findViewById<LinearLayout>(R.id.navPassbook) ?: return
        navPassbook.setOnClickListener {
            Transactions.screenType = "passbook"
            startActivity(Intent(applicationContext, Transactions::class.java))
            drawer?.closeDrawers()
        }
        val layHome = navView?.findViewById<LinearLayout>(R.id.layHome)
        layHome?.setOnClickListener {
            drawer?.closeDrawers()
        }
        navFunds = navView?.findViewById<LinearLayout>(R.id.navFunds) ?: return
        navFunds.setOnClickListener {
            startActivity(Intent(applicationContext, Funds::class.java))
            drawer?.closeDrawers()
        }
        navChooseLanguage = navView?.findViewById<LinearLayout>(R.id.navChooseLanguage) ?: return
        navChooseLanguage.setOnClickListener {
            showLanguageDialog()
            drawer?.closeDrawers()
        }

        userMobile.text = cmn.getPreference().getString("mobile", "").toString()

        navCharts = navView?.findViewById<LinearLayout>(R.id.navCharts) ?: return
        navCharts.setOnClickListener {
            startActivity(Intent(applicationContext, ChartMenu::class.java))
            drawer?.closeDrawers()
        }
        navView?.findViewById<LinearLayout>(R.id.navSettings)?.setOnClickListener {
            startActivity(Intent(applicationContext, Profile::class.java))
            drawer?.closeDrawers()
        }
        navHowToPlay = navView?.findViewById<LinearLayout>(R.id.navHowToPlay) ?: return
        navHowToPlay.setOnClickListener {
            startActivity(Intent(applicationContext, WebView::class.java))
            drawer?.closeDrawers()
        }

        // share app
        val navshareApp = navView?.findViewById<LinearLayout>(R.id.navshareApp)
        navshareApp?.setOnClickListener {
            // Shares the stored "share_url" as plain text through ACTION_SEND; an empty stored
            // value shares empty text.
            val link = cmn.getPreference().getString("share_url", "").toString()
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, link)
            sendIntent.type = "text/plain"
            startActivity(sendIntent)

            drawer?.closeDrawers()
        }

        navView?.findViewById<LinearLayout>(R.id.navLogOut)?.setOnClickListener {
            // Clears this named preferences file, but first reads the two language-selection keys
            // and writes them back afterwards, so that choice survives logout. The "language" key
            // used by attachBaseContext lives in the separate "settings" file, which logout leaves
            // alone.
            val prefs = this.getSharedPreferences("kalyanking34", MODE_PRIVATE)
            val isLanguageSelected = prefs.getBoolean("language_selected", false)
            val languageCode = prefs.getString("selected_language_code", "en")
            
            // The clear and the restoring puts are separate edits applied in order, so the
            // restored keys remain afterwards.
            prefs.edit().clear().apply()
            
            // Restore language settings
            prefs.edit()
                .putBoolean("language_selected", isLanguageSelected)
                .putString("selected_language_code", languageCode)
                .apply()
            
            // Goes to Splash and finishes this activity, so back does not return to a logged-out
            // main screen.
            val `in` = Intent(applicationContext, Splash::class.java)
            startActivity(`in`)
            this@MainActivity.finish()
        }
    }

    /**
     * Posts phone_number (the stored "mobile") to get_wallet.php. When "success" is "1" in any
     * case, it copies the fields of "data" into the UI and preferences, reapplies the status-based
     * visibility and then calls getGames, so markets reload only after a successful wallet reply.
     * Any other success value shows data.msg as a toast if present.
     */
    fun getwallet() {

        val rQueue = Common.requestQueue(applicationContext)
        val url = Common.getBaseUrl() + "get_wallet.php"
        val postRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                swiperefresh!!.isRefreshing = false
                cmn.printLog(response)
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("success").equals("1", ignoreCase = true)) {
                        val jsonObj = jsonObject.optJSONObject("data")
                        if (jsonObj != null) {
                            // optString yields "" for a missing key. So a missing wallet clears
                            // the balance text, and every preference below is overwritten with ""
                            // rather than kept.
                            tvBalance.text = "" + jsonObj.optString("wallet")
                            whatsAppHelp = jsonObj.optString("admin_wp")
                            tvWhatsapp.text = whatsAppHelp

                            telegramLink = jsonObj.optString("telegram_id")
                            // These preferences carry this reply to later reads in this class.
                            // onCreate reads "status", "admin_mobile" and "telegram_id",
                            // onPostResume reads "alert_message", initMain reads "m_pin", and the
                            // share item reads "share_url".
                            cmn.getPreference().edit()
                                .putString("admin_mobile", jsonObj.optString("admin_wp")).apply()
                            cmn.getPreference().edit()
                                .putString("telegram_id", jsonObj.optString("telegram_id")).apply()
                            cmn.getPreference().edit()
                                .putString("share_url", jsonObj.optString("share_url")).apply()
                            cmn.getPreference().edit()
                                .putString("upi_name", jsonObj.optString("upi_name")).apply()
                            cmn.getPreference().edit()
                                .putString("upi_payment_id", jsonObj.optString("upi_payment_id"))
                                .apply()
                            cmn.getPreference().edit()
                                .putString("upi_phone", jsonObj.optString("upi_phone")).apply()
                            cmn.getPreference().edit()
                                .putString("upi_google", jsonObj.optString("upi_google")).apply()
                            cmn.getPreference().edit()
                                .putString("how_to_play", jsonObj.optString("how_to_play")).apply()
                            cmn.getPreference().edit()
                                .putString("min_limit", jsonObj.optString("min_limit")).apply()
                            cmn.getPreference().edit()
                                .putString("max_limit", jsonObj.optString("max_limit")).apply()
                            cmn.getPreference().edit()
                                .putString("min_withdraw", jsonObj.optString("min_withdraw"))
                                .apply()
                            cmn.getPreference().edit()
                                .putString("max_withdraw", jsonObj.optString("max_withdraw"))
                                .apply()
                            cmn.getPreference().edit()
                                .putString("min_deposite", jsonObj.optString("min_deposite"))
                                .apply()
                            cmn.getPreference().edit()
                                .putString("max_deposite", jsonObj.optString("max_deposite"))
                                .apply()
                            cmn.getPreference().edit()
                                .putString("wallet", jsonObj.optString("wallet")).apply()
                            cmn.getPreference().edit()
                                .putString("status", jsonObj.optString("status")).apply()
                            cmn.getPreference().edit()
                                .putString("start_time", jsonObj.optString("start_time")).apply()
                            cmn.getPreference().edit()
                                .putString("alert_message", jsonObj.optString("alert_message"))
                                .apply()
                            cmn.getPreference().edit()
                                .putString("m_pin", jsonObj.optString("m_pin")).apply()
                        }

                        // Reads status back from preferences, so when "data" is absent the
                        // previously stored status decides. For example, "0" hides the features,
                        // while "1", "" or any other value shows them.
                        val status = cmn.getPreference().getString("status", "")
                        if (status == "0") {
                            layoutWhatsAppHelp.visibility = View.GONE
                            cvAddFund.visibility = View.GONE
                            layoutWithDrwal.visibility = View.GONE
                            funds.visibility = View.GONE
                            passbook.visibility = View.GONE
                            home.visibility = View.GONE
                            support.visibility = View.GONE
                            my_bids.visibility = View.GONE
                            layoutAddFound.visibility = View.GONE
                            llLayout.visibility = View.GONE
                            rvGame.visibility = View.GONE
                            balaceView.visibility = View.GONE
                            toolbar.visibility = View.VISIBLE
                            navmyBids.visibility = View.GONE
                            navPassbook.visibility = View.GONE
                            navFunds.visibility = View.GONE
                            navCharts.visibility = View.GONE
                            navHowToPlay.visibility = View.GONE

                        } else {
                            layoutWhatsAppHelp.visibility = View.VISIBLE
                            cvAddFund.visibility = View.VISIBLE
                            layoutWithDrwal.visibility = View.VISIBLE
                            funds.visibility = View.VISIBLE
                            passbook.visibility = View.VISIBLE
                            home.visibility = View.VISIBLE

                            support.visibility = View.VISIBLE
                            my_bids.visibility = View.VISIBLE
                            layoutAddFound.visibility = View.VISIBLE
                            llLayout.visibility = View.VISIBLE
                            rvGame.visibility = View.VISIBLE
                            balaceView.visibility = View.VISIBLE
                            
                            // Show navigation drawer options for active users
                            navmyBids.visibility = View.VISIBLE
                            navPassbook.visibility = View.VISIBLE
                            navFunds.visibility = View.VISIBLE
                            navCharts.visibility = View.VISIBLE
                            navHowToPlay.visibility = View.VISIBLE
                            
                            toolbar.visibility = View.VISIBLE
                        }

                        // Runs after every successful wallet reply, including one without "data".
                        getGames()


                    } else {
                        val jsonObj = jsonObject.optJSONObject("data")
                        jsonObj?.let { cmn.showToast(it.optString("msg")) }
                    }
                } catch (e: JSONException) {
                    // A malformed reply is only printed; the spinner was already stopped at the
                    // top of the handler.
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                // A network failure only stops the spinner; the balance and the list keep their
                // previous values.
                swiperefresh?.isRefreshing = false
            }
        ) {
            // Volley sends these params as the form-encoded POST body.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["phone_number"] =
                    cmn.getPreference().getString("mobile", "").toString()
                return params
            }
        }

        // Passes 0 as the initial timeout in milliseconds, unlike the 5000 used by getGames,
        // together with Volley's default retry count and backoff multiplier.
        postRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        rQueue.add(postRequest)
    }

    /**
     * Fetches the markets with an empty POST body, rebuilds marketList from "result", sorts it by
     * open time and redraws the adapter. Every exit path turns the spinner off: a missing array,
     * success, a parse error and a network error (the last two also show a toast).
     */
    fun getGames() {
        swiperefresh?.isRefreshing = true
        val rQueue = Common.requestQueue(applicationContext)
        val url = Common.getBaseUrl() + "get_games.php"
        val postRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    val resultArray = jsonObject.optJSONArray("result")
                    // A reply without "result" leaves the current list untouched instead of
                    // clearing it.
                    if (resultArray == null) {
                        swiperefresh?.isRefreshing = false
                        return@Listener
                    }
                    // The list is cleared only once the array is known to exist. getJSONObject
                    // throws for an entry that is not an object, which ends in the parse-error
                    // handler.
                    marketList.clear()

                    val length = resultArray.length()
                    for (i in 0 until length) {
                        val obj = resultArray.getJSONObject(i)
                        // Missing fields become "" through optString.
                        val market = MarketModel().apply {
                            games_name = obj.optString("games_name")
                            open_time = obj.optString("open_time")
                            close_time = obj.optString("close_time")
                            market_status = obj.optString("market_status")
                            game_status = obj.optString("game_status")
                            open_pana = obj.optString("open_pana")
                            close_pana = obj.optString("close_pana")
                            open_digit = obj.optString("open_digit")
                            close_digit = obj.optString("close_digit")
                        }
                        marketList.add(market)
                        Log.d("MainActivity", "Loaded game: ${market.games_name}, status: ${market.game_status}, market_status: ${market.market_status}")
                    }

                    // Sort by open_time (AM first by 12, 1, 2.. then PM by 12, 1, 2..)
                    try {
                        // With pattern "h:mm a" and the English locale, "9:30 PM" parses to 21:30.
                        // The input is upper-cased first, so "9:30 pm" also parses.
                        val formatter = java.time.format.DateTimeFormatter.ofPattern("h:mm a", java.util.Locale.ENGLISH)
                        // Compares the parsed open times. A value without AM or PM gets " AM"
                        // appended, so "7:00" counts as 07:00, and "12:15 AM" becomes 00:15,
                        // sorting before "9:30 AM". Null, blank or unparsable values turn into
                        // LocalTime.MAX and sort last. sortWith is stable, so equal times keep the
                        // server's order.
                        marketList.sortWith { a, b ->
                            fun toLocalTime(s: String?): java.time.LocalTime {
                                val str = s?.trim()?.uppercase(Locale.ENGLISH) ?: ""
                                val normalized = if (str.contains("AM") || str.contains("PM")) str else "$str AM"
                                return try {
                                    if (normalized.isEmpty()) java.time.LocalTime.MAX else java.time.LocalTime.parse(normalized, formatter)
                                } catch (_: Exception) {
                                    java.time.LocalTime.MAX
                                }
                            }
                            val t1 = toLocalTime(a.open_time)
                            val t2 = toLocalTime(b.open_time)
                            t1.compareTo(t2)
                        }
                    } catch (sortErr: Exception) {
                        // A failure here is only logged; the list stays in server order and is
                        // still shown.
                        Log.e("MainActivity", "Sorting error: ${sortErr.message}")
                    }
                    adapter.notifyDataSetChanged()
                    swiperefresh?.isRefreshing = false
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this@MainActivity, "Parsing error", Toast.LENGTH_SHORT).show()
                    swiperefresh?.isRefreshing = false
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                Toast.makeText(this@MainActivity, "Check your internet connection", Toast.LENGTH_SHORT).show()
                swiperefresh?.isRefreshing = false
            }
        ) {
            override fun getParams(): Map<String, String> {
                return HashMap()
            }
        }

        // Sets a 5000 ms initial timeout with Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(
            DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        rQueue.add(postRequest)
    }


}
