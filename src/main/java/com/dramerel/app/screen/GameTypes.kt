/*
 * Shows a menu of bet types for one game and forwards the chosen type to the screen that handles
 * it, along with the game's open time, close time and name from the launching intent. onCreate
 * reads and checks those three extras first. It then wires each button to openGame with a fixed
 * type label. openGame picks BetBulkActivity or SingleBet from that label and passes all four
 * values on as extras. onResume shows gamesName as the page title.
 */
package com.dramerel.app.screen

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.dramerel.app.databinding.ActivityGameTypesBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GameTypes : BaseActivity() {
    private lateinit var binding: ActivityGameTypesBinding
    private lateinit var cmn: com.dramerel.app.Common
    
    /**
     * openTime, closeTime and gamesName are filled in onCreate from the intent extras, with an
     * empty string when an extra is absent. openGame forwards them unchanged.
     */
    lateinit var openTime: String
    lateinit var closeTime: String
    lateinit var gamesName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        binding = ActivityGameTypesBinding.inflate(layoutInflater)
        
        // Get data from intent
        val extras = intent.extras
        // A missing extra becomes an empty string rather than null, so the emptiness check below
        // rejects absent and empty values alike.
        openTime = extras?.getString("open_time") ?: ""
        closeTime = extras?.getString("close_time") ?: ""
        gamesName = extras?.getString("games_name") ?: ""
        
        Log.d("GameTypes", "Received intent data - Open: $openTime, Close: $closeTime, Game: $gamesName")
        
        // Validate required data
        if (openTime.isEmpty() || closeTime.isEmpty() || gamesName.isEmpty()) {
            Log.e("GameTypes", "Missing required intent data")
            // Common is created on this path too because the later assignment is never reached
            // here, and the toast needs it before finish.
            cmn = com.dramerel.app.Common(this)
            cmn.showToast("Invalid game data")
            finish()
            return
        }
        
        // The layout is attached only once the extras pass the check, so an invalid launch closes
        // without showing it.
        setContentView(binding.root)
        cmn = com.dramerel.app.Common(this)
        
        setupClickListeners()
        applyGameLogic()
    }

    private fun setupClickListeners() {
        binding.backBt.setOnClickListener {
            finish()
        }

        // Each label here is the exact string openGame routes on and sends as the type extra, so
        // renaming one changes both the target screen and what that screen receives.
        binding.singleDigit.setOnClickListener {
            openGame("Single Digit")
        }
        binding.jodi.setOnClickListener {
            openGame("Jodi Digit")
        }
        binding.singlePanna.setOnClickListener {
            openGame("Single Pana")
        }
        binding.doublePanna.setOnClickListener {
            openGame("Double Pana")
        }
        binding.tripplePanna.setOnClickListener {
            openGame("Triple Pana")
        }
        binding.halfSungam.setOnClickListener {
            openGame("Half Sangam")
        }
        binding.fullsangam.setOnClickListener {
            openGame("Full Sangam")
        }
        binding.singleDigitBulk.setOnClickListener {
            openGame("Single Digit Bulk")
        }
        binding.jodiBulk.setOnClickListener {
            openGame("Jodi Bulk")
        }
         binding.singlePanaBulk.setOnClickListener {
            openGame("Single Pana Bulk")
        }
         binding.doublePanaBulk.setOnClickListener {
            openGame("Double Pana Bulk")

        }
        binding.triplePanaBulk.setOnClickListener {
            openGame("Triple Pana Bulk")
        }
        binding.spMotorBulk.setOnClickListener {
            openGame("SP Motor Bulk")
        }

        binding.dpMotorBulk.setOnClickListener {
            openGame("DP Motor Bulk")
        }
        binding.spdptp.setOnClickListener {
            openGame("SP DP TP")
        }
        binding.oddEven.setOnClickListener {
            openGame("Odd Even")
        }
        binding.twoDigitPanna.setOnClickListener {
            openGame("Two Digit Panna")
        }
        binding.digitBaseJodi.setOnClickListener {
            openGame("Digit Base Jodi")
        }

        binding.familyPanna.setOnClickListener {
            openGame("Family Panna")
        }
        binding.jodiFamily.setOnClickListener {
            openGame("Jodi Family")
        }
        binding.redBrecket.setOnClickListener {
            openGame("Red Bracket")
        }
        binding.cycleJodi.setOnClickListener {
            openGame("Cycle Jodi")
        }
    }

    private fun openGame(type: String) {
        Log.d("GameTypes", "Opening game type: $type")
        Log.d("GameTypes", "Game data - Open: $openTime, Close: $closeTime, Name: $gamesName")
        
        // Determine target activity based on game type
        val targetActivity = when {
            // This is a case-sensitive substring test, so labels such as "Jodi Bulk" or "SP Motor
            // Bulk" go to the bulk screen.
            type.contains("Bulk") -> {
                Log.d("GameTypes", "Launching BetBulkActivity for bulk game: $type")
                BetBulkActivity::class.java
            }
            // These seven labels contain no "Bulk" but still go to the bulk screen by exact match.
            // Any other label, for example "Single Digit", falls through to SingleBet.
            type == "SP DP TP" || type == "Odd Even" || type == "Two Digit Panna" || 
            type == "Digit Base Jodi" || type == "Family Panna" || type == "Jodi Family" || 
            type == "Red Bracket" -> {
                Log.d("GameTypes", "Launching BetBulkActivity for bulk game: $type")
                BetBulkActivity::class.java
            }
            else -> {
                Log.d("GameTypes", "Launching SingleBet activity for regular game: $type")
                SingleBet::class.java
            }
        }
        
        // The extra keys match those read in onCreate, so the target gets the same open_time,
        // close_time and games_name plus the chosen type.
        val intent = Intent(this, targetActivity).apply {
            putExtra("open_time", openTime)
            putExtra("close_time", closeTime)
            putExtra("games_name", gamesName)
            putExtra("type", type)
        }
        
        // A launch that throws, such as one whose activity is not declared, is logged and shown as
        // a toast instead of crashing the screen.
        try {
            startActivity(intent)
            Log.d("GameTypes", "Started ${targetActivity.simpleName} activity for type: $type")
        } catch (e: Exception) {
            Log.e("GameTypes", "Error starting activity: ${e.message}")
            cmn.showToast("Error opening game: ${e.message}")
        }
    }

    /**
     * This is called once from onCreate after the listeners are set. It only makes the sangam
     * block visible, whatever the times are.
     */
    private fun applyGameLogic() {
        // Always show the sangam options
        binding.llSangam.visibility = View.VISIBLE
    }

    /**
     * Formats the current moment as day, abbreviated month and four-digit year, using the device's
     * default locale for the month name.
     */
    private fun getCurrentDate(): String {
        val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Parses text in the dd-MMM-yyyy hh:mm a pattern with English month names and AM/PM markers,
     * returning epoch milliseconds. A null parse result and any parse exception both yield 0.
     */
    private fun getTimeMillis(dateTime: String): Long {
        return try {
            val sdf = SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH)
            sdf.parse(dateTime)?.time ?: 0L
        } catch (e: Exception) {
            Log.e("GameTypes", "Error parsing date time: $dateTime", e)
            0L
        }
    }

    /**
     * The title is set on every resume rather than once, from the name read in onCreate.
     */
    override fun onResume() {
        super.onResume()
        // Set page title
        binding.tvTitle.text = gamesName
    }
}
