/*
 * Turns touches on a video view into taps, a pinch resize and vertical swipes that set screen
 * brightness or system volume. onTouch feeds every event to a tap detector and a scale detector
 * first, then handles a one-finger drag only while no pinch is running and one pointer is down. A
 * drag is tracked through activeMode, the start point and the start percent taken on ACTION_DOWN;
 * it takes effect only once it moves past the touch slop mostly vertically. onScaleBegin resets
 * that drag state, so a pinch ends any drag. Both swipes and pinches show the same hint panel,
 * which hideRunnable hides 800 ms after a gesture ends. attach starts listening; release removes
 * the listener and any pending hide.
 */
package top.minelix.lampa

import android.app.Activity
import android.provider.Settings
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.abs

/**
 * Touch gestures over a video view:
 * single tap, double tap, pinch (resize), vertical swipe (brightness on the left half, volume on the right).
 */
class ForkExoVideoGestures(
    private val activity: Activity,
    private val targetView: View,
    private val hintPanel: View,
    private val hintIcon: ImageView,
    private val hintValue: TextView,
    private val onSingleTap: () -> Unit,
    private val onDoubleTap: () -> Unit,
    private val onPinchResize: (zoomIn: Boolean) -> String,
    private val isBlocked: () -> Boolean
) : View.OnTouchListener {

    /**
     * NONE means no drag is tracked: before a touch, after the finger lifts, or once a pinch has
     * begun.
     */
    private enum class Mode { NONE, BRIGHTNESS, VOLUME }

    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private val hideDelayMs = 800L
    /**
     * One shared instance, so removeCallbacks can cancel a hide posted earlier.
     */
    private val hideRunnable = Runnable { hintPanel.visibility = View.GONE }

    private val gestureDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // The detector reports a confirmed single tap after a delay, so the block is checked
            // again at that point.
            if (isBlocked()) return false
            onSingleTap()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (isBlocked()) return false
            this@ForkExoVideoGestures.onDoubleTap()
            return true
        }
    })

    private val scaleGestureDetector = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // pinchHandled limits each pinch to one resize, however far the fingers keep moving.
            pinchHandled = false
            pinchStartSpan = detector.currentSpan
            activeMode = Mode.NONE
            gestureStarted = false
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (pinchHandled || pinchStartSpan <= 0f) return true
            // Example: fingers start 400 px apart; at 450 the factor is 1.125, which reaches 1.12
            // and resizes once. At 350 the factor is 0.875, at most 0.88, which triggers the other
            // direction.
            val factor = detector.currentSpan / pinchStartSpan
            when {
                factor >= PINCH_OUT_THRESHOLD -> {
                    pinchHandled = true
                    showScaleHint(onPinchResize(true))
                }

                factor <= PINCH_IN_THRESHOLD -> {
                    pinchHandled = true
                    showScaleHint(onPinchResize(false))
                }
            }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // A swipe's hint that the pinch interrupted goes too.
            if (pinchHandled || hintPanel.visibility == View.VISIBLE) {
                scheduleHideHint()
            }
        }
    })

    private var activeMode = Mode.NONE
    private var startX = 0f
    private var startY = 0f
    private var startPercent = 0
    private var gestureStarted = false
    private var pinchHandled = false
    private var pinchStartSpan = 0f

    fun attach() {
        targetView.setOnTouchListener(this)
        targetView.isClickable = true
    }

    fun release() {
        targetView.setOnTouchListener(null)
        hintPanel.removeCallbacks(hideRunnable)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returns false before the detectors see the event, so while blocked they miss those
        // events entirely.
        if (isBlocked()) return false

        gestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)

        // During a pinch or with a second finger down, the brightness or volume drag does nothing.
        if (scaleGestureDetector.isInProgress || event.pointerCount > 1) {
            return true
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gestureStarted = false
                activeMode = if (event.x < v.width / 2f) Mode.BRIGHTNESS else Mode.VOLUME
                startX = event.x
                startY = event.y
                // The value is captured once, so every move is measured from this start value, not
                // added to the last one.
                startPercent = when (activeMode) {
                    Mode.BRIGHTNESS -> readBrightnessPercent()
                    Mode.VOLUME -> ForkExoSystemVolume.percent(activity)
                    else -> 0
                }
                // Keeps a hint from the previous gesture on screen while the new touch begins.
                hintPanel.removeCallbacks(hideRunnable)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (activeMode == Mode.NONE) return true
                val dx = event.x - startX
                val deltaY = startY - event.y
                if (!gestureStarted) {
                    // Example: with a slop of 16 px, 20 px up and 5 px sideways starts the drag,
                    // but 20 px up and 25 px sideways waits for a later move. Once started,
                    // sideways motion is ignored.
                    if (abs(deltaY) < touchSlop || abs(deltaY) <= abs(dx)) {
                        return true
                    }
                    gestureStarted = true
                }

                // The full view height equals 100 points: on a 1000 px view, dragging up 250 px
                // adds 25, so a start of 40 becomes 65; dragging down subtracts. The result is
                // clamped to 0–100.
                val delta = (deltaY / v.height * 100f).toInt()
                val value = (startPercent + delta).coerceIn(0, 100)
                when (activeMode) {
                    Mode.BRIGHTNESS -> applyBrightnessPercent(value)
                    Mode.VOLUME -> ForkExoSystemVolume.setPercent(activity, value)
                    else -> {}
                }
                showSideHint(activeMode, value)
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The hide is scheduled only when a swipe actually started and so showed a hint.
                if (gestureStarted) scheduleHideHint()
                gestureStarted = false
                activeMode = Mode.NONE
                return true
            }
        }
        return false
    }

    private fun readBrightnessPercent(): Int {
        val lp = activity.window.attributes
        val level = when {
            // A negative screenBrightness means the window follows the system level. That level is
            // read on a 0–255 scale, and if reading fails it falls back to 50%.
            lp.screenBrightness >= 0f -> lp.screenBrightness
            else -> try {
                Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
            } catch (_: Exception) {
                0.5f
            }
        }
        return (level.coerceIn(0f, 1f) * 100f).toInt()
    }

    private fun applyBrightnessPercent(percent: Int) {
        val lp = activity.window.attributes
        // Even 0% writes 0.01, a non-negative override, so the window keeps its own brightness
        // instead of going back to the system level.
        lp.screenBrightness = (percent.coerceIn(0, 100) / 100f).coerceAtLeast(0.01f)
        activity.window.attributes = lp
    }

    private fun showSideHint(mode: Mode, percent: Int) {
        // 48 dp converted to pixels.
        val margin = (48 * activity.resources.displayMetrics.density).toInt()
        // Reuses the panel's FrameLayout params when it has them; otherwise new wrap-content
        // params are made.
        val lp = (hintPanel.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        hintIcon.visibility = View.VISIBLE
        when (mode) {
            Mode.BRIGHTNESS -> {
                hintIcon.setImageResource(R.drawable.ic_fork_exo_brightness)
                lp.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                lp.marginStart = margin
                lp.marginEnd = 0
            }

            Mode.VOLUME -> {
                hintIcon.setImageResource(R.drawable.ic_fork_exo_volume)
                lp.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                lp.marginEnd = margin
                lp.marginStart = 0
            }

            else -> return
        }
        hintPanel.layoutParams = lp
        // The same percent string serves both brightness and volume.
        hintValue.text = activity.getString(R.string.fork_exo_volume_percent, percent)
        hintPanel.visibility = View.VISIBLE
    }

    private fun showScaleHint(label: String) {
        val lp = (hintPanel.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER
        lp.marginStart = 0
        lp.marginEnd = 0
        hintPanel.layoutParams = lp
        hintIcon.visibility = View.GONE
        hintValue.text = label
        hintPanel.visibility = View.VISIBLE
        // The panel stays up while pinching; onScaleEnd schedules the hide.
        hintPanel.removeCallbacks(hideRunnable)
    }

    private fun scheduleHideHint() {
        // Removing first keeps at most one pending hide, so each call restarts the 800 ms.
        hintPanel.removeCallbacks(hideRunnable)
        hintPanel.postDelayed(hideRunnable, hideDelayMs)
    }

    companion object {
        /**
         * The span must shrink or grow by 12% from its value at pinch start.
         */
        private const val PINCH_IN_THRESHOLD = 0.88f
        private const val PINCH_OUT_THRESHOLD = 1.12f
    }
}
