/*
 * Runs a wheel-of-fortune bet screen against a server-held wallet. On each resume, getWallet
 * fetches the balance into the local Wallet. A spin click checks the bid, deducts it locally, and
 * startSpin then picks the outcome by weight before animating the wheel to a segment that shows
 * that multiplier. When the animation ends, showResult credits bid × multiplier and
 * updateWalletApi posts the new total. The wallet, isSpinning and the spin MediaPlayer are shared
 * across these steps, and isSpinning plus the disabled button stop a second spin until the first
 * animation ends.
 */
package com.dramerel.app.screen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.R
import com.dramerel.app.ViewDialog

import java.text.DecimalFormat
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

import kotlin.random.Random

class SpinWheelActivity : BaseActivity() {
    private lateinit var wheelImageView: ImageView
    private lateinit var pointerImageView: ImageView
    private lateinit var balanceText: TextView
    private lateinit var bidInput: EditText
    private lateinit var spinButton: Button
    private lateinit var addMoneyButton: Button
    private lateinit var resultText: TextView
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var backBt: ImageView

    lateinit var cmn : Common
    /**
     * Local copy of the balance. Bets and wins change it here first, and updateWalletApi later
     * posts its value as the new total, so it must hold the server value before the first spin.
     */
    private var wallet = Wallet()
    private lateinit var progressDialog : ViewDialog
    /**
     * Two-decimal text form of the fetched balance, set only inside getWallet's response handler.
     */
    private lateinit var walletAmount : String

    private var spinSound: MediaPlayer? = null
    private var winSound: MediaPlayer? = null
    private var loseSound: MediaPlayer? = null

    /**
     * True from startSpin until the animation's end listener runs; the click handler ignores taps
     * while it is set.
     */
    private var isSpinning = false

    // 8 segments with theme colors
    private val wheelSegments = arrayOf(
        WheelSegment("1X", 1, "#4ECDC4"), // Primary Teal
        WheelSegment("LOSE", 0, "#8B0000"), // Deep Red
        WheelSegment("2X", 2, "#45B7D1"), // Blue
        WheelSegment("LOSE", 0, "#2F4F4F"), // Dark Slate Gray
        WheelSegment("3X", 3, "#96CEB4"), // Light Green-Gray
        WheelSegment("LOSE", 0, "#800080"), // Purple
        WheelSegment("4X", 4, "#FFEAA7"), // Warm Yellow
        WheelSegment("LOSE", 0, "#333333")  // Dark Gray
    )

    // Weighted probability table for results
    private val probabilityTable = listOf(
        ProbabilityEntry(0, 70.0), // 70% chance to lose
        ProbabilityEntry(1, 12.0), // 12% chance for 1x
        ProbabilityEntry(2, 10.0), // 10% chance for 2x
        ProbabilityEntry(3, 6.5),  // 6.5% chance for 3x
        ProbabilityEntry(4, 1.5)   // 1.5% chance for 4x (jackpot!)
    )

