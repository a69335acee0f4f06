/*
 * Runs a player control overlay that finds its views under a root view, forwards button, seek bar
 * and D-pad input to the host's callbacks, and copies ExoPlayer state into those views whenever
 * the host calls bindPlayer or update. That state is the play/pause icon, quality label, video
 * resolution, position and duration. A single main-thread Handler does two jobs: it hides the
 * panel after a delay unless playback is paused, and it refreshes a clock every 30 seconds until
 * release removes both callbacks. The layout follows the screen configuration. In compact mode
 * play and playlist buttons share the left bar; otherwise play sits in the center between the
 * rewind buttons, which are hidden again if they would overlap the side bars. Focus moves through
 * explicit left, center and right groups and vertically between the close button, the timeline and
 * the controls.
 */
package top.minelix.lampa

import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Control panel overlay for the built-in ExoPlayer.
 */
class ForkExoPlayerPanel(
    private val root: View,
    private val onUserSeek: (Float) -> Unit,
    private val onPlayPause: () -> Unit,
    private val onRewind: (Boolean) -> Unit,
    private val onSeekStart: () -> Unit,
    private val onSeekEnd: () -> Unit,
    private val onPrev: () -> Unit,
    private val onNext: () -> Unit,
    private val onAudio: () -> Unit,
    private val onSubs: () -> Unit,
    private val onQuality: () -> Unit,
    private val onVolume: () -> Unit,
    private val onSettings: () -> Unit,
    private val onFullscreen: () -> Unit,
    private val onPlaylist: () -> Unit,
    private val onPanelVisibilityChanged: (Boolean) -> Unit = {},
    private val onSeekPreview: (Long, Long) -> Unit = { _, _ -> },
    private val onSeekPreviewEnd: () -> Unit = {}
) {
    // Its visibility is the panel's shown state, read through isVisible and changed only by show
    // and hide.
    private val panelRoot: View = root.findViewById(R.id.fork_exo_panel_root)
    private val header: View = root.findViewById(R.id.fork_exo_header)
    private val timeline: SeekBar = root.findViewById(R.id.fork_exo_timeline)
    private val timeNow: TextView = root.findViewById(R.id.fork_exo_time_now)
    private val timeEnd: TextView = root.findViewById(R.id.fork_exo_time_end)
    private val btnPrev: ImageButton = root.findViewById(R.id.fork_exo_btn_prev)
    private val btnNext: ImageButton = root.findViewById(R.id.fork_exo_btn_next)
    private val btnRprev: ImageButton = root.findViewById(R.id.fork_exo_btn_rprev)
    private val btnPlay: ImageButton = root.findViewById(R.id.fork_exo_btn_play)
    private val btnRnext: ImageButton = root.findViewById(R.id.fork_exo_btn_rnext)
    private val btnTstart: ImageButton = root.findViewById(R.id.fork_exo_btn_tstart)
    private val btnTend: ImageButton = root.findViewById(R.id.fork_exo_btn_tend)
    private val btnAudio: ImageButton = root.findViewById(R.id.fork_exo_btn_audio)
    private val btnSubs: ImageButton = root.findViewById(R.id.fork_exo_btn_subs)
    private val btnQuality: TextView = root.findViewById(R.id.fork_exo_btn_quality)
    private val btnVolume: ImageButton = root.findViewById(R.id.fork_exo_btn_volume)
    private val btnSettings: ImageButton = root.findViewById(R.id.fork_exo_btn_settings)
    private val btnPlaylist: ImageButton = root.findViewById(R.id.fork_exo_btn_playlist)
    private val btnFullscreen: ImageButton = root.findViewById(R.id.fork_exo_btn_fullscreen)
    // Nullable because findViewById returns null when the layout has no such view. show and hide
    // switch it along with the panel, and focus navigation treats it as sitting above the
    // timeline.
    var topCloseButton: View? = root.findViewById(R.id.fork_exo_btn_close)
    private val controlsRow: ViewGroup = root.findViewById(R.id.fork_exo_controls_row)
    private val leftBar: View = root.findViewById(R.id.fork_exo_left)
    private val centerBar: View = root.findViewById(R.id.fork_exo_center)
    private val rightBar: View = root.findViewById(R.id.fork_exo_right)
    private val titleView: TextView = root.findViewById(R.id.fork_exo_title)
    private val clockView: TextView = root.findViewById(R.id.fork_exo_clock)
    private val infoValues: View = root.findViewById(R.id.fork_exo_info_values)
    private val resolutionView: TextView = root.findViewById(R.id.fork_exo_resolution)
    private val statView: TextView = root.findViewById(R.id.fork_exo_stat)
    private val speedInfoView: TextView = root.findViewById(R.id.fork_exo_speed_info)
    private val piecesContainer: LinearLayout = root.findViewById(R.id.fork_exo_pieces)
    // Bound to the main looper so that auto-hide and clock ticks run on the UI thread that owns
    // these views.
    private val handler = Handler(Looper.getMainLooper())

    // True while the user drags the timeline. update() then leaves the bar and time labels alone
    // so player polling does not overwrite the drag.
    private var userSeeking = false
    // Player position when the drag began; onSeekPreview receives the dragged position's offset
    // from it.
    private var seekStartMs = 0L
    private var clockRunnable: Runnable? = null
    // When non-null, update() shows this position instead of the player's current one.
    private var rewindPreviewMs: Long? = null

    private var boundPlayer: ExoPlayer? = null
    // While true, scheduleAutoHide does nothing, so a paused panel stays on screen.
    private var isPaused = false
    private var hideRunnable: Runnable? = null
    // The layout's own bottom padding. The effective value is what the insets listener actually
    // applies and is replaced with 6dp in wide landscape.
    private var basePanelPaddingBottom = 0
    private var effectivePanelPaddingBottom = 0
    // The casts assume the parents use margin layout params; otherwise construction throws
    // ClassCastException.
    private val controlsRowMarginParams: ViewGroup.MarginLayoutParams =
        controlsRow.layoutParams as ViewGroup.MarginLayoutParams
    private var baseControlsMarginTop = 0
    private var baseControlsMarginBottom = 0
    // The row holding both time labels, taken as timeNow's parent so its top margin can be tuned.
    private val timeRow: View = timeNow.parent as View
    private val timeRowMarginParams: ViewGroup.MarginLayoutParams =
        timeRow.layoutParams as ViewGroup.MarginLayoutParams
    private var baseTimeRowMarginTop = 0
    // Stored in sp so applyPanelSpacing can re-derive the size from the original on every
    // configuration change.
    private var baseTimeTextSp = 0f
    private var baseHeaderPaddingTop = 0
    // Defaults to play. The timeline is never stored, so restoreFocus returns to a button.
    private var lastFocusedControlId = R.id.fork_exo_btn_play
    private var torrentInfoActive = false

    // Starts true and is recomputed in init. adjustControlsLayout compares against it so views are
    // rebuilt only when the mode really flips.
    private var controlsCompact = true
    // These flags mirror what the host last set and are read by the group builders and visibility
    // helpers.
    private var hasPlaylist = false
    private var hasPlaylistButton = false
    private var hasPrevItem = false
    private var hasNextItem = false
    private var audioButtonEnabled = true
    private var subsButtonEnabled = true
    private var qualityButtonEnabled = true

    val isVisible: Boolean get() = panelRoot.visibility == View.VISIBLE

    init {
        basePanelPaddingBottom = panelRoot.paddingBottom
        effectivePanelPaddingBottom = basePanelPaddingBottom
        baseControlsMarginTop = controlsRowMarginParams.topMargin
        baseControlsMarginBottom = controlsRowMarginParams.bottomMargin
        baseTimeRowMarginTop = timeRowMarginParams.topMargin
        // Converts pixels back to sp. For example, 42px at a scaledDensity of 3 gives 14sp, and
        // wide landscape later sets 17sp.
        baseTimeTextSp = timeNow.textSize / timeNow.resources.displayMetrics.scaledDensity
        baseHeaderPaddingTop = header.paddingTop
        btnPrev.setOnClickListener { onPrev() }
        btnNext.setOnClickListener { onNext() }
        btnTstart.setOnClickListener { onSeekStart() }
        // The focus request is posted so it runs after the click and after any view changes
        // onRewind triggers, leaving focus on the button for repeated presses.
        btnRprev.setOnClickListener {
            onRewind(false)
            btnRprev.post { btnRprev.requestFocus() }
        }
        btnPlay.setOnClickListener { onPlayPause() }
        btnRnext.setOnClickListener {
            onRewind(true)
            btnRnext.post { btnRnext.requestFocus() }
        }
        btnTend.setOnClickListener { onSeekEnd() }
        btnAudio.setOnClickListener { onAudio() }
        btnSubs.setOnClickListener { onSubs() }
        btnQuality.setOnClickListener { onQuality() }
        // The buttons below open something over the panel, so the focused control is recorded
        // first for restoreFocus.
        btnVolume.setOnClickListener {
            rememberFocus()
            onVolume()
        }
        btnSettings.setOnClickListener {
            rememberFocus()
            onSettings()
        }
        btnPlaylist.setOnClickListener {
            rememberFocus()
            onPlaylist()
        }
        btnFullscreen.setOnClickListener {
            rememberFocus()
            onFullscreen()
        }
        timeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags count. The max check prevents division by zero. userSeeking is
                // set even when no player is bound.
                if (!fromUser || seekBar == null || seekBar.max <= 0) return
                userSeeking = true
                val player = boundPlayer ?: return
                val duration = player.duration
                if (duration == C.TIME_UNSET || duration <= 0) return
                // Maps progress onto the duration. For example, progress 250 of 1000 on a 120000
                // ms item gives 30000 ms; coerceIn keeps rounding inside the item.
                val positionMs = (progress.toLong() * duration / seekBar.max).coerceIn(0, duration)
                timeNow.text = formatMs(positionMs)
                // The second argument is relative to the drag start. Starting at 10000 ms and
                // dragging to 30000 ms reports +20000.
                onSeekPreview(positionMs, positionMs - seekStartMs)
            }

            // The panel must not auto-hide in the middle of a drag.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                userSeeking = true
                seekStartMs = boundPlayer?.currentPosition ?: 0L
                cancelAutoHide()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null && seekBar.max > 0) {
                    // Reports a fraction, not milliseconds; progress 250 of max 1000 sends 0.25.
                    onUserSeek(seekBar.progress.toFloat() / seekBar.max)
                }
                userSeeking = false
                onSeekPreviewEnd()
                // Restarts the hide timer, which scheduleAutoHide itself skips while paused.
                scheduleAutoHide()
            }
        })
        // Swaps in highlighted progress and thumb drawables while the timeline holds focus.
        timeline.setOnFocusChangeListener { _, hasFocus ->
            timeline.progressDrawable = timeline.context.getDrawable(
                if (hasFocus) R.drawable.fork_exo_timeline_progress_focus
                else R.drawable.fork_exo_timeline_progress
            )
            timeline.thumb = timeline.context.getDrawable(
                if (hasFocus) R.drawable.fork_exo_timeline_thumb_focus
                else R.drawable.fork_exo_timeline_thumb
            )
        }
        // D-pad left and right on the timeline become rewind steps through the host, and consuming
        // them stops the SeekBar's own key stepping. Only key-down events are handled; other
        // actions return false.
        timeline.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    onRewind(false)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    onRewind(true)
                    true
                }
                else -> false
            }
        }
        // applyPanelSpacing must run first because it sets effectivePanelPaddingBottom, which the
        // insets listener installed next reads.
        applyPanelSpacing()
        applyWindowInsets()
        // Shows the time immediately and schedules the 30-second refresh.
        startClock()
        updatePlaylistButtons()
        // Turns off click sounds for every view in the panel tree.
        disableSoundEffectsRecursive(panelRoot)

        controlsCompact = shouldUseCompactControls()
        applyControlsMode(controlsCompact)
        // A layout pass that changes the row's width re-checks the mode and whether the rewind
        // buttons fit; the passes that this check itself causes leave the width as it is.
        controlsRow.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) adjustControlsLayout()
        }
    }

    // Depth-first over the whole subtree, so nested bars and buttons are covered.
    private fun disableSoundEffectsRecursive(view: View) {
        view.isSoundEffectsEnabled = false
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                disableSoundEffectsRecursive(view.getChildAt(i))
            }
        }
    }

    // Null or whitespace becomes an empty title, and the header then shows only if there is info
    // to display.
    fun setTitle(title: String?) {
        titleView.text = title?.trim().orEmpty()
        updateHeaderVisibility()
    }

    // Stores the flags, updates prev/next state, then re-checks whether the rewind buttons still
    // fit in the row.
    fun setPlaylistNavigation(hasPlaylist: Boolean, hasPrev: Boolean, hasNext: Boolean) {
        this.hasPlaylist = hasPlaylist
        hasPrevItem = hasPrev
        hasNextItem = hasNext
        updatePlaylistButtons()
        adjustControlsLayout()
    }

    // The flag also decides whether the playlist button joins the right focus group.
    fun setPlaylistButtonVisible(visible: Boolean) {
        hasPlaylistButton = visible
        btnPlaylist.visibility = if (visible) View.VISIBLE else View.GONE
        adjustControlsLayout()
    }

    // The quality button stays hidden in compact mode even when qualityVisible is true.
    fun updateOptionalButtons(audioVisible: Boolean, subsVisible: Boolean, qualityVisible: Boolean) {
        audioButtonEnabled = audioVisible
        subsButtonEnabled = subsVisible
        qualityButtonEnabled = qualityVisible
        applyOptionalButtonVisibility()
    }

    // Pausing stops any pending hide. Resuming schedules one only if the panel is on screen.
    fun setPaused(paused: Boolean) {
        isPaused = paused
        if (paused) cancelAutoHide() else if (isVisible) scheduleAutoHide()
    }

    // Unlike update(), this accepts null; a null player counts as not paused. The timeline is left
    // for update() to fill.
    fun bindPlayer(player: ExoPlayer?) {
        boundPlayer = player
        updatePlayPauseIcon(player?.isPlaying == true)
        updateQuality(player)
        isPaused = player != null && !player.isPlaying
        updateResolution(player)
    }

    // A null player leaves the panel unchanged. Icon, quality and resolution refresh even during a
    // drag; the timeline and times do not.
    fun update(player: ExoPlayer?) {
        if (player == null) return
        updatePlayPauseIcon(player.isPlaying)
        updateQuality(player)
        isPaused = !player.isPlaying
        updateResolution(player)
        if (userSeeking) return
        val duration = player.duration
        val position = rewindPreviewMs ?: player.currentPosition
        if (duration != C.TIME_UNSET && duration > 0) {
            timeline.max = 1000
            // Progress is per mille. For example, 45000 ms of 180000 ms gives 250; the
            // multiplication is done in Long before converting to Int.
            timeline.progress = (position * 1000 / duration).toInt().coerceIn(0, 1000)
            timeNow.text = formatMs(position)
            timeEnd.text = formatMs(duration)
        } else {
            timeline.progress = 0
            timeNow.text = formatMs(position)
            // Unknown or non-positive duration, such as a live stream, keeps the bar at zero with
            // no end time.
            timeEnd.text = "--:--"
        }
    }

    fun updatePlayPauseIcon(playing: Boolean) {
        btnPlay.setImageResource(
            if (playing) R.drawable.ic_fork_exo_pause else R.drawable.ic_fork_exo_play
        )
    }

    fun updateQuality(player: ExoPlayer?) {
        btnQuality.text = ForkExoLabels.qualityFromPlayer(root.context, player)
    }

    // Turning monitoring off also removes the stats, speed text and cache dots.
    fun setTorrentMonitoring(active: Boolean) {
        torrentInfoActive = active
        if (!active) clearTorrentInfo()
        updateHeaderVisibility()
    }

    // Any incoming info marks monitoring active and makes the header's info block visible.
    fun updateTorrentInfo(info: ForkExoTorrentMonitor.Info) {
        torrentInfoActive = true
        statView.text = info.statText
        statView.visibility = View.VISIBLE
        speedInfoView.text = info.speedText
        speedInfoView.visibility = View.VISIBLE
        renderCacheDots(info.dotDrawables)
        piecesContainer.visibility = View.VISIBLE
        infoValues.visibility = View.VISIBLE
        updateHeaderVisibility()
    }

    private fun clearTorrentInfo() {
        statView.text = ""
        statView.visibility = View.GONE
        speedInfoView.text = ""
        speedInfoView.visibility = View.GONE
        piecesContainer.removeAllViews()
        piecesContainer.visibility = View.GONE
    }

    // Shows WxH of the selected video track. Without one, or with unknown dimensions, the label is
    // cleared and hidden, and updateHeaderVisibility decides whether infoValues stays visible.
    private fun updateResolution(player: ExoPlayer?) {
        val format = selectedVideoFormat(player)
        val width = format?.width ?: 0
        val height = format?.height ?: 0
        if (width > 0 && height > 0) {
            resolutionView.text = "${width}x${height}"
            resolutionView.visibility = View.VISIBLE
            infoValues.visibility = View.VISIBLE
        } else {
            resolutionView.text = ""
            resolutionView.visibility = View.GONE
        }
        updateHeaderVisibility()
    }

    // Rebuilds the dot row from scratch, one 8dp square per drawable id with 4dp gaps between
    // them. At density 2 that is 16px dots with 8px gaps.
    private fun renderCacheDots(drawables: IntArray) {
        piecesContainer.removeAllViews()
        val margin = (piecesContainer.resources.displayMetrics.density * 4).toInt()
        drawables.forEachIndexed { index, drawable ->
            val view = View(piecesContainer.context)
            view.setBackgroundResource(drawable)
            val size = (8 * view.resources.displayMetrics.density).toInt()
            val params = LinearLayout.LayoutParams(size, size)
            if (index > 0) params.marginStart = margin
            view.layoutParams = params
            piecesContainer.addView(view)
        }
    }

    // Refreshes at once. Passing null returns the display to the player's real position. A drag
    // still takes priority, because update() skips the timeline while userSeeking.
    fun setRewindPreview(positionMs: Long?) {
        rewindPreviewMs = positionMs
        update(boundPlayer)
    }

    // Only focused views with an id are recorded, and the timeline is excluded.
    fun rememberFocus() {
        val focused = panelRoot.findFocus() ?: return
        if (focused.id != View.NO_ID && focused.id != R.id.fork_exo_timeline) {
            lastFocusedControlId = focused.id
        }
    }

    // Falls back to play if the remembered view is gone, hidden or not focusable. The request is
    // posted so it runs after the current layout changes.
    fun restoreFocus() {
        if (!isVisible) return
        val target = panelRoot.findViewById<View>(lastFocusedControlId)
        val requestTarget = when {
            target != null && target.visibility == View.VISIBLE && target.isFocusable -> target
            else -> btnPlay
        }
        requestTarget.post { requestTarget.requestFocus() }
    }

    // toggle() passes false so that a panel opened by the user starts on the timeline. Controls
    // are re-fitted on every show because bar contents may have changed while hidden.
    fun show(focusPlay: Boolean = true) {
        panelRoot.visibility = View.VISIBLE
        topCloseButton?.visibility = View.VISIBLE
        updateHeaderVisibility()
        onPanelVisibilityChanged(true)
        if (!isPaused) scheduleAutoHide()
        adjustControlsLayout()
        val target = if (focusPlay) btnPlay else timeline
        target.post { target.requestFocus() }
    }

    fun hide() {
        panelRoot.visibility = View.GONE
        // The header is hidden explicitly because updateHeaderVisibility is not called on the hide
        // path.
        header.visibility = View.GONE
        topCloseButton?.visibility = View.GONE
        onPanelVisibilityChanged(false)
        cancelAutoHide()
    }

    fun toggle() {
        if (isVisible) hide() else show(focusPlay = false)
    }

    // Replaces any pending hide, so each call restarts the full PANEL_HIDE_MS delay.
    fun scheduleAutoHide() {
        if (isPaused) return
        cancelAutoHide()
        hideRunnable = Runnable { hide() }
        handler.postDelayed(hideRunnable!!, PANEL_HIDE_MS)
    }

    fun cancelAutoHide() {
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
    }

    fun focusHorizontal(delta: Int) {
        // This moves through the left, center and right groups in order. An empty group (the left
        // one without a playlist, the center one in compact mode) is skipped, and nothing happens
        // while the timeline has focus.
        if (!isVisible || timeline.isFocused) return
        val groups = mutableListOf<List<View>>()
        leftGroup().takeIf { it.isNotEmpty() }?.let { groups.add(it) }
        centerGroup().takeIf { it.isNotEmpty() }?.let { groups.add(it) }
        groups.add(rightGroup())
        // No group holds focus, for example when the close button or nothing is focused, so focus
        // lands on play.
        var groupIndex = groups.indexOfFirst { group -> group.any { it.isFocused } }
        if (groupIndex < 0) {
            btnPlay.requestFocus()
            return
        }
        val group = groups[groupIndex]
        var index = group.indexOfFirst { it.isFocused }.coerceAtLeast(0)
        when {
            delta < 0 -> {
                if (index > 0) {
                    index--
                    group[index].requestFocus()
                } else if (groupIndex > 0) {
                    groupIndex--
                    groups[groupIndex].last().requestFocus()
                } else {
                    group.first().requestFocus()
                }
            }
            else -> {
                if (index < group.lastIndex) {
                    index++
                    group[index].requestFocus()
                } else if (groupIndex < groups.lastIndex) {
                    groupIndex++
                    groups[groupIndex].first().requestFocus()
                } else {
                    // Moving right past the last control goes up to the close button when it is
                    // shown; otherwise focus stays on the last control.
                    val close = topCloseButton
                    if (close != null && close.visibility == View.VISIBLE) {
                        close.requestFocus()
                    } else {
                        group.last().requestFocus()
                    }
                }
            }
        }
    }

    // The close bar's downward neighbour is the timeline.
    fun focusFromCloseBar() {
        if (!isVisible) return
        timeline.requestFocus()
    }

    fun isCloseButtonFocused(): Boolean = topCloseButton?.isFocused == true

    // Returns false for the timeline and when nothing is focused, so the host can handle the
    // confirm key itself.
    fun activateFocused(): Boolean {
        val focused = panelRoot.findFocus() ?: return false
        if (focused.id == R.id.fork_exo_timeline) return false
        focused.performClick()
        return true
    }

    // The vertical order is close button, then timeline, then the control row. From the control
    // row, down does nothing.
    fun moveFocusVertical(down: Boolean) {
        if (!isVisible) return
        val close = topCloseButton
        if (close?.isFocused == true) {
            if (down) timeline.requestFocus()
            return
        }
        if (timeline.isFocused) {
            if (down) btnPlay.requestFocus() else topCloseButton?.requestFocus()
            return
        }
        val inControls = leftGroup().any { it.isFocused } ||
            centerGroup().any { it.isFocused } ||
            rightGroup().any { it.isFocused }
        if (inControls) {
            if (!down) {
                if (close != null && close.visibility == View.VISIBLE) {
                    close.requestFocus()
                } else {
                    timeline.requestFocus()
                }
            }
            return
        }
        // Focus is somewhere outside the known views, so down goes to play and up goes to the
        // close button.
        if (down) {
            btnPlay.requestFocus()
        } else {
            topCloseButton?.requestFocus()
        }
    }

    // Removes the clock tick and any pending hide. Nothing restarts the clock afterwards.
    fun release() {
        clockRunnable?.let { handler.removeCallbacks(it) }
        cancelAutoHide()
    }

    private fun updatePlaylistButtons() {
        btnPrev.visibility = if (hasPlaylist) View.VISIBLE else View.GONE
        btnNext.visibility = if (hasPlaylist) View.VISIBLE else View.GONE
        // In compact mode the left bar holds play, so it stays visible even without a playlist.
        leftBar.visibility = if (controlsCompact || hasPlaylist) View.VISIBLE else View.GONE
        btnPrev.isEnabled = hasPrevItem
        btnNext.isEnabled = hasNextItem
        // Disabled prev and next buttons stay in place but are dimmed to 35% opacity.
        btnPrev.alpha = if (hasPrevItem) 1f else 0.35f
        btnNext.alpha = if (hasNextItem) 1f else 0.35f
    }

    // Devices with a smallest width of 600dp or more are never compact. Others are compact below
    // 480dp of current width: a 360dp-wide phone in portrait is compact, while the same phone at
    // 780dp in landscape is not.
    private fun shouldUseCompactControls(): Boolean {
        val config = panelRoot.resources.configuration
        if (config.smallestScreenWidthDp >= 600) return false
        return config.screenWidthDp < 480
    }

    // True for a phone-class device whose current width is at least 480dp.
    private fun isWidePhoneLandscape(): Boolean {
        val config = panelRoot.resources.configuration
        return config.smallestScreenWidthDp < 600 && !shouldUseCompactControls()
    }

    // Applies the wide-landscape spacing or restores the layout's own values, then asks for insets
    // again so the new effective bottom padding is applied.
    private fun applyPanelSpacing() {
        val wideLandscape = isWidePhoneLandscape()
        val density = panelRoot.resources.displayMetrics.density
        effectivePanelPaddingBottom = if (wideLandscape) (6 * density).toInt() else basePanelPaddingBottom
        controlsRowMarginParams.topMargin =
            if (wideLandscape) (4 * density).toInt() else baseControlsMarginTop
        controlsRowMarginParams.bottomMargin =
            if (wideLandscape) (2 * density).toInt() else baseControlsMarginBottom
        controlsRow.layoutParams = controlsRowMarginParams
        timeRowMarginParams.topMargin =
            if (wideLandscape) (2 * density).toInt() else baseTimeRowMarginTop
        timeRow.layoutParams = timeRowMarginParams
        val timeSp = baseTimeTextSp + if (wideLandscape) 3f else 0f
        timeNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeSp)
        timeEnd.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeSp)
        // Lifts the control row by 12dp in wide landscape and by 6dp otherwise.
        controlsRow.translationY = if (wideLandscape) density * -12f else density * -6f
        applyPlayButtonSize()
        ViewCompat.requestApplyInsets(panelRoot)
    }

    // Re-parents buttons between bars. Compact puts play first in the left bar followed by prev
    // and next; the full layout puts prev and next in the left bar and play in the center right
    // after the back-rewind button.
    private fun applyControlsMode(compact: Boolean) {
        val left = leftBar as ViewGroup
        val center = centerBar as ViewGroup
        if (compact) {
            center.visibility = View.GONE
            btnRprev.visibility = View.GONE
            btnRnext.visibility = View.GONE
            moveToBar(left, btnPlay, index = 0, startMarginDp = 0f, endMarginDp = 0f, clearStartMargin = true)
            moveToBar(left, btnPrev, index = left.indexOfChild(btnPlay) + 1, startMarginDp = 8f, endMarginDp = 0f)
            moveToBar(left, btnNext, index = left.indexOfChild(btnPrev) + 1, startMarginDp = 8f, endMarginDp = 0f)
            applyPlayButtonSize()
            return
        }
        center.visibility = View.VISIBLE
        btnRprev.visibility = View.VISIBLE
        btnRnext.visibility = View.VISIBLE
        moveToBar(left, btnPrev, index = 0, startMarginDp = 0f, endMarginDp = 0f, clearStartMargin = true)
        moveToBar(left, btnNext, index = left.indexOfChild(btnPrev) + 1, startMarginDp = 8f, endMarginDp = 0f)
        val spacing = if (isWidePhoneLandscape()) 14f else 8f
        // Inserts after btnRprev. If btnRprev is not in the center bar, indexOfChild gives -1,
        // which becomes position 1, clamped to the child count.
        val centerInsertIndex = center.indexOfChild(btnRprev).coerceAtLeast(0) + 1
        moveToBar(center, btnPlay, index = centerInsertIndex.coerceAtMost(center.childCount), startMarginDp = spacing, endMarginDp = spacing)
        applyPlayButtonSize()
    }

    // Wide landscape in full mode uses 65dp with 14.3dp padding, otherwise 50dp with 11dp. At
    // density 3 that is 195px with 42px padding.
    private fun applyPlayButtonSize() {
        val wide = isWidePhoneLandscape() && !controlsCompact
        val density = panelRoot.resources.displayMetrics.density
        val sizePx = ((if (wide) 65f else 50f) * density).toInt()
        val paddingPx = ((if (wide) 14.3f else 11f) * density).toInt()
        val params = btnPlay.layoutParams
        params.width = sizePx
        params.height = sizePx
        btnPlay.layoutParams = params
        btnPlay.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
    }

    // Detaches the view from whatever bar holds it and adds it with fresh wrap-content
    // LinearLayout params. clearStartMargin takes precedence over startMarginDp, and the index is
    // clamped to the bar's child count.
    private fun moveToBar(
        bar: ViewGroup,
        view: View,
        index: Int,
        startMarginDp: Float,
        endMarginDp: Float,
        clearStartMargin: Boolean = false
    ) {
        (view.parent as? ViewGroup)?.removeView(view)
        val density = bar.resources.displayMetrics.density
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        when {
            clearStartMargin -> lp.marginStart = 0
            startMarginDp > 0f -> lp.marginStart = (startMarginDp * density).toInt()
        }
        if (endMarginDp > 0f) lp.marginEnd = (endMarginDp * density).toInt()
        bar.addView(view, index.coerceIn(0, bar.childCount), lp)
    }

    // Rebuilds the bars only when the compact mode changed. In full mode it first shows the rewind
    // buttons, then checks for overlap on a posted pass after layout. Before the row has a width
    // the whole check is retried on a later pass.
    private fun adjustControlsLayout() {
        val compact = shouldUseCompactControls()
        if (compact != controlsCompact) {
            controlsCompact = compact
            applyControlsMode(compact)
            updatePlaylistButtons()
            applyOptionalButtonVisibility()
        }
        if (controlsCompact) return
        if (controlsRow.width <= 0) {
            controlsRow.post { adjustControlsLayout() }
            return
        }
        centerBar.visibility = View.VISIBLE
        btnRprev.visibility = View.VISIBLE
        btnRnext.visibility = View.VISIBLE
        controlsRow.requestLayout()
        controlsRow.post {
            if (controlsOverlap()) {
                btnRprev.visibility = View.GONE
                btnRnext.visibility = View.GONE
            }
        }
    }

    // Requires at least a 4dp gap between the center bar and each side bar. At density 2 the gap
    // is 8px, so leftBar.right 300 with centerBar.left 305 counts as overlap.
    private fun controlsOverlap(): Boolean {
        if (controlsCompact) return false
        val gap = (controlsRow.resources.displayMetrics.density * 4).toInt()
        if (leftBar.visibility == View.VISIBLE && leftBar.width > 0 &&
            centerBar.left < leftBar.right + gap
        ) {
            return true
        }
        if (rightBar.visibility == View.VISIBLE && rightBar.width > 0 &&
            centerBar.right + gap > rightBar.left
        ) {
            return true
        }
        return false
    }

    // Mirrors where applyControlsMode placed the buttons, in the same left-to-right order.
    private fun leftGroup(): List<View> {
        val list = mutableListOf<View>()
        if (controlsCompact) {
            list.add(btnPlay)
            if (hasPlaylist) {
                list.add(btnPrev)
                list.add(btnNext)
            }
            return list
        }
        if (hasPlaylist) {
            list.add(btnPrev)
            list.add(btnNext)
        }
        return list
    }

    // Empty in compact mode, which makes focusHorizontal skip it. Only visible jump and rewind
    // buttons are included.
    private fun centerGroup(): List<View> {
        if (controlsCompact) return emptyList()
        val list = mutableListOf<View>()
        if (btnTstart.visibility == View.VISIBLE) list.add(btnTstart)
        if (btnRprev.visibility == View.VISIBLE) list.add(btnRprev)
        list.add(btnPlay)
        if (btnRnext.visibility == View.VISIBLE) list.add(btnRnext)
        if (btnTend.visibility == View.VISIBLE) list.add(btnTend)
        return list
    }

    // Never empty, because volume, settings and fullscreen are always present; focusHorizontal
    // relies on that for its last group.
    private fun rightGroup(): List<View> {
        val list = mutableListOf<View>()
        if (hasPlaylistButton) list.add(btnPlaylist)
        if (audioButtonEnabled) list.add(btnAudio)
        if (subsButtonEnabled) list.add(btnSubs)
        if (qualityButtonEnabled && !controlsCompact) list.add(btnQuality)
        list.add(btnVolume)
        list.add(btnSettings)
        list.add(btnFullscreen)
        return list
    }

    private fun visibleControlButtons(): List<View> {
        val list = mutableListOf<View>()
        list.add(timeline)
        if (controlsCompact) {
            list.add(btnPlay)
            if (hasPlaylist) {
                list.add(btnPrev)
                list.add(btnNext)
            }
        } else {
            if (hasPlaylist) {
                list.add(btnPrev)
                list.add(btnNext)
            }
            if (btnTstart.visibility == View.VISIBLE) list.add(btnTstart)
            if (btnRprev.visibility == View.VISIBLE) list.add(btnRprev)
            list.add(btnPlay)
            if (btnRnext.visibility == View.VISIBLE) list.add(btnRnext)
            if (btnTend.visibility == View.VISIBLE) list.add(btnTend)
        }
        if (hasPlaylistButton) list.add(btnPlaylist)
        if (audioButtonEnabled) list.add(btnAudio)
        if (subsButtonEnabled) list.add(btnSubs)
        if (qualityButtonEnabled && !controlsCompact) list.add(btnQuality)
        list.add(btnVolume)
        list.add(btnSettings)
        list.add(btnFullscreen)
        return list
    }

    // Ends with a layout re-check because the right bar's width may have changed.
    private fun applyOptionalButtonVisibility() {
        btnAudio.visibility = if (audioButtonEnabled) View.VISIBLE else View.GONE
        btnSubs.visibility = if (subsButtonEnabled) View.VISIBLE else View.GONE
        btnQuality.visibility = if (qualityButtonEnabled && !controlsCompact) {
            View.VISIBLE
        } else {
            View.GONE
        }
        adjustControlsLayout()
    }

    // The header shows only while the panel is visible and there is a title or at least one info
    // item. infoValues is recomputed from its children here.
    private fun updateHeaderVisibility() {
        val hasTitle = !titleView.text.isNullOrBlank()
        val hasInfo = resolutionView.visibility == View.VISIBLE ||
            statView.visibility == View.VISIBLE ||
            speedInfoView.visibility == View.VISIBLE ||
            piecesContainer.visibility == View.VISIBLE
        infoValues.visibility = if (hasInfo) View.VISIBLE else View.GONE
        header.visibility = if (!isVisible || (!hasTitle && !hasInfo)) View.GONE else View.VISIBLE
    }

    // Bottom padding grows by the system-bar inset: the full inset in wide landscape, otherwise
    // half of it capped at 24px (48px becomes 24, 30px becomes 15). The header's top padding adds
    // the top inset to its original value. The insets are returned unconsumed.
    private fun applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(panelRoot) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val extra = if (isWidePhoneLandscape()) {
                bars.bottom
            } else {
                (bars.bottom * 0.5f).toInt().coerceAtMost(24)
            }
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                effectivePanelPaddingBottom + extra
            )
            header.setPadding(
                header.paddingLeft,
                baseHeaderPaddingTop + bars.top,
                header.paddingRight,
                header.paddingBottom
            )
            insets
        }
        ViewCompat.requestApplyInsets(panelRoot)
    }

    // Runs once right away, then reposts itself every 30 seconds on the main handler until release
    // removes it.
    private fun startClock() {
        clockRunnable = object : Runnable {
            override fun run() {
                clockView.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                handler.postDelayed(this, 30_000)
            }
        }.also { it.run() }
    }

    // Returns the first selected track found across the video track groups, or null if there is no
    // player or no selected video track.
    private fun selectedVideoFormat(player: ExoPlayer?): Format? {
        player ?: return null
        for (group in player.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until group.length) {
                if (group.isTrackSelected(i)) return group.getTrackFormat(i)
            }
        }
        return null
    }

    private fun formatMs(ms: Long): String {
        return ForkExoTimeFormat.formatPosition(ms)
    }

    // Spacing must be updated before the layout check, because the controls mode and the
    // play-button size both depend on the new configuration.
    fun onHostConfigurationChanged() {
        applyPanelSpacing()
        adjustControlsLayout()
    }

    // Rotates the fullscreen icon a quarter turn while landscape fullscreen is active.
    fun setFullscreenLandscape(active: Boolean) {
        btnFullscreen.rotation = if (active) 90f else 0f
    }

    companion object {
        /**
         * Delay before an unpaused panel hides itself.
         */
        private const val PANEL_HIDE_MS = 6000L
    }
}
