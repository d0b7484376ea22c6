/*
 * Runs a three-reel slot game whose stake and winnings move a wallet balance fetched from and sent
 * to a server. A bid is taken off the local balance, three reels spin on the main-thread handler
 * for staggered times, and the last reel to stop passes the three indices to checkResult.
 * checkResult credits any win, shows the outcome with sound and animation, and in some branches
 * posts the new balance through updateWalletApi. getWallet runs on every onResume and rebuilds the
 * local balance from the server, so it is refreshed when the deposit screen returns. Sound players
 * are recreated per spin or per win and released in onPause and onDestroy.
 */
package com.dramerel.app.screen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.dramerel.app.Common
import com.dramerel.app.R
import com.dramerel.app.ViewDialog
import com.dramerel.app.encryptAES

import java.text.DecimalFormat
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class Jeckpot : BaseActivity() {

    /**
     * Reels are compared by index into this array, so its order fixes the values 0 to 3 that
     * checkResult matches.
     */
    private val slotImages = arrayOf(
        R.drawable.seven,
        R.drawable.lemon,
        R.drawable.bar,
        R.drawable.bell
    )

    private lateinit var balanceText: TextView
    private lateinit var bidInput: EditText
    private lateinit var bidButton: Button
    private lateinit var addMoneyButton: Button
    private lateinit var resultText: TextView
    private lateinit var slotImage1: ImageView
    private lateinit var slotImage2: ImageView
    private lateinit var slotImage3: ImageView
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var backBt: ImageView

    /**
     * Reel frames, the delayed result check and nothing else go through this handler, so all reel
     * callbacks run on the main thread and onDestroy can cancel them in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var wallet = Wallet()
    private var spinSound: MediaPlayer? = null
    private var winSound: MediaPlayer? = null
    private var jackpotSound: MediaPlayer? = null
    /**
     * Reassigned by each request, so hideDialog in a callback acts on whichever dialog was created
     * last.
     */
    private lateinit var progressDialog: ViewDialog
    private lateinit var walletAmount: String


    lateinit var cmn: Common

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_jeckpot)

        cmn = Common(this)
        initializeSounds()


        balanceText = findViewById(R.id.balanceText)
        bidInput = findViewById(R.id.bidInput)
        bidButton = findViewById(R.id.bidButton)
        addMoneyButton = findViewById(R.id.addMoneyButton)
        resultText = findViewById(R.id.resultText)
        slotImage1 = findViewById(R.id.imageSlot1)
        slotImage2 = findViewById(R.id.imageSlot2)
        slotImage3 = findViewById(R.id.imageSlot3)
        rootLayout = findViewById(R.id.rootLayout)
        backBt = findViewById(R.id.backBt)

        backBt.setOnClickListener { finish() }
        addMoneyButton.setOnClickListener { startActivity(android.content.Intent(this, DepositeFund::class.java)) }

        bidButton.setOnClickListener {
            // Any text that is not a whole number, such as "2.5" or "abc", becomes 0 and is
            // rejected below.
            val bidAmount = bidInput.text.toString().toIntOrNull() ?: 0

            if (bidAmount <= 0) {
                resultText.text = "Enter a valid amount"
                return@setOnClickListener
            }

            if (wallet.balance < bidAmount) {
                resultText.text = "Not enough balance!"
                return@setOnClickListener
            }

            // The button stays disabled until the third reel stops, so a second spin cannot start
            // while reelsResult is still filling.
            bidButton.isEnabled = false
            // The stake is taken before the spin, so a win credits a gross amount: with a bid of
            // 20, a jackpot adds 100 for a net gain of 80, and a pair adds 20 for no net change.
            wallet.balance -= bidAmount
            updateBalance()
            resultText.text = "Spinning..."

            playSpinSound()

            val reelsResult = mutableListOf<Int>()

            // Durations of 1500, 1700 and 1900 ms make the reels stop in order, and only the
            // callback that sees the list reach size 3 runs the result check, so it runs once per
            // spin.
            spinReel(slotImage1, slotImages, 1500) {
                reelsResult.add(it)
                if (reelsResult.size == 3) {
                    stopSpinSound()
                    checkResult(bidAmount, reelsResult)
                    bidButton.isEnabled = true
                }
            }

            spinReel(slotImage2, slotImages, 1700) {
                reelsResult.add(it)
                if (reelsResult.size == 3) {
                    stopSpinSound()
                    checkResult(bidAmount, reelsResult)
                    bidButton.isEnabled = true
                }
            }

            spinReel(slotImage3, slotImages, 1900) {
                reelsResult.add(it)
                if (reelsResult.size == 3) {
                    stopSpinSound()
                    checkResult(bidAmount, reelsResult)
                    bidButton.isEnabled = true
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        getWallet()
    }


    /**
     * Posts the stored mobile number and, on success, swaps in a new Wallet and adds the fetched
     * amount to it, so the local balance follows the server rather than any earlier local changes.
     */
    fun getWallet() {

        progressDialog = ViewDialog(this)
        progressDialog.showDialog()
        val queue = Common.requestQueue(getApplicationContext())
        val url = Common.baseUrl + "get_wallet.php"

        // Request a string response from the provided URL.
        val postRequest: StringRequest =
            object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getString("success").equals("1", ignoreCase = true)) {
                        val data = json.optJSONObject("data")
                        val amount = data.optString("wallet")

                        // Rounds to two decimals before parsing back, so "12.5" becomes "12.50"
                        // and then 12.5 is added to the balance.
                        val df = DecimalFormat("#0.00")
                        val formattedAmount = df.format(amount.toDouble())
                        wallet = Wallet()

                        walletAmount=formattedAmount
                        wallet.balance+=walletAmount.toDouble()
                        updateBalance()

                    } else {
                        // Only walletAmount changes here; the displayed balance keeps its previous
                        // value.
                        walletAmount="0.0"
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }finally {
                    progressDialog.hideDialog()
                }
            }, Response.ErrorListener{ error ->
                error.printStackTrace()
                progressDialog.hideDialog()
            }) {
                override fun getParams(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    params["phone_number"] = cmn.preference.getString("mobile", "").toString()
                    return params
                }
            }


        // Volley's arguments are initial timeout 0 ms, one retry and backoff multiplier 1.0.
        postRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        queue.add(postRequest)

    }

    /**
     * MediaPlayer.create returns null when it cannot create a player, so the safe calls below also
     * cover that case without reaching the catch.
     */
    private fun initializeSounds() {
        try {
            spinSound = MediaPlayer.create(this, R.raw.spin_sound)
            winSound = MediaPlayer.create(this, R.raw.win_sound)
            jackpotSound = MediaPlayer.create(this, R.raw.jackpot_sound)
            spinSound?.isLooping = true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                this, "Sound files not found. Game will run without sound.", Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds a fresh looping player each spin because stopSpinSound releases and nulls the
     * previous one.
     */
    private fun playSpinSound() {
        try {
            spinSound?.release()
            spinSound = MediaPlayer.create(this, R.raw.spin_sound)
            spinSound?.isLooping = true
            spinSound?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Nulling the field after release makes later calls from onPause or onDestroy skip the player
     * instead of touching a released one.
     */
    private fun stopSpinSound() {
        try {
            spinSound?.apply {
                if (isPlaying) {
                    stop()
                }
                release()
            }
            spinSound = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each win gets its own player, released when playback completes, so overlapping wins do not
     * share state.
     */
    private fun playWinSound() {
        try {
            val sound = MediaPlayer.create(this, R.raw.win_sound)
            sound?.start()
            sound?.setOnCompletionListener {
                it.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun playJackpotSound() {
        try {
            val sound = MediaPlayer.create(this, R.raw.jackpot_sound)
            sound?.start()
            sound?.setOnCompletionListener {
                it.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateBalance() {
        // The balance is appended as its plain string form, without the two-decimal formatting
        // used in getWallet.
        balanceText.text = getString(R.string.wallet) + " ₹" + wallet.balance
    }

    // Cycles the reel every 50 ms until the duration has passed, then stops on a random image.
    private fun spinReel(
        imageView: ImageView, images: Array<Int>, duration: Long, onEnd: (Int) -> Unit
    ) {
        val startTime = System.currentTimeMillis()
        var i = 0
        val runnable = object : Runnable {
            override fun run() {
                // These frames are only visual; the final index is drawn separately below and does
                // not depend on i, so a 1500 ms reel shows about 30 frames before landing on a
                // random image.
                imageView.setImageResource(images[i % images.size])
                i++
                if (System.currentTimeMillis() - startTime < duration) {
                    handler.postDelayed(this, 50)
                } else {
                    val selectedIndex = images.indices.random()
                    imageView.setImageResource(images[selectedIndex])
                    onEnd(selectedIndex)
                }
            }
        }
        handler.post(runnable)
    }

    /**
     * Runs the payout 300 ms after the last reel stops. With a bid of 20, reels [2,2,2] pay 100
     * and post the balance, [1,3,1] pay 20, and [0,1,2] pay nothing but still post the balance
     * after the stake was taken.
     */
    private fun checkResult(bid: Int, reels: List<Int>) {
        handler.postDelayed({
            when {
                // The three-of-a-kind case must come first because it also satisfies the pair
                // condition below.
                reels[0] == reels[1] && reels[1] == reels[2] -> {
                    val winAmount = bid * 5
                    wallet.balance += winAmount
                    updateBalance()
                    updateWalletApi()
                    resultText.text = "JACKPOT! You won ₹$winAmount 🎰🥳"
                    playJackpotSound()
                    animateJackpot()
                }
                reels[0] == reels[1] || reels[1] == reels[2] || reels[0] == reels[2] -> {
                    val winAmount = bid
                    wallet.balance += winAmount
                    updateBalance()
                    resultText.text = "You won ₹$winAmount! 🎉"
                    playWinSound()
                    animateWin()
                }
                else -> {
                    resultText.text = "No win. Try again!"
                    updateWalletApi()
                }
            }
        }, 300)
    }


    /**
     * Sends the current local balance for the stored mobile number and shows the server's message
     * or a fallback toast when success is not "1".
     */
    private fun updateWalletApi() {

        val secretKey = "YOUR_SECRET_KEY"
        val plainText = "YOUR_ORIGINAL_KEY"

        encryptAES(plainText, secretKey)

        Log.e("TAG", "updateWalletApi:{}" )


        progressDialog = ViewDialog(this)
        progressDialog.showDialog()
        val queue = Common.requestQueue(getApplicationContext())
        val url = Common.baseUrl + "update_wallet_extra_game.php"

        // Request a string response from the provided URL.
        val postRequest: StringRequest =
            object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
                try {
                    val json = JSONObject(response)
                    // A missing success field reads as an empty string and is treated as a
                    // failure.
                    if (json.optString("success") != "1")
                        cmn.showToast(json.optJSONObject("data")?.optString("msg") ?: "Wallet not updated")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }finally {
                    progressDialog.hideDialog()
                }
            }, Response.ErrorListener{ error ->
                error.printStackTrace()
                // Network failures hide the dialog and show a toast but do not undo the local
                // balance change.
                progressDialog.hideDialog()
                cmn.showToast("Network error")
            }) {
                override fun getParams(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    params["user_mobile"] = cmn.preference.getString("mobile", "").toString()
                    params["wallet_amount"] = wallet.balance.toString()
                    params["secure_key"] =  wallet.balance.toString()
                    return params
                }


            }
        postRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        queue.add(postRequest)
    }

    private fun animateJackpot() {
        flashJackpotText()
        launchCoinAnimation()
    }

    /**
     * REVERSE with repeatCount 3 gives four 200 ms passes, about 800 ms in all.
     */
    private fun animateWin() {
        val fade = AlphaAnimation(0.3f, 1.0f).apply {
            duration = 200
            repeatMode = Animation.REVERSE
            repeatCount = 3
        }
        resultText.startAnimation(fade)
    }

    /**
     * Six 300 ms passes from invisible to visible and back, about 1800 ms, longer than the
     * pair-win pulse.
     */
    private fun flashJackpotText() {
        val flash = AlphaAnimation(0f, 1f).apply {
            duration = 300
            repeatMode = Animation.REVERSE
            repeatCount = 5
        }
        resultText.startAnimation(flash)
    }

    /**
     * Adds 25 coin views to the root layout, each rising, drifting up to 150 px sideways, spinning
     * three turns and fading together over 1.5 to 2.5 s, then removed when its animation ends.
     */
    private fun launchCoinAnimation() {
        val totalCoins = 25
        for (i in 0 until totalCoins) {
            val coin = ImageView(this).apply {
                setImageResource(R.drawable.coin)
                // Sizes are in pixels, from 40 to 80 inclusive.
                val size = (40..80).random()
                layoutParams = ConstraintLayout.LayoutParams(size, size)
                x = (Math.random() * rootLayout.width).toFloat()
                y = rootLayout.height.toFloat()
            }
            rootLayout.addView(coin)

            val moveY = ObjectAnimator.ofFloat(
                coin, "translationY", rootLayout.height.toFloat(), 0f
            ).apply {
                duration = (1500..2500).random().toLong()
            }

            val moveX = ObjectAnimator.ofFloat(
                coin, "translationX", coin.x, coin.x + (-150..150).random()
            ).apply {
                // All four animators share the vertical duration so the coin fades out exactly as
                // it finishes rising.
                duration = moveY.duration
            }

            val fade = ObjectAnimator.ofFloat(coin, "alpha", 1f, 0f).apply {
                duration = moveY.duration
            }

            val spin = ObjectAnimator.ofFloat(coin, "rotation", 0f, 1080f).apply {
                duration = moveY.duration
            }

            val animatorSet = AnimatorSet().apply {
                playTogether(moveY, moveX, fade, spin)
                // Staggers launches by 100 ms each, so the last of the 25 coins starts 2.4 s after
                // the first.
                startDelay = (i * 100).toLong()
            }

            animatorSet.start()
            animatorSet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    try {
                        rootLayout.removeView(coin)
                    } catch (e: Exception) {
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels reel frames and any pending result check so they do not touch views or the
        // wallet after the screen is gone.
        handler.removeCallbacksAndMessages(null)
        try {
            spinSound?.release()
            winSound?.release()
            jackpotSound?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Silences the looping spin sound when the screen leaves the foreground; the reels
        // themselves keep running on the handler.
        stopSpinSound()
    }

}