    /**
     * 360 / 8 segments gives 45 degrees per segment, which calculateTargetAngle uses.
     */
    private val segmentAngle = 360f / wheelSegments.size
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_spin_wheel)

        // Sounds load before views. A failure only logs and shows a toast, and the players stay
        // null, so every later use goes through a null check.
        initializeSounds()
        initializeViews()
        setupClickListeners()
        cmn = Common(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including after the deposit screen opened by
        // addMoneyButton, so the balance is fetched again each time.
        getWallet()
    }

    /**
     * Posts the stored mobile number to get_wallet.php and, when "success" is "1", replaces the
     * local wallet with a fresh one holding the server balance rounded to two places. The progress
     * dialog is hidden in every path.
     */
    fun getWallet() {
        progressDialog = ViewDialog(this)
        val requestQueue = Common.requestQueue(applicationContext)
        progressDialog.showDialog()
        val url: String = Common.baseUrl + "get_wallet.php"
        val postRequest: StringRequest = object :
            StringRequest(Method.POST, url, Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    val success = jsonObject.getString("success")
                    if (success.equals("1", ignoreCase = true)) {
                        val data = jsonObject.optJSONObject("data")
                        val walletStr = data.optString("wallet")
                        val df = DecimalFormat("#0.00")
                        // A new Wallet is made before adding, so repeated fetches set the balance
                        // instead of stacking it.
                        wallet = Wallet()
                        // Example: "123.456" formats to "123.46", which is then added to the new
                        // wallet as 123.46.
                        walletAmount = df.format(walletStr.toDouble())
                        wallet.balance += walletAmount.toDouble()
                        updateBalance()
                    } else {
                        // On a non-success reply only this text changes; wallet.balance keeps
                        // whatever it held before.
                        walletAmount = "0.0"
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    progressDialog.hideDialog()
                }
            },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    progressDialog.hideDialog()
                }) {
                override fun getParams(): MutableMap<String, String> {
                    // Posting parameters to post url.
                    val params: MutableMap<String, String> = HashMap()
                    params.put("phone_number", cmn.getPreference().getString("mobile", "").toString())
                    return params
                }
            }
        val socketTimeout = 0 //0 seconds
        postRequest.setRetryPolicy(
            DefaultRetryPolicy(
                socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(postRequest)
    }


    /**
     * Sends the whole current local balance, not the bet or the win, to
     * update_wallet_extra_game.php as wallet_amount along with the user's mobile number. A reply
     * other than "1" toasts the server's data.msg or a fallback text, and a network error toasts
     * "Network error".
     */
    private fun updateWalletApi() {
        progressDialog = ViewDialog(this)
        val requestQueue = Common.requestQueue(applicationContext)
        progressDialog.showDialog()
        val url: String = Common.baseUrl + "update_wallet_extra_game.php"
        val postRequest: StringRequest = object :
            StringRequest(Method.POST, url, Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.optString("success") != "1")
                        cmn.showToast(jsonObject.optJSONObject("data")?.optString("msg") ?: "Wallet not updated")
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    progressDialog.hideDialog()
                }
            },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    progressDialog.hideDialog()
                    cmn.showToast("Network error")
                }) {
                override fun getParams(): MutableMap<String, String> {
                    // Posting parameters to post url.
                    val params: MutableMap<String, String> = HashMap()
                    params.put(
                        "user_mobile",
                        cmn.getPreference().getString("mobile", "").toString()
                    )
                    // Read when Volley builds the request body, so it carries wallet.balance as it
                    // stands after showResult has applied the win or loss.
                    params.put("wallet_amount", wallet.balance.toString())
                    return params
                }
            }
        val socketTimeout = 0 //0 seconds
        postRequest.setRetryPolicy(
            DefaultRetryPolicy(
                socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(postRequest)
    }

    private fun initializeViews() {
        wheelImageView = findViewById(R.id.wheelImageView)
        pointerImageView = findViewById(R.id.pointerImageView)
        balanceText = findViewById(R.id.balanceText)
        bidInput = findViewById(R.id.bidInput)
        spinButton = findViewById(R.id.spinButton)
        addMoneyButton = findViewById(R.id.addMoneyButton)
        resultText = findViewById(R.id.resultText)
        rootLayout = findViewById(R.id.rootLayout)
        backBt = findViewById(R.id.backBt)

        // Back closes the activity; addMoneyButton opens DepositeFund, and onResume fetches the
        // balance again on return.
        backBt.setOnClickListener {
            finish()
        }
        addMoneyButton.setOnClickListener { startActivity(android.content.Intent(this, DepositeFund::class.java)) }
    }

    private fun initializeSounds() {
        try {
            spinSound = MediaPlayer.create(this, R.raw.spin_sound)
            winSound = MediaPlayer.create(this, R.raw.win_sound)
            loseSound = MediaPlayer.create(this, R.raw.lose_sound)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Sound files not found. Game will run without sound.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks run in order. The bid must parse as a positive whole number (empty or non-numeric
     * text becomes 0), it must not exceed the local balance, and no spin may already be running.
     */
    private fun setupClickListeners() {
        spinButton.setOnClickListener {
            val bidAmount = bidInput.text.toString().toIntOrNull() ?: 0
            if (bidAmount <= 0) {
                resultText.text = getString(R.string.enter_a_valid_amount)
                return@setOnClickListener
            }
            if (wallet.balance < bidAmount) {
                resultText.text = getString(R.string.not_enough_balance)
                return@setOnClickListener
            }
            if (isSpinning) return@setOnClickListener

            // The bid is taken before the spin so that a win can add back bid × multiplier. With
            // 500 and a bid of 100, the balance shows 400; a 3X then adds 300 for 700, while a
            // loss leaves 400.
            wallet.balance -= bidAmount
            updateBalance()
            startSpin(bidAmount)
        }
    }


    /**
     * The outcome is fixed before any animation, and the wheel is then turned so a matching
     * segment comes to rest at the 0° mark.
     */
    private fun startSpin(bidAmount: Int) {
        isSpinning = true
        spinButton.isEnabled = false
        resultText.text = getString(R.string.spinning)

        // Play spin sound
        playSpinSound()

        // Determine the actual result using weighted random selection
        val actualResult = getWeightedRandomResult()

        // Find a segment index that corresponds to the actual result
        val targetSegmentIndex = findSegmentForResult(actualResult)

        // Calculate rotation to land on the target segment
        val targetRotation = calculateTargetAngle(targetSegmentIndex)

        // Add multiple full rotations for effect
        val extraRotations = Random.nextInt(3, 7) * 360f
        // Random.nextInt(3, 7) yields 3 to 6, adding 1080° to 2160° of full turns, which do not
        // change where the wheel stops.
        val totalRotation = targetRotation + extraRotations

        // The animation starts from 0° on each spin, so the stop angle depends only on
        // targetRotation and not on the previous spin.
        val spinAnimator = ObjectAnimator.ofFloat(wheelImageView, "rotation", 0f, totalRotation)
        spinAnimator.duration = 3000
        spinAnimator.interpolator = AccelerateDecelerateInterpolator()
        spinAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // If the activity was destroyed during the 3-second spin, this returns without
                // showing the result, re-enabling the button or calling the wallet update.
                if (isDestroyed) return
                stopSpinSound()
                // Use the actual predetermined result, not the segment's result
                showResult(bidAmount, actualResult)
                isSpinning = false
                spinButton.isEnabled = true
            }
        })
        spinAnimator.start()
    }

    /**
     * Draws a value in [0, 100) and walks the table, adding each weight until the running sum
     * reaches the value; the sums are 70, 82, 92, 98.5 and 100. Example: 85.3 passes 70 and 82 and
     * stops at 92, giving multiplier 2. Weighted over the table, a spin returns 0.12×1 + 0.10×2 +
     * 0.065×3 + 0.015×4 = 0.575 of the amount bet.
     */
    private fun getWeightedRandomResult(): Int {
        val randomValue = Random.nextDouble(0.0, 100.0)
        var cumulativeProbability = 0.0

        for (entry in probabilityTable) {
            cumulativeProbability += entry.probability
            if (randomValue <= cumulativeProbability) {
                return entry.multiplier
            }
        }

        // Fallback (should never reach here if probabilities sum to 100)
        return 0
    }

    /**
     * Lists the indices of segments with the given multiplier and picks one at random. A
     * multiplier of 0 maps to one of 1, 3, 5 or 7, while 1 to 4 each have a single segment (0, 2,
     * 4 and 6).
     */
    private fun findSegmentForResult(multiplier: Int): Int {
        // Find all segments that have this multiplier
        val matchingSegments = wheelSegments.mapIndexedNotNull { index, segment ->
            if (segment.multiplier == multiplier) index else null
        }

        // Return a random matching segment (to make it look more varied)
        return if (matchingSegments.isNotEmpty()) {
            matchingSegments.random()
        } else {
            0 // Fallback, shouldn't happen with proper setup
        }
    }

    /**
     * Example: index 2 has its centre at 2 × 45 + 22.5 = 112.5°, so a clockwise rotation of 247.5°
     * moves that centre to 360°, which is the same as 0°.
     */
    private fun calculateTargetAngle(segmentIndex: Int): Float {
        // Calculate the angle of the target segment's centre
        val segmentCenterAngle = (segmentIndex * segmentAngle) + (segmentAngle / 2)

        // Rotation that brings the segment's centre to the 0° position
        return 360f - segmentCenterAngle
    }

    /**
     * A multiplier of 0 credits nothing, since the bid was already taken. Any other multiplier
     * credits bid × multiplier, so a 1X only returns the stake. Both branches then post the
     * balance with updateWalletApi.
     */
    private fun showResult(bidAmount: Int, multiplier: Int) {
        val result = bidAmount * multiplier

        if (multiplier > 0) {
            wallet.balance += result
            updateBalance()

            val message = when (multiplier) {
                1 -> "You won 1X! Got ₹$result 🎉"
                2 -> "You won 2X! Got ₹$result 🎉"
                3 -> "You won 3X! Got ₹$result 🎊"
                4 -> "JACKPOT 4X! Got ₹$result 🎰🥳"
                else -> "You won ₹$result 🎉"
            }

            resultText.text = message

            // Play win sound
            playWinSound()

            // Add some visual celebration
            animateWin()

            updateWalletApi()

        } else {
            resultText.text = getString(R.string.you_lost_better_luck_next_time)

            // Play lose sound
            playLoseSound()
            updateWalletApi()
        }
    }

    /**
     * Both scale animators run at once, growing the result text to 1.3 times its size and back
     * over 600 ms.
     */
    private fun animateWin() {
        // Scale animation for result text
        val scaleX = ObjectAnimator.ofFloat(resultText, "scaleX", 1f, 1.3f, 1f)
        val scaleY = ObjectAnimator.ofFloat(resultText, "scaleY", 1f, 1.3f, 1f)

        scaleX.duration = 600
        scaleY.duration = 600

        scaleX.start()
        scaleY.start()
    }

    private fun updateBalance() {
        // The Double balance is shown as it is, for example 400.0, without the two-decimal format
        // used in getWallet.
        balanceText.text = getString(R.string.wallet) + " ₹" + wallet.balance
    }

    /**
     * A stopped MediaPlayer must be prepared again before it can start. So a spin sound that is
     * still playing is stopped, prepared again, and then restarted from the beginning.
     */
    private fun playSpinSound() {
        try {
            spinSound?.let { mediaPlayer ->
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                    mediaPlayer.prepare()
                }
                mediaPlayer.seekTo(0)
                mediaPlayer.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopSpinSound() {
        try {
            spinSound?.let { mediaPlayer ->
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A fresh player is made for each win and releases itself when it finishes, leaving the
     * winSound field untouched.
     */
    private fun playWinSound() {
        try {
            // Create a new MediaPlayer for win sound to avoid conflicts
            val winPlayer = MediaPlayer.create(this, R.raw.win_sound)
            winPlayer?.start()
            winPlayer?.setOnCompletionListener { it.release() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Like playWinSound, each loss gets its own player, which releases itself on completion.
     */
    private fun playLoseSound() {
        try {
            // Create a new MediaPlayer for lose sound
            val losePlayer = MediaPlayer.create(this, R.raw.lose_sound)
            losePlayer?.start()
            losePlayer?.setOnCompletionListener { it.release() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Frees the three players created in initializeSounds; the per-result players from
     * playWinSound and playLoseSound free themselves on completion.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            spinSound?.release()
            winSound?.release()
            loseSound?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the spin sound is stopped here. The wheel animation is not touched, so its end listener
     * still applies the result.
     */
    override fun onPause() {
        super.onPause()
        stopSpinSound()
    }
}
