/*
 * Draws a round button that shows a seconds countdown and then swaps to a close or skip icon. A
 * click listener is only attached once the icon is visible; until then it is just stored.
 * CloseTimer wraps CountDownTimer with a start-once guard and records the remaining time on each
 * tick, so calling cancel and then start resumes from the last tick. startTimer creates and starts
 * the countdown, show restarts it after a cancel, and showCloseButton stops it and reveals the
 * icon.
 */
package io.voodoo.ads.sdk.ui.views.commun

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.voodoo.ads.sdk.R

internal class CloseButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    private lateinit var timerText: TextView
    private lateinit var closeButton: ImageView

    private var clickListener: OnClickListener? = null

    private var timer: CloseTimer? = null

    private var skipMode: Boolean = false

    init {

        initViews()
    }

    private fun initViews() {

        val view = LayoutInflater.from(context).inflate(R.layout.va__view_button_close, this, true)

        timerText = view.findViewById(R.id.va__closeTimer)
        closeButton = view.findViewById(R.id.va__closePicture)

        setBackgroundResource(R.drawable.va__bg_circle)
    }

    fun show() {

        this.visibility = View.VISIBLE
        // A timer that is already running ignores this start, so calling show during a countdown
        // does not restart it.
        timer?.start()
    }

    fun startTimer(seconds: Int) {

        // Seconds become milliseconds with 100 ms ticks, e.g. 5 gives 5000 ms; finishing swaps the
        // number for the icon.
        timer = object : CloseTimer(seconds * 1000L, 100) {
            override fun onFinish() {

                showCloseButton()
            }

            override fun onTick(seconds: Int) {

                timerText.text = seconds.toString()
            }
        }
        timer?.start()
    }

    fun cancelTimer() {

        timer?.cancel()
    }

    fun showCloseButton() {

        // Stops the countdown first, so no later tick or finish reaches the views.
        cancelTimer()

        this.visibility = View.VISIBLE
        timerText.visibility = View.GONE
        closeButton.visibility = View.VISIBLE
        // Re-applies the stored listener; now that the icon is visible, it reaches the real view.
        setOnClickListener(clickListener)
    }

    override fun setOnClickListener(onClickListener: OnClickListener?) {

        this.clickListener = onClickListener
        // While the countdown is showing, the listener is only remembered, so taps during that
        // time do nothing.
        if (closeButton.visibility == View.VISIBLE) {

            super.setOnClickListener(clickListener)
        }
    }

    fun setSkipButton(value: Boolean) {
        skipMode = value

        // Changes only the icon; the click behaviour stays the same.
        closeButton.setImageResource(if (skipMode) R.drawable.va__ic_skip else R.drawable.va__ic_close)
    }

    /**
     * The remaining time is held in millisUntilFinished and updated on every tick, so a new
     * CountDownTimer can pick up where the last one stopped.
     */
    abstract class CloseTimer(private var millisUntilFinished: Long, private val countDownInterval: Long) {

        private var countDownTimer: CountDownTimer? = null
        /**
         * True while no countdown is running; start and cancel both rely on it.
         */
        private var notStarted = true

        private fun createTimer() {

            countDownTimer = object : CountDownTimer(millisUntilFinished, countDownInterval) {

                override fun onFinish() {
                    this@CloseTimer.onFinish()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Saves the remaining time so that a restart after cancel continues from here.
                    setMillisUntilFinished(millisUntilFinished)
                    // Rounds up, e.g. 2350 ms shows 3 and 400 ms shows 1; only a tick at 0 ms
                    // takes the finish branch.
                    val roundedSeconds = Math.ceil(millisUntilFinished / 1000.0).toInt()
                    if (roundedSeconds > 0) {
                        this@CloseTimer.onTick(roundedSeconds)
                    } else {
                        this@CloseTimer.onFinish()
                    }
                }
            }
        }

        abstract fun onFinish()

        abstract fun onTick(seconds: Int)

        fun setMillisUntilFinished(millisUntilFinished: Long) {
            this.millisUntilFinished = millisUntilFinished
        }

        /**
         * Synchronized so two concurrent calls cannot both create a timer.
         */
        @Synchronized
        fun start(): CloseTimer {

            if (notStarted) {

                createTimer()
                countDownTimer?.start()
                notStarted = false
            }

            return this
        }

        fun cancel() {
            if (!notStarted) {
                countDownTimer?.cancel()
            }
            // Always resets, so the next start builds a fresh timer from the saved remaining time.
            notStarted = true
        }
    }
}
