/*
 * Plays one URL, or an entry of a JSON playlist, in a full-screen Media3 ExoPlayer and returns the
 * final position, the duration and an ended flag to the caller as an activity result.
 * readPlaybackFromIntent parses the launch extras and sets the headers that buildDataSourceFactory
 * turns into an HTTP factory. initPlayer builds a fresh player from that factory, and every later
 * rebuild goes back through it: error fallbacks, decoder changes and playlist jumps. Touch
 * gestures on phones and key events on TV boxes lead to the same panel callbacks, seek accumulator
 * and dialogs. Codec errors walk a ladder of decoder and audio fallbacks before the activity gives
 * up.
 */
package top.minelix.lampa

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.lang.ref.WeakReference
import org.json.JSONArray
import top.minelix.lampa.helpers.Prefs
import top.minelix.lampa.helpers.hideSystemUI
import top.minelix.lampa.helpers.isTvBox

/**
 * The activity keeps one ExoPlayer at a time in player. initPlayer always releases the previous
 * one before building the next, and releasePlayer and onDestroy free it.
 */
@UnstableApi
class ForkNativePlayerActivity : BaseActivity() {

    companion object {
        /**
         * Launch extras. EXTRA_HEADERS is a string array of alternating name and value.
         * EXTRA_POSITION_MS is a start offset in milliseconds. EXTRA_PLAYLIST_JSON is an array of
         * objects with url, title and an optional timeline.
         */
        const val EXTRA_URL = "fork_player_url"
        const val EXTRA_HEADERS = "fork_player_headers"
        const val EXTRA_TITLE = "fork_player_title"
        const val EXTRA_POSITION_MS = "fork_player_position_ms"
        const val EXTRA_PLAYLIST_JSON = "fork_player_playlist_json"
        const val EXTRA_PLAYLIST_INDEX = "fork_player_playlist_index"
        const val EXTRA_LAUNCH_LANDSCAPE = "fork_player_launch_landscape"
        /**
         * Result extras written by finishWithResult. Position and duration are Ints in
         * milliseconds, and the duration is 0 when the player reports it as unknown.
         */
        const val RESULT_URL = "fork_result_url"
        const val RESULT_POSITION = "fork_result_position"
        const val RESULT_DURATION = "fork_result_duration"
        const val RESULT_ENDED = "fork_result_ended"

        private const val TAG = "ForkNativePlayer"
        /**
         * Highest videoFallbackLevel that handlePlaybackError steps to. After that it switches the
         * saved decoder to software.
         */
        private const val VIDEO_FALLBACK_MAX = 3

        /**
         * Weak reference to the most recently created instance, so a finished activity is not kept
         * alive. It is Volatile so a write is seen by callers of stopOtherPlayerInstances on other
         * threads.
         */
        @Volatile
        private var activeInstance: WeakReference<ForkNativePlayerActivity>? = null

        /**
         * Stops and finishes the registered instance unless it is except. The teardown goes
         * through runOnUiThread, which runs at once on the main thread and is queued from any
         * other thread. The static reference is cleared without waiting for that.
         */
        @JvmStatic
        fun stopOtherPlayerInstances(except: ForkNativePlayerActivity?) {
            val active = activeInstance?.get() ?: return
            if (active === except) return
            active.runOnUiThread {
                // An instance that is already finishing is left to its own onDestroy.
                if (active.isFinishing) return@runOnUiThread
                // Setting finished first turns any later finishWithResult into a no-op, so the
                // stopped instance sets no result.
                active.finished = true
                active.releasePlayer()
                active.stopTorrentMonitor()
                active.finish()
            }
            // The check before clearing keeps a newer instance that registered in the meantime
            // from being dropped.
            if (activeInstance?.get() === active) {
                activeInstance = null
            }
        }
    }

    /**
     * True when isTvBox says no. This enables touch gestures, portrait playback and the rotation
     * that goes with cinema mode.
     */
    private var phonePlayer = false

    /**
     * Orientation the phone player uses outside cinema mode. applyLaunchOrientationFromIntent sets
     * it from the launch extra or from the current configuration.
     */
    private var phonePortraitPreferred = true

    /**
     * Cinema mode hides the panel. On phones it also forces landscape, and key presses or back
     * leave it through exitCinemaMode.
     */
    private var cinemaMode = false

    /** HTTP request headers as a flat key/value array. **/
    private var headers: Array<String>? = null

    /**
     * Fallback flags that the next initPlayer passes to ForkExoPlayerFactory.buildPlayer.
     * handlePlaybackError sets each one at most once per stream, and resetPlaybackFallbacks clears
     * them when the stream or the decoder changes.
     */
    private var alternateAudioDecoderRetryAttempted = false

    private var ffmpegDecoderRetryAttempted = false

    /**
     * Once true, the next player is built with audio disabled. This is the last audio fallback
     * before giving up.
     */
    private var playbackAudioDisabled = false

    /**
     * Ranges from 0 to VIDEO_FALLBACK_MAX. Each video codec error past the ffmpeg retry raises it
     * by one and rebuilds the player.
     */
    private var videoFallbackLevel = 0
    private var currentUrl = ""
    /**
     * Start position that initPlayer seeks to when it is positive. rebuildPlayer refreshes it from
     * the live player, so a rebuild resumes where the failing player stopped.
     */
    private var pendingPositionMs = 0L

    /**
     * Seek accumulator. rewindBaseMs is the position when a run of steps began, and rewindDeltaMs
     * is the signed sum of the steps, with 0 meaning no run is active. wasPlayingBeforeRewind says
     * whether to resume after the seek is applied.
     */
    private var rewindBaseMs = 0L
    private var rewindDeltaMs = 0L
    private var wasPlayingBeforeRewind = false

    /**
     * Copied into each new player by initPlayer. rebuildPlayer saves the old player's value here,
     * so a paused stream stays paused across a rebuild.
     */
    private var playWhenReady = true
    /**
     * Makes finishWithResult take effect once. onNewIntent clears it for the next stream.
     */
    private var finished = false

    /**
     * Set only by explicit pause actions. updatePausedOverlay requires it, so pauses from onPause
     * or from buffering do not show the paused overlay.
     */
    private var userPaused = false

    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null

    /**
     * Built from headers and reused by every initPlayer until the next intent replaces it.
     */
    private var dataSourceFactory: DataSource.Factory? = null
    /**
     * Main-looper handler, because every runnable posted here touches views or the player.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private var panel: ForkExoPlayerPanel? = null
    private var torrentMonitor: ForkExoTorrentMonitor? = null
    private var playlist = emptyList<PlaylistEntry>()
    private var playlistIndex = 0
    private var videoGestures: ForkExoVideoGestures? = null

    private var volumeDialog: AlertDialog? = null
    private var volumeSeekBar: SeekBar? = null
    private var volumeValueView: TextView? = null
    private var seekHint: View? = null
    private var seekHintTime: TextView? = null
    private var seekHintDelta: TextView? = null

    private var playerOverlayDialog: AlertDialog? = null
    private var pauseOverlay: View? = null

    /**
     * Refreshes the panel from the player every 500 ms. onStart starts the loop and onStop removes
     * it, so it runs only while the activity is visible.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            panel?.update(player)
            uiHandler.postDelayed(this, 500L)
        }
    }

    private val hideSeekRunnable = Runnable { hideSeekHint() }

    /**
     * Fires 1 s after the last seek step. accumulateRewind reposts it on every press.
     */
    private val rewindApplyRunnable = Runnable { applyAccumulatedRewind() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before this instance registers itself, so passing null cannot stop this activity.
        stopOtherPlayerInstances(except = null)
        super.onCreate(savedInstanceState)
        activeInstance = WeakReference(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Decides the input model: gestures for phones, key and click handling for TV boxes.
        phonePlayer = !isTvBox(this)
        // Must follow the phonePlayer assignment because it branches on it. The panel is still
        // null here, so the panel call inside it is skipped.
        applyLaunchOrientationFromIntent()
        setContentView(R.layout.activity_fork_native_player)
        applyImmersiveMode()

        // Without a usable URL the activity finishes without setting any result.
        if (!readPlaybackFromIntent()) {
            finish()
            return
        }
        ForkExoPlayerPrefs.ensureDefaultDecoder(this)
        playerView = findViewById(R.id.fork_player_view)
        seekHint = findViewById(R.id.fork_exo_seek_hint)
        seekHintTime = findViewById(R.id.fork_exo_seek_hint_time)
        seekHintDelta = findViewById(R.id.fork_exo_seek_hint_delta)
        pauseOverlay = findViewById(R.id.fork_exo_paused_overlay)
        // Applies the saved resize mode before a player is attached to the view.
        applyResizeMode()
        // Each panel control maps to an activity method. At the ends of the playlist, prev and
        // next pass an index out of range, which playPlaylistItem ignores.
        panel = ForkExoPlayerPanel(
            root = window.decorView,
            onUserSeek = { fraction -> seekToFraction(fraction) },
            onPlayPause = { togglePlayPause() },
            onRewind = { forward -> accumulateRewind(forward) },
            onSeekStart = { seekTo(0L) },
            onSeekEnd = { seekToEnd() },
            onPrev = { playPlaylistItem(playlistIndex - 1) },
            onNext = { playPlaylistItem(playlistIndex + 1) },
            onAudio = { showTrackDialog(C.TRACK_TYPE_AUDIO, R.string.fork_exo_audio) },
            onSubs = { showTrackDialog(C.TRACK_TYPE_TEXT, R.string.fork_exo_subs) },
            onQuality = { showTrackDialog(C.TRACK_TYPE_VIDEO, R.string.fork_exo_video) },
            onVolume = { showVolumeDialog() },
            onSettings = { showSettingsMenu() },
            onFullscreen = { toggleCinemaMode() },
            onPlaylist = { showPlaylistDialog() },
            onPanelVisibilityChanged = { updatePausedOverlay() },
            onSeekPreview = { position, delta -> showSeekHint(position, delta, autoHide = false) },
            onSeekPreviewEnd = { scheduleHideSeekHint() },
        ).also { p ->
            p.setTitle(intent.getStringExtra(EXTRA_TITLE))
            // The close button reports the current position with ended set to false, the same as a
            // plain back press.
            findViewById<ImageButton>(R.id.fork_exo_btn_close)?.setOnClickListener {
                finishWithResult(ended = false)
            }
        }
        updatePlaylistControls()
        // Torrent URLs get a live stats monitor, and other URLs switch monitoring off in the
        // panel.
        startTorrentMonitor(currentUrl)
        // Must follow readPlaybackFromIntent, which sets headers. The factory is built here and
        // for each new intent, and reused by every initPlayer call in between.
        dataSourceFactory = buildDataSourceFactory()
        // Needs dataSourceFactory, currentUrl and pendingPositionMs, all of which are set above.
        initPlayer()
        // Shared by the phone single tap and the TV click on the video. It toggles the panel and
        // then recomputes the paused overlay.
        val showControls: () -> Unit = {
            panel?.toggle()
            updatePausedOverlay()
        }
        if (phonePlayer) {
            // Gestures are ignored while the volume dialog or an overlay dialog is showing. A
            // pinch steps the resize mode, and the returned label goes to the gesture helper.
            videoGestures = ForkExoVideoGestures(
                activity = this,
                targetView = playerView!!,
                hintPanel = findViewById(R.id.fork_exo_gesture_hint),
                hintIcon = findViewById(R.id.fork_exo_gesture_icon),
                hintValue = findViewById(R.id.fork_exo_gesture_value),
                onSingleTap = showControls,
                onDoubleTap = {
                    togglePlayPause()
                    updatePausedOverlay()
                },
                onPinchResize = { delta -> stepResizeMode(delta) },
                isBlocked = { (volumeDialog?.isShowing == true) || playerOverlayDialog?.isShowing == true },
            ).also { it.attach() }
        } else {
            // On TV boxes a click on the video toggles the panel, and dispatchKeyEvent handles
            // everything else.
            playerView?.isClickable = true
            playerView?.setOnClickListener { showControls() }
        }
        // A tap on the paused overlay resumes only a user pause. Any other stopped state is left
        // as it is.
        pauseOverlay?.setOnClickListener {
            val p = player ?: return@setOnClickListener
            if (userPaused && !p.isPlaying) {
                p.play()
                userPaused = false
                panel?.updatePlayPauseIcon(true)
                panel?.setPaused(false)
                updatePausedOverlay()
            }
        }
        // Back closes one layer per press, in this order: volume dialog, overlay dialog, cinema
        // mode, visible panel, and only then the activity itself.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when {
                        volumeDialog?.isShowing == true -> dismissVolumeDialog()
                        // dismissPlayerOverlay closes the dialog as a side effect, and returning
                        // true stops the chain here.
                        dismissPlayerOverlay() -> Unit
                        cinemaMode -> exitCinemaMode()
                        panel?.isVisible == true -> panel?.hide()
                        else -> finishWithResult(ended = false)
                    }
                }
            },
        )
    }

    /**
     * Reuses this activity for a new stream. The old player and monitor are torn down and
     * everything is rebuilt for the new extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        applyLaunchOrientationFromIntent()
        // If the new intent has no URL, the current playback is left untouched.
        if (!readPlaybackFromIntent()) return
        releasePlayer()
        stopTorrentMonitor()
        // Clearing finished lets the new stream report its own result, and playback always starts
        // playing.
        finished = false
        playWhenReady = true
        resetPlaybackFallbacks()
        // The factory is rebuilt because the new intent may carry different headers.
        dataSourceFactory = buildDataSourceFactory()
        panel?.setTitle(intent.getStringExtra(EXTRA_TITLE))
        updatePlaylistControls()
        startTorrentMonitor(currentUrl)
        initPlayer()
    }

    /**
     * Picks the orientation at launch. An explicit EXTRA_LAUNCH_LANDSCAPE wins, then the current
     * configuration, and an undefined orientation means landscape. For example, a phone held in
     * portrait with no extra gets portrait.
     */
    private fun applyLaunchOrientationFromIntent() {
        if (!phonePlayer) {
            // TV boxes always play in landscape
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            return
        }
        val wantLandscape = when {
            intent.hasExtra(EXTRA_LAUNCH_LANDSCAPE) ->
                intent.getBooleanExtra(EXTRA_LAUNCH_LANDSCAPE, true)
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ->
                true
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT ->
                false
            else -> true
        }
        phonePortraitPreferred = !wantLandscape
        // A new launch always starts outside cinema mode.
        cinemaMode = false
        applyPlayerOrientation()
        panel?.setFullscreenLandscape(false)
    }

    /**
     * Returns false for a missing or blank URL and then changes nothing. Otherwise it sets the
     * URL, the headers and a start position clamped to at least 0, and reloads the playlist.
     */
    private fun readPlaybackFromIntent(): Boolean {
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        if (url.isBlank()) return false
        currentUrl = url
        headers = intent.getStringArrayExtra(EXTRA_HEADERS)
        pendingPositionMs = intent.getLongExtra(EXTRA_POSITION_MS, 0L).coerceAtLeast(0L)
        // The activity title changes only when the extra is present, so a missing title keeps the
        // previous one.
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }
        loadPlaylist(intent)
        return true
    }

    /**
     * isNarrowScreen reads the new width, so the visibility of the quality button is recomputed
     * after a rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyImmersiveMode()
        panel?.onHostConfigurationChanged()
        updatePanelTrackButtons()
    }

    /**
     * Hides the system bars again whenever the window regains focus, for example after a dialog
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyImmersiveMode()
    }

    override fun onStart() {
        super.onStart()
        uiHandler.post(progressRunnable)
    }

    override fun onStop() {
        // A pending accumulated seek is not applied while the activity is stopped.
        uiHandler.removeCallbacks(progressRunnable)
        uiHandler.removeCallbacks(rewindApplyRunnable)
        super.onStop()
    }

    /**
     * Handles only ACTION_DOWN. Precedence runs as follows: back-like keys close dialogs, an open
     * volume dialog takes all keys, a visible panel drives focus navigation, and a hidden panel
     * maps keys to playback and then shows the panel.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        if (event.isBackLikeKey()) {
            if (volumeDialog?.isShowing == true) {
                dismissVolumeDialog()
                return true
            }
            if (dismissPlayerOverlay()) {
                return true
            }
        }

        // Volume steps are 5 percent. For example, progress 97 plus 5 is clamped to 100 by
        // applyVolumeProgress.
        if (volumeDialog?.isShowing == true) {
            val progress = volumeSeekBar?.progress ?: 0
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_MEDIA_REWIND,
                -> {
                    applyVolumeProgress(progress - 5)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                -> {
                    applyVolumeProgress(progress + 5)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                -> {
                    dismissVolumeDialog()
                    return true
                }
            }
            // Other keys are consumed so they cannot reach the player behind the volume dialog.
            return true
        }

        // With no panel, for example when onCreate finished early, keys fall through to the
        // default handling.
        val panel = this.panel ?: return super.dispatchKeyEvent(event)
        if (panel.isVisible) {
            val focused = currentFocus
            // The close button sits in its own bar. Left, right and up keep focus there and only
            // extend the auto-hide, while down moves focus into the panel.
            if (focused?.id == R.id.fork_exo_btn_close) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    -> {
                        finishWithResult(ended = false)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_UP,
                    -> {
                        panel.scheduleAutoHide()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        panel.focusFromCloseBar()
                        panel.scheduleAutoHide()
                        return true
                    }
                }
            }
            // Every handled key reschedules the auto-hide, so the panel stays open while the user
            // navigates.
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_DEL,
                -> {
                    panel.hide()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    panel.moveFocusVertical(false)
                    panel.scheduleAutoHide()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    panel.moveFocusVertical(true)
                    panel.scheduleAutoHide()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // On the timeline, left and right add seek steps instead of moving focus.
                    if (focused?.id == R.id.fork_exo_timeline) {
                        accumulateRewind(forward = false)
                        panel.scheduleAutoHide()
                        return true
                    }
                    panel.focusHorizontal(delta = -1)
                    panel.scheduleAutoHide()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (focused?.id == R.id.fork_exo_timeline) {
                        accumulateRewind(forward = true)
                        panel.scheduleAutoHide()
                        return true
                    }
                    panel.focusHorizontal(delta = 1)
                    panel.scheduleAutoHide()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                -> {
                    if (panel.isCloseButtonFocused()) {
                        finishWithResult(ended = false)
                        return true
                    }
                    // When activateFocused reports false, centre toggles play and pause instead.
                    if (!panel.activateFocused()) {
                        togglePlayPause()
                    }
                    panel.scheduleAutoHide()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    togglePlayPause()
                    panel.scheduleAutoHide()
                    return true
                }
            }
            // Keys not handled here, including media keys other than play/pause, go to the default
            // handling.
            return super.dispatchKeyEvent(event)
        }

        // With the panel hidden, the first press in cinema mode only leaves cinema mode and does
        // nothing else.
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            -> {
                if (cinemaMode) {
                    exitCinemaMode()
                    return true
                }
                togglePlayPause()
                panel.show()
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            -> {
                if (cinemaMode) {
                    exitCinemaMode()
                    return true
                }
                accumulateRewind(forward = false)
                panel.show()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            -> {
                if (cinemaMode) {
                    exitCinemaMode()
                    return true
                }
                accumulateRewind(forward = true)
                panel.show()
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN,
            -> {
                if (cinemaMode) {
                    exitCinemaMode()
                    return true
                }
                panel.show()
                return true
            }
            // userPaused is not touched here. The isPlaying listener clears it once playback
            // actually resumes.
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                player?.play()
                panel.show()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                player?.pause()
                // Marks this as a user pause so the paused overlay can appear.
                userPaused = true
                updatePausedOverlay()
                panel.show()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Headers come as flat name and value pairs, and a trailing name without a value is dropped.
     * For example, ["Referer","x","Cookie"] yields only Referer. A repeated name keeps its last
     * value, and an empty map leaves the defaults as they are.
     */
    private fun buildDataSourceFactory(): DataSource.Factory {
        val httpFactory = DefaultHttpDataSource.Factory().apply {
            // Lets redirects switch between http and https.
            setAllowCrossProtocolRedirects(true)
            headers?.let { arr ->
                val map = linkedMapOf<String, String>()
                var i = 0
                while (i + 1 < arr.size) {
                    map[arr[i]] = arr[i + 1]
                    i += 2
                }
                if (map.isNotEmpty()) setDefaultRequestProperties(map)
            }
        }
        // DefaultDataSource handles local and content URIs itself and sends network URIs to the
        // HTTP factory.
        return DefaultDataSource.Factory(this, httpFactory)
    }

    /**
     * Builds a new player for currentUrl with the current decoder preference and fallback flags.
     * It returns with no player when the factory has not been built yet.
     */
    private fun initPlayer() {
        releasePlayer()
        val ds = dataSourceFactory ?: return
        val decoderMode = ForkExoPlayerPrefs.getDecoder(this)
        Log.d(
            TAG,
            "initPlayer decoder=$decoderMode samsung=${ForkExoDeviceAudio.isSamsung()} " +
                "ffmpeg=${ForkExoPlayerFactory.isFfmpegAvailable()}",
        )
        val exo = ForkExoPlayerFactory.buildPlayer(
            context = this,
            dataSourceFactory = ds,
            decoderMode = decoderMode,
            disableAudio = playbackAudioDisabled,
            preferAlternateAudioDecoders = alternateAudioDecoderRetryAttempted,
            forceFfmpegPrefer = ffmpegDecoderRetryAttempted,
            videoFallbackLevel = videoFallbackLevel,
        )
        player = exo
        playerView?.setPlayer(exo)
        panel?.bindPlayer(exo)
        exo.setMediaItem(MediaItem.fromUri(currentUrl))
        // Seeking before prepare makes loading start at the resume point instead of at 0.
        if (pendingPositionMs > 0L) {
            exo.seekTo(pendingPositionMs)
        }
        exo.playWhenReady = playWhenReady
        exo.setPlaybackSpeed(ForkExoPlayerPrefs.getSpeed(this))
        // Player gain is kept at full. The volume dialog changes the system volume instead,
        // through applyVolumeProgress.
        exo.volume = 1.0f
        exo.prepare()
        panel?.show()

        exo.addListener(
            object : Player.Listener {
                // Keeps the panel icon and the overlay in step with real playback, including
                // pauses that the player makes on its own.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    panel?.updatePlayPauseIcon(isPlaying)
                    panel?.setPaused(!isPlaying)
                    if (isPlaying) userPaused = false
                    updatePausedOverlay()
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Track counts and the audio session are available once the player is ready,
                    // so the normalizer and the optional buttons are refreshed here.
                    if (playbackState == Player.STATE_READY) {
                        applyVolumeNormalizeEffect()
                        updatePanelTrackButtons()
                    }
                    // The end of the stream closes the activity with ended set to true. Playlist
                    // entries do not advance automatically.
                    if (playbackState == Player.STATE_ENDED) {
                        updatePausedOverlay()
                        finishWithResult(ended = true)
                    }
                }

                override fun onTracksChanged(tracks: Tracks) {
                    updatePanelTrackButtons()
                }

                // A new audio session needs the normalizer applied to it again.
                override fun onAudioSessionIdChanged(audioSessionId: Int) {
                    applyVolumeNormalizeEffect()
                }

                override fun onPlayerError(error: PlaybackException) {
                    handlePlaybackError(error)
                }
            },
        )
    }

    /**
     * Only decoder init and decoding failures are retried, and every other error toasts and
     * finishes. Video errors try ffmpeg once, then fallback levels 1 to 3, then a saved switch to
     * software. For example, in hardware mode there are up to five rebuilds before giving up.
     */
    private fun handlePlaybackError(error: PlaybackException) {
        Log.e(TAG, "Playback error code=${error.errorCode} message=${error.message}", error)
        if (!isCodecPlaybackError(error)) {
            App.toast(error.localizedMessage ?: getString(R.string.no_launch_player), true)
            finishWithResult(ended = false)
            return
        }
        if (isVideoCodecError(error)) {
            val decoderMode = ForkExoPlayerPrefs.getDecoder(this)
            // The ffmpeg retry is skipped when the saved decoder is already software.
            if (!ffmpegDecoderRetryAttempted && decoderMode != ForkExoPlayerPrefs.DECODER_SOFTWARE) {
                ffmpegDecoderRetryAttempted = true
                rebuildPlayer()
                App.toast(getString(R.string.fork_exo_ffmpeg_decoder_retry), false)
                return
            }
            if (videoFallbackLevel < VIDEO_FALLBACK_MAX) {
                videoFallbackLevel++
                rebuildPlayer()
                App.toast(
                    getString(
                        when (videoFallbackLevel) {
                            // Levels 1 and 3 show the quality toast, and level 2 shows the decoder
                            // toast.
                            1 -> R.string.fork_exo_video_quality_fallback
                            2 -> R.string.fork_exo_video_decoder_retry
                            else -> R.string.fork_exo_video_quality_fallback
                        },
                    ),
                    false,
                )
                return
            }
            if (decoderMode != ForkExoPlayerPrefs.DECODER_SOFTWARE) {
                // The software decoder is saved to preferences, so it persists for later sessions.
                // The fallbacks are reset so the software player starts from level 0.
                ForkExoPlayerPrefs.setDecoder(this, ForkExoPlayerPrefs.DECODER_SOFTWARE)
                resetPlaybackFallbacks()
                rebuildPlayer()
                App.toast(getString(R.string.fork_exo_decoder_software_retry), false)
                return
            }
            App.toast(error.localizedMessage ?: getString(R.string.no_launch_player), true)
            finishWithResult(ended = false)
            return
        }
        // Audio ladder, in order: Samsung in hardware mode switches to HW_PLUS, then alternate
        // audio decoders, then ffmpeg, then playback without audio. A codec error that matches
        // neither the audio nor the video patterns falls through to the final toast.
        val decoderMode = ForkExoPlayerPrefs.getDecoder(this)
        // Samsung
        if (ForkExoDeviceAudio.isSamsung() &&
            decoderMode == ForkExoPlayerPrefs.DECODER_HARDWARE &&
            isAudioCodecError(error)
        ) {
            // This choice is also saved, so later streams on this device start in HW_PLUS.
            ForkExoPlayerPrefs.setDecoder(this, ForkExoPlayerPrefs.DECODER_HW_PLUS)
            resetPlaybackFallbacks()
            rebuildPlayer()
            App.toast(getString(R.string.fork_exo_samsung_hw_audio_fallback), false)
            return
        }
        if (!alternateAudioDecoderRetryAttempted &&
            decoderMode != ForkExoPlayerPrefs.DECODER_SOFTWARE &&
            isAudioCodecError(error)
        ) {
            alternateAudioDecoderRetryAttempted = true
            rebuildPlayer()
            App.toast(getString(R.string.fork_exo_audio_decoder_retry), false)
            return
        }

        if (!ffmpegDecoderRetryAttempted &&
            decoderMode != ForkExoPlayerPrefs.DECODER_SOFTWARE &&
            isAudioCodecError(error)
        ) {
            ffmpegDecoderRetryAttempted = true
            rebuildPlayer()
            App.toast(getString(R.string.fork_exo_ffmpeg_decoder_retry), false)
            return
        }
        if (isAudioCodecError(error) && !playbackAudioDisabled) {
            // Plays video without sound rather than stopping. The toast is shown long so the user
            // notices the missing sound.
            playbackAudioDisabled = true
            rebuildPlayer()
            App.toast(getString(R.string.fork_exo_audio_disabled_fallback), true)
            return
        }

        App.toast(error.localizedMessage ?: getString(R.string.no_launch_player), true)
        finishWithResult(ended = false)
    }

    /**
     * Only decoder init and decoding failures count as codec errors. Network and source errors
     * take the immediate finish path.
     */
    private fun isCodecPlaybackError(error: PlaybackException): Boolean =
        error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED

    /**
     * Classifies by case-insensitive substrings of the error message and its cause message. A
     * renderer name, an "audio/" MIME prefix or "aac" marks the error as audio.
     */
    private fun isAudioCodecError(error: PlaybackException): Boolean {
        if (!isCodecPlaybackError(error)) return false
        val message = buildCodecErrorMessage(error)
        return message.contains("MediaCodecAudioRenderer", ignoreCase = true) ||
            message.contains("FfmpegAudioRenderer", ignoreCase = true) ||
            message.contains("audio/", ignoreCase = true) ||
            message.contains("aac", ignoreCase = true)
    }

    private fun isVideoCodecError(error: PlaybackException): Boolean {
        if (!isCodecPlaybackError(error)) return false
        // The audio check runs first, so a message that names both an audio and a video renderer
        // counts as audio.
        if (isAudioCodecError(error)) return false
        val message = buildCodecErrorMessage(error)
        return message.contains("MediaCodecVideoRenderer", ignoreCase = true) ||
            message.contains("NO_EXCEEDS_CAPABILITIES", ignoreCase = true) ||
            message.contains("video/", ignoreCase = true) ||
            message.contains("avc", ignoreCase = true) ||
            message.contains("hevc", ignoreCase = true)
    }

    /**
     * Joins the error message and the cause message with a space. The result is empty when both
     * are null.
     */
    private fun buildCodecErrorMessage(error: PlaybackException): String =
        buildString {
            append(error.message.orEmpty())
            error.cause?.message?.let {
                append(' ')
                append(it)
            }
        }

    /**
     * Called whenever the stream or the decoder changes, so each new source gets the full fallback
     * ladder again.
     */
    private fun resetPlaybackFallbacks() {
        alternateAudioDecoderRetryAttempted = false
        ffmpegDecoderRetryAttempted = false
        playbackAudioDisabled = false
        videoFallbackLevel = 0
    }

    /**
     * Does nothing without a player, and pausing also shows the panel. isPlaying may still be
     * false right after play(), and the player listener corrects the icon and the overlay when it
     * changes.
     */
    private fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) {
            p.pause()
            userPaused = true
            panel?.show()
        } else {
            p.play()
            userPaused = false
        }
        panel?.updatePlayPauseIcon(p.isPlaying)
        panel?.setPaused(!p.isPlaying)
        updatePausedOverlay()
    }

    /**
     * The overlay shows only for a user pause that is not mid-seek and has not reached the end.
     * For example, pausing and then pressing right hides it until the accumulated seek is applied.
     */
    private fun updatePausedOverlay() {
        val p = player
        val show = userPaused &&
            p != null &&
            !p.isPlaying &&
            rewindDeltaMs == 0L &&
            p.playbackState != Player.STATE_ENDED
        pauseOverlay?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Reads player_rewind from storage preferences and strips whitespace and surrounding quotes.
     * For example, "\"30\"" gives 30. The result is clamped to 5..100, and a missing or unparsable
     * value gives 20.
     */
    private fun playerRewindStepSec(): Int =
        Prefs.getStoragePrefs(this)
            .getString("player_rewind", "20")
            .orEmpty()
            .trim()
            .trim('"')
            .toIntOrNull()
            ?.coerceIn(5, 100)
            ?: 20

    /**
     * Groups step presses into one seek. With a 20 s step at 100 s, two rights preview 140 s. A
     * left then starts a new run from 100 s, because the player was paused, and discards the +40
     * s, previewing 80 s. The seek happens 1 s after the last press.
     */
    private fun accumulateRewind(forward: Boolean) {
        val p = player ?: return
        val duration = p.duration
        // Live streams and streams with an unknown duration cannot be stepped.
        if (duration == C.TIME_UNSET || duration <= 0L) return
        val stepMs = playerRewindStepSec() * 1000L
        val direction = if (forward) 1 else -1

        if (rewindDeltaMs == 0L || (rewindDeltaMs > 0) != (stepMs * direction > 0)) {
            // A reversal keeps what the run it replaces found: that run paused the player.
            wasPlayingBeforeRewind = p.isPlaying || (rewindDeltaMs != 0L && wasPlayingBeforeRewind)
            // Drops the previous run's delta without seeking and hides its hint before the new
            // base is read.
            cancelAccumulatedRewind(apply = false)
            rewindBaseMs = p.currentPosition
            rewindDeltaMs = direction * stepMs
            // Pausing keeps the base position fixed while the user chooses a target.
            if (p.isPlaying) p.pause()
        } else {
            rewindDeltaMs += direction * stepMs
        }

        // The preview is clamped to the stream, so stepping back past 0 shows 0.
        val previewPos = (rewindBaseMs + rewindDeltaMs).coerceIn(0L, duration)
        panel?.setRewindPreview(previewPos)
        showSeekHint(previewPos, rewindDeltaMs, autoHide = false)
        updatePausedOverlay()
        panel?.scheduleAutoHide()
        uiHandler.removeCallbacks(rewindApplyRunnable)
        uiHandler.postDelayed(rewindApplyRunnable, 1000L)
    }

    /**
     * Seeks to the clamped target and clears the accumulator. The hint stays up for 1.2 s, and
     * playback resumes only if it was playing when the run began.
     */
    private fun applyAccumulatedRewind() {
        val p = player ?: return
        if (rewindDeltaMs == 0L) return
        val duration = p.duration
        // The duration may have become unknown since the steps were taken, and then the run is
        // discarded instead of seeking.
        if (duration == C.TIME_UNSET || duration <= 0L) {
            cancelAccumulatedRewind(apply = false)
            return
        }
        val targetPos = (rewindBaseMs + rewindDeltaMs).coerceIn(0L, duration)
        p.seekTo(targetPos)
        // apply is true so the hint is not hidden at once. scheduleHideSeekHint hides it instead.
        cancelAccumulatedRewind(apply = true)
        scheduleHideSeekHint()
        panel?.update(p)
        updatePausedOverlay()
        if (wasPlayingBeforeRewind) p.play()
    }

    /**
     * Resets the accumulator and the panel's preview marker. apply decides whether the hint
     * disappears now or is left for a scheduled hide.
     */
    private fun cancelAccumulatedRewind(apply: Boolean) {
        uiHandler.removeCallbacks(rewindApplyRunnable)
        rewindBaseMs = 0L
        rewindDeltaMs = 0L
        panel?.setRewindPreview(null)
        updatePausedOverlay()
        if (!apply) {
            hideSeekHint()
        }
    }

    /**
     * Relative seek with an auto-hiding hint. An unknown duration counts as 0, so the target
     * clamps to 0. For example, 30 s plus -60 s gives 0.
     */
    private fun seekBy(deltaMs: Long) {
        val p = player ?: return
        val duration = p.duration.let { if (it == C.TIME_UNSET) 0L else it }.coerceAtLeast(0L)
        val target = (p.currentPosition + deltaMs).coerceIn(0L, duration)
        showSeekHint(target, deltaMs)
        p.seekTo(target)
        panel?.update(p)
        panel?.scheduleAutoHide()
    }

    /**
     * A pending accumulated seek is dropped first, so it cannot override this seek 1 s later. For
     * example, 0.25 of 3600000 ms seeks to 900000.
     */
    private fun seekToFraction(fraction: Float) {
        cancelAccumulatedRewind(apply = false)
        val p = player ?: return
        val duration = p.duration
        if (duration == C.TIME_UNSET || duration <= 0L) return
        val f = fraction.coerceIn(0f, 1f)
        seekTo((duration * f).toLong())
    }

    /**
     * An unknown duration counts as 0, so every target clamps to 0.
     */
    private fun seekTo(positionMs: Long) {
        val p = player ?: return
        val duration = p.duration.let { if (it == C.TIME_UNSET) 0L else it }.coerceAtLeast(0L)
        p.seekTo(positionMs.coerceIn(0L, duration))
        panel?.update(p)
    }

    private fun seekToEnd() {
        val p = player ?: return
        val duration = p.duration
        if (duration == C.TIME_UNSET || duration <= 0L) return
        seekTo(duration)
    }

    /**
     * Cancels any pending hide. With autoHide set to false, the hint stays until the caller calls
     * scheduleHideSeekHint or hideSeekHint.
     */
    private fun showSeekHint(targetMs: Long, deltaMs: Long, autoHide: Boolean = true) {
        seekHintTime?.text = ForkExoTimeFormat.formatPosition(targetMs)
        seekHintDelta?.text = ForkExoTimeFormat.formatDelta(deltaMs)
        seekHint?.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideSeekRunnable)
        if (autoHide) scheduleHideSeekHint()
    }

    private fun scheduleHideSeekHint() {
        uiHandler.removeCallbacks(hideSeekRunnable)
        uiHandler.postDelayed(hideSeekRunnable, 1200L)
    }

    private fun hideSeekHint() {
        uiHandler.removeCallbacks(hideSeekRunnable)
        seekHint?.visibility = View.GONE
    }

    /**
     * One playlist item. positionMs is the resume point used by playPlaylistItem, and
     * progressPercent is in 0..100 for the picker.
     */
    private data class PlaylistEntry(
        val url: String,
        val title: String,
        val positionMs: Long,
        val durationMs: Long,
        val progressPercent: Int,
    )

    /**
     * Parses the playlist JSON, skipping non-objects and items with a blank url. Malformed JSON
     * gives an empty playlist. EXTRA_PLAYLIST_INDEX indexes the filtered list and is clamped into
     * range, or to 0 when the list is empty.
     */
    private fun loadPlaylist(intent: Intent) {
        val json = intent.getStringExtra(EXTRA_PLAYLIST_JSON).orEmpty()
        playlist = if (json.isBlank()) {
            emptyList()
        } else {
            try {
                val arr = JSONArray(json)
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val url = o.optString("url").trim()
                        if (url.isBlank()) continue
                        val timeline = o.optJSONObject("timeline")
                        val timeSec = timeline?.optInt("time", 0)?.coerceAtLeast(0) ?: 0
                        val durationSec = timeline?.optDouble("duration", 0.0)?.coerceAtLeast(0.0) ?: 0.0
                        // Uses timeline.percent when it is in 0..100, and otherwise derives it.
                        // For example, time 600 and duration 2400.0 give 25. With no duration the
                        // result is 0.
                        val percent = timeline?.optInt("percent", -1)
                            ?.takeIf { it in 0..100 }
                            ?: if (durationSec > 0) ((timeSec / durationSec) * 100).toInt().coerceIn(0, 100) else 0
                        add(
                            PlaylistEntry(
                                url = url,
                                title = o.optString("title").trim(),
                                positionMs = timeSec * 1000L,
                                durationMs = (durationSec * 1000).toLong(),
                                progressPercent = percent,
                            ),
                        )
                    }
                }
            } catch (_: Exception) {
                emptyList()
            }
        }
        playlistIndex = intent.getIntExtra(EXTRA_PLAYLIST_INDEX, 0)
            .coerceIn(0, (playlist.size - 1).coerceAtLeast(0))
    }

    private fun updatePlaylistControls() {
        // Playlist controls appear only for two or more entries. prev and next are enabled by the
        // position in the list.
        val visible = playlist.size > 1
        panel?.setPlaylistButtonVisible(visible)
        panel?.setPlaylistNavigation(
            hasPlaylist = visible,
            hasPrev = playlistIndex > 0,
            hasNext = playlistIndex < playlist.lastIndex,
        )
    }

    /**
     * The picker lists every entry, with blank titles replaced by a numbered default, and marks
     * the current one.
     */
    private fun showPlaylistDialog() {
        if (playlist.size <= 1) return
        panel?.cancelAutoHide()
        val items = playlist.mapIndexed { index, entry ->
            ForkExoPlaylistPicker.Item(
                title = entry.title.ifBlank { getString(R.string.fork_exo_track_default) + " ${index + 1}" },
                index = index,
                progressPercent = playlistItemProgress(index, entry),
                current = index == playlistIndex,
            )
        }
        // Choosing the current entry does nothing. A null dialog from the picker leaves the panel
        // as it is.
        val dialog = ForkExoPlaylistPicker.buildDialog(this, items) { selectedIndex ->
            if (selectedIndex != playlistIndex) playPlaylistItem(selectedIndex)
        } ?: return
        showPlayerOverlay(dialog) {
            panel?.restoreFocus()
            panel?.scheduleAutoHide()
        }
    }

    /**
     * The current entry shows live progress from the player. For example, 900000 of 3600000 ms
     * gives 25. Other entries use their stored percent.
     */
    private fun playlistItemProgress(index: Int, entry: PlaylistEntry): Int {
        if (index == playlistIndex) {
            val duration = player?.duration ?: 0L
            if (duration > 0L && duration != C.TIME_UNSET) {
                val position = player?.currentPosition ?: 0L
                return ((position * 100) / duration).toInt().coerceIn(0, 100)
            }
        }
        return entry.progressPercent
    }

    /**
     * Switches to another playlist entry at its saved position. An out-of-range index is ignored.
     * A blank entry title keeps the current title, and the fallbacks reset for the new URL.
     */
    private fun playPlaylistItem(index: Int) {
        if (playlist.isEmpty() || index !in playlist.indices) return
        playlistIndex = index
        val entry = playlist[index]
        currentUrl = entry.url
        pendingPositionMs = entry.positionMs
        playWhenReady = true
        resetPlaybackFallbacks()
        title = entry.title.ifBlank { title?.toString().orEmpty() }
        panel?.setTitle(title?.toString())
        updatePlaylistControls()
        startTorrentMonitor(currentUrl)
        // initPlayer releases the previous player before building the one for the new URL.
        initPlayer()
        panel?.show()
    }

    /**
     * Screens narrower than 480 dp hide quality selection in both the panel and the settings menu.
     */
    private fun isNarrowScreen(): Boolean =
        resources.configuration.screenWidthDp < 480

    /**
     * The audio button needs at least two tracks, the subtitle button at least one, and the
     * quality button at least two video tracks on a screen that is not narrow.
     */
    private fun updatePanelTrackButtons() {
        val p = player ?: return
        val narrow = isNarrowScreen()
        val audioCount = ForkExoTrackPicker.countTracks(p, C.TRACK_TYPE_AUDIO)
        val subsCount = ForkExoTrackPicker.countTracks(p, C.TRACK_TYPE_TEXT)
        val videoCount = ForkExoTrackPicker.countTracks(p, C.TRACK_TYPE_VIDEO)
        panel?.updateOptionalButtons(
            audioVisible = audioCount > 1,
            subsVisible = subsCount > 0,
            qualityVisible = !narrow && videoCount > 1,
        )
    }

    /**
     * A returnToSettingsIndex of 0 or more reopens the settings menu on that row after the dialog
     * closes, even when there are no tracks to show.
     */
    private fun showTrackDialog(trackType: Int, titleRes: Int, returnToSettingsIndex: Int = -1) {
        val p = player ?: return
        panel?.cancelAutoHide()
        if (!hasTracks(p, trackType)) {
            App.toast(getString(R.string.fork_exo_no_tracks), false)
            if (returnToSettingsIndex >= 0) showSettingsMenu(returnToSettingsIndex)
            return
        }
        val dialog = ForkExoTrackPicker.buildDialog(
            context = this,
            player = p,
            trackType = trackType,
            title = getString(titleRes),
        ) ?: return
        showPlayerOverlay(dialog) {
            // Refreshes the panel's quality label after any track change made in the picker.
            panel?.updateQuality(p)
            if (returnToSettingsIndex >= 0) {
                showSettingsMenu(returnToSettingsIndex)
            } else {
                panel?.scheduleAutoHide()
            }
        }
    }

    /**
     * Counts only non-empty groups of the requested type in the player's current tracks.
     */
    private fun hasTracks(exo: ExoPlayer, trackType: Int): Boolean {
        for (group in exo.currentTracks.groups) {
            if (group.type == trackType && group.length > 0) return true
        }
        return false
    }

    /**
     * One settings row: a title resource, the current value shown as the second line, and the
     * submenu it opens.
     */
    private data class SettingsMenuRow(
        val titleRes: Int,
        val value: String,
        val action: () -> Unit,
    )

    /**
     * A different choice resets the fallbacks, saves the mode and rebuilds the player at the
     * current position. Closing the dialog always returns to the settings menu.
     */
    private fun showDecoderDialog(returnToSettingsIndex: Int) {
        panel?.cancelAutoHide()
        val current = ForkExoPlayerPrefs.getDecoder(this)
        val modes = ForkExoPlayerPrefs.decoderOptions()
        val labels = modes.map { ForkExoLabels.decoderLabel(this, it) }.toTypedArray()
        val selected = modes.indexOf(current).coerceAtLeast(0)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.fork_exo_decoder)
            .setSingleChoiceItems(labels, selected) { d, which ->
                val mode = modes[which]
                if (mode != current) {
                    resetPlaybackFallbacks()
                    ForkExoPlayerPrefs.setDecoder(this, mode)
                    rebuildPlayer()
                }
                d.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        showPlayerOverlay(dialog) { showSettingsMenu(returnToSettingsIndex) }
    }

    /**
     * Row 0 means on. Only an actual change is saved and applied to the running player.
     */
    private fun showVolumeNormalizeDialog(returnToSettingsIndex: Int) {
        panel?.cancelAutoHide()
        val current = ForkExoPlayerPrefs.isVolumeNormalizeEnabled(this)
        val labels = arrayOf(
            getString(R.string.fork_exo_on),
            getString(R.string.fork_exo_off),
        )
        val selected = if (current) 0 else 1
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.fork_exo_volume_normalize)
            .setSingleChoiceItems(labels, selected) { d, which ->
                val enabled = which == 0
                if (enabled != current) {
                    ForkExoPlayerPrefs.setVolumeNormalizeEnabled(this, enabled)
                    applyVolumeNormalizeEffect()
                }
                d.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        showPlayerOverlay(dialog) { showSettingsMenu(returnToSettingsIndex) }
    }

    /**
     * Posts twice: once so the list has laid out before setSelection, and again so the scrolled
     * children exist. The child is then found at index minus firstVisiblePosition.
     */
    private fun focusSettingsListItem(dialog: AlertDialog, index: Int) {
        if (index < 0) return
        val list = dialog.listView ?: return
        list.post {
            list.setSelection(index)
            list.post {
                val child = list.firstVisiblePosition
                val view = list.getChildAt(index - child)
                view?.requestFocus()
            }
        }
    }

    /**
     * Rows 0 to 3 are fixed, and their submenus pass that index back so the menu reopens on the
     * same row. The optional video row takes index 4.
     */
    private fun showSettingsMenu(highlightIndex: Int = -1) {
        panel?.rememberFocus()
        panel?.cancelAutoHide()
        var navigateToSubmenu = false
        val rows = buildList {
            add(
                SettingsMenuRow(
                    titleRes = R.string.fork_exo_decoder,
                    value = ForkExoLabels.decoderLabel(this@ForkNativePlayerActivity, ForkExoPlayerPrefs.getDecoder(this@ForkNativePlayerActivity)),
                    action = { showDecoderDialog(returnToSettingsIndex = 0) },
                ),
            )
            add(
                SettingsMenuRow(
                    titleRes = R.string.fork_exo_scale,
                    value = ForkExoLabels.scaleLabel(this@ForkNativePlayerActivity, ForkExoPlayerPrefs.getResize(this@ForkNativePlayerActivity)),
                    action = { showScaleDialog(returnToSettingsIndex = 1) },
                ),
            )
            add(
                SettingsMenuRow(
                    titleRes = R.string.fork_exo_speed,
                    value = ForkExoLabels.speedLabel(ForkExoPlayerPrefs.getSpeed(this@ForkNativePlayerActivity)),
                    action = { showSpeedDialog(returnToSettingsIndex = 2) },
                ),
            )
            add(
                SettingsMenuRow(
                    titleRes = R.string.fork_exo_volume_normalize,
                    value = ForkExoLabels.volumeNormalizeLabel(
                        this@ForkNativePlayerActivity,
                        ForkExoPlayerPrefs.isVolumeNormalizeEnabled(this@ForkNativePlayerActivity),
                    ),
                    action = { showVolumeNormalizeDialog(returnToSettingsIndex = 3) },
                ),
            )
            val p = player
            if (!isNarrowScreen() && p != null && ForkExoTrackPicker.countTracks(p, C.TRACK_TYPE_VIDEO) > 1) {
                val videoIndex = size
                add(
                    SettingsMenuRow(
                        titleRes = R.string.fork_exo_video,
                        value = ForkExoLabels.selectedVideoLabel(this@ForkNativePlayerActivity, p),
                        action = {
                            showTrackDialog(C.TRACK_TYPE_VIDEO, R.string.fork_exo_video, videoIndex)
                        },
                    ),
                )
            }
        }
        // Two-line rows: setting title and its current value
        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = rows.size

            override fun getItem(position: Int): Any = rows[position]

            override fun getItemId(position: Int): Long = position.toLong()

            // Recycled rows are reused, so both text lines are set every time.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = convertView ?: layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)
                val row = rows[position]
                view.findViewById<TextView>(android.R.id.text1).setText(row.titleRes)
                view.findViewById<TextView>(android.R.id.text2).text = row.value
                return view
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.fork_exo_settings)
            .setAdapter(adapter) { d, which ->
                navigateToSubmenu = true
                d.dismiss()
                rows[which].action()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        showPlayerOverlay(dialog) {
            if (!navigateToSubmenu) {
                panel?.restoreFocus()
                panel?.scheduleAutoHide()
            }
        }
        focusSettingsListItem(dialog, highlightIndex)
    }

    /**
     * Dragging the bar saves and applies each value at once for live preview. Save writes the
     * bar's final value again. The bar's range comes from the maximum speed mapped to progress.
     */
    private fun showSpeedDialog(returnToSettingsIndex: Int) {
        panel?.cancelAutoHide()
        val view = layoutInflater.inflate(R.layout.fork_exo_speed_dialog, null)
        val valueView = view.findViewById<TextView>(R.id.fork_exo_speed_value)
        val seek = view.findViewById<SeekBar>(R.id.fork_exo_speed_seek)
        val initial = ForkExoPlayerPrefs.getSpeed(this)
        seek.max = ForkExoPlayerPrefs.speedToProgress(ForkExoPlayerPrefs.MAX_SPEED)
        seek.progress = ForkExoPlayerPrefs.speedToProgress(initial)
        fun refreshValue(progress: Int) {
            valueView.text = ForkExoLabels.speedLabel(ForkExoPlayerPrefs.progressToSpeed(progress))
        }
        refreshValue(seek.progress)
        seek.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Programmatic progress changes are ignored, and only user drags change the
                    // speed.
                    if (!fromUser) return
                    val speed = ForkExoPlayerPrefs.progressToSpeed(progress)
                    ForkExoPlayerPrefs.setSpeed(this@ForkNativePlayerActivity, speed)
                    applyPlaybackSpeed()
                    refreshValue(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            },
        )
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.fork_exo_speed)
            .setView(view)
            .setPositiveButton(R.string.save) { d, _ ->
                val speed = ForkExoPlayerPrefs.progressToSpeed(seek.progress)
                ForkExoPlayerPrefs.setSpeed(this, speed)
                applyPlaybackSpeed()
                d.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        showPlayerOverlay(dialog) { showSettingsMenu(returnToSettingsIndex) }
    }

    /**
     * Reads the saved speed, so callers save first and then call this.
     */
    private fun applyPlaybackSpeed() {
        val p = player ?: return
        p.setPlaybackSpeed(ForkExoPlayerPrefs.getSpeed(this))
    }

    /**
     * Clamps to 0..100, updates the bar and its label, and sets the system volume by percent.
     * Player gain stays at 1.
     */
    private fun applyVolumeProgress(progress: Int) {
        val clamped = progress.coerceIn(0, 100)
        volumeSeekBar?.progress = clamped
        volumeValueView?.text = getString(R.string.fork_exo_volume_percent, clamped)
        ForkExoSystemVolume.setPercent(this, clamped)
        player?.volume = 1f
    }

    private fun dismissVolumeDialog() {
        volumeDialog?.dismiss()
    }

    /**
     * Only one volume dialog exists at a time. Its bar and label are kept in fields so key
     * handling here and in dispatchKeyEvent can adjust them, and dismissing it clears them.
     */
    private fun showVolumeDialog() {
        panel?.cancelAutoHide()
        if (volumeDialog?.isShowing == true) return
        val view = layoutInflater.inflate(R.layout.fork_exo_volume_dialog, null)
        val valueView = view.findViewById<TextView>(R.id.fork_exo_volume_value)
        val seek = view.findViewById<SeekBar>(R.id.fork_exo_volume_seek)
        seek.progress = ForkExoSystemVolume.percent(this)
        volumeSeekBar = seek
        volumeValueView = valueView
        applyVolumeProgress(seek.progress)
        seek.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (!fromUser) return
                    applyVolumeProgress(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            },
        )
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()
        volumeDialog = dialog
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // The dialog has its own key listener because keys go to the focused dialog window first.
        // The step size matches dispatchKeyEvent.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_DPAD_CENTER,
                -> {
                    dismissVolumeDialog()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_MEDIA_REWIND,
                -> {
                    applyVolumeProgress((volumeSeekBar?.progress ?: 0) - 5)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                -> {
                    applyVolumeProgress((volumeSeekBar?.progress ?: 0) + 5)
                    true
                }
                else -> false
            }
        }
        dialog.setOnDismissListener {
            volumeDialog = null
            volumeSeekBar = null
            volumeValueView = null
            panel?.restoreFocus()
            panel?.scheduleAutoHide()
        }
        dialog.setOnShowListener {
            // Turns off click sounds on every view in the dialog, then focuses the bar so the
            // D-pad adjusts it at once.
            dialog.window?.decorView?.let { disableSoundEffectsRecursive(it) }
            disableSoundEffectsRecursive(view)
            seek.requestFocus()
        }
        dialog.show()
    }

    /**
     * On phones, toggling also switches orientation and reapplies immersive mode. On TV boxes it
     * only hides or shows the panel.
     */
    private fun toggleCinemaMode() {
        if (phonePlayer) {
            cinemaMode = !cinemaMode
            applyPlayerOrientation()
            applyImmersiveMode()
            if (cinemaMode) {
                panel?.hide()
                panel?.setFullscreenLandscape(cinemaMode)
            } else {
                exitCinemaMode()
            }
            return
        }
        cinemaMode = !cinemaMode
        if (cinemaMode) {
            panel?.hide()
        } else {
            exitCinemaMode()
        }
    }

    /**
     * Restores the phone orientation and panel layout, then shows the panel with its focus
     * restored.
     */
    private fun exitCinemaMode() {
        cinemaMode = false
        if (phonePlayer) {
            applyPlayerOrientation()
            applyImmersiveMode()
            panel?.setFullscreenLandscape(false)
        }
        panel?.show()
        panel?.restoreFocus()
        panel?.scheduleAutoHide()
    }

    /**
     * TV boxes are always in landscape. Phones use landscape in cinema mode or when portrait is
     * not preferred, and portrait otherwise.
     */
    private fun applyPlayerOrientation() {
        if (!phonePlayer) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            return
        }
        requestedOrientation = if (cinemaMode || !phonePortraitPreferred) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    private fun applyImmersiveMode() = hideSystemUI(this)

    /**
     * Always stops the previous monitor first. A new monitor is kept and started only when it
     * recognises the URL as a torrent stream, and the panel shows its placeholder stats until
     * updates arrive.
     */
    private fun startTorrentMonitor(url: String) {
        stopTorrentMonitor()
        val monitor = ForkExoTorrentMonitor(this, url) { info ->
            panel?.updateTorrentInfo(info)
        }
        if (!monitor.isTorrentStream()) {
            panel?.setTorrentMonitoring(false)
            return
        }
        torrentMonitor = monitor
        panel?.setTorrentMonitoring(true)
        panel?.updateTorrentInfo(monitor.placeholderInfo())
        monitor.start()
    }

    private fun stopTorrentMonitor() {
        torrentMonitor?.stop()
        torrentMonitor = null
        panel?.setTorrentMonitoring(false)
    }

    private fun showScaleDialog(returnToSettingsIndex: Int) {
        panel?.cancelAutoHide()
        val current = ForkExoPlayerPrefs.getResize(this)
        val options = arrayOf(
            getString(R.string.fork_exo_scale_fit),
            getString(R.string.fork_exo_scale_fill),
            getString(R.string.fork_exo_scale_zoom),
        )
        val modes = arrayOf(
            ForkExoPlayerPrefs.RESIZE_FIT,
            ForkExoPlayerPrefs.RESIZE_FILL,
            ForkExoPlayerPrefs.RESIZE_ZOOM,
        )
        // A saved mode that is not in the list selects Fit.
        val selected = modes.indexOf(current).coerceAtLeast(0)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.fork_exo_scale)
            .setSingleChoiceItems(options, selected) { d, which ->
                ForkExoPlayerPrefs.setResize(this, modes[which])
                applyResizeMode()
                d.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        showPlayerOverlay(dialog) { showSettingsMenu(returnToSettingsIndex) }
    }

    /**
     * Tracks one overlay dialog for back handling. The dismiss callback clears the field only if
     * it still holds this dialog, because a submenu opened from a row may already have replaced
     * it.
     */
    private fun showPlayerOverlay(dialog: AlertDialog, onDismiss: (() -> Unit)?) {
        playerOverlayDialog = dialog
        dialog.setOnDismissListener {
            if (playerOverlayDialog === dialog) playerOverlayDialog = null
            onDismiss?.invoke()
        }
        dialog.setOnShowListener {
            dialog.window?.decorView?.let { disableSoundEffectsRecursive(it) }
            dialog.listView?.let { disableSoundEffectsRecursive(it) }
            dialog.findViewById<View>(android.R.id.button1)?.let { disableSoundEffectsRecursive(it) }
            dialog.findViewById<View>(android.R.id.button2)?.let { disableSoundEffectsRecursive(it) }
            dialog.findViewById<View>(android.R.id.button3)?.let { disableSoundEffectsRecursive(it) }
        }
        dialog.show()
    }

    /**
     * Returns true only if a showing overlay was dismissed, so back handlers can stop there.
     */
    private fun dismissPlayerOverlay(): Boolean {
        val dialog = playerOverlayDialog
        if (dialog == null || !dialog.isShowing) return false
        dialog.dismiss()
        return true
    }

    private fun KeyEvent.isBackLikeKey(): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL

    /**
     * Turns off click sounds on the view and all of its descendants.
     */
    private fun disableSoundEffectsRecursive(view: View) {
        view.isSoundEffectsEnabled = false
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                disableSoundEffectsRecursive(view.getChildAt(i))
            }
        }
    }

    /**
     * An unknown saved mode falls back to Fit.
     */
    private fun applyResizeMode() {
        val mode = when (ForkExoPlayerPrefs.getResize(this)) {
            ForkExoPlayerPrefs.RESIZE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ForkExoPlayerPrefs.RESIZE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        playerView?.resizeMode = mode
    }

    /**
     * Cycles Fit, Fill, Zoom and wraps at both ends. For example, stepping up from Zoom gives Fit.
     * An unknown saved mode counts as Fit, and the new mode's label is returned.
     */
    private fun stepResizeMode(increase: Boolean): String {
        val modes = arrayOf(
            ForkExoPlayerPrefs.RESIZE_FIT,
            ForkExoPlayerPrefs.RESIZE_FILL,
            ForkExoPlayerPrefs.RESIZE_ZOOM,
        )
        var index = modes.indexOf(ForkExoPlayerPrefs.getResize(this)).let { if (it < 0) 0 else it }
        index = if (increase) (index + 1) % modes.size else (index - 1 + modes.size) % modes.size
        val mode = modes[index]
        ForkExoPlayerPrefs.setResize(this, mode)
        applyResizeMode()
        return ForkExoLabels.scaleLabel(this, mode)
    }

    private fun applyVolumeNormalizeEffect() {
        ForkExoVolumeNormalizer.apply(player, ForkExoPlayerPrefs.isVolumeNormalizeEnabled(this))
    }

    /**
     * Captures the position and play-when-ready from the player in use, so the new player resumes
     * there. Does nothing when there is no player.
     */
    private fun rebuildPlayer() {
        val p = player ?: return
        pendingPositionMs = p.currentPosition
        playWhenReady = p.playWhenReady
        initPlayer()
    }

    /**
     * Releases the normalizer before the player it is attached to, and detaches the view before
     * release.
     */
    private fun releasePlayer() {
        ForkExoVolumeNormalizer.release()
        playerView?.setPlayer(null)
        player?.release()
        player = null
    }

    /**
     * Pauses without setting userPaused, so the paused overlay does not appear on return.
     */
    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroy() {
        // Unregisters only if no newer instance has already taken the slot.
        if (activeInstance?.get() === this) {
            activeInstance = null
        }
        uiHandler.removeCallbacks(hideSeekRunnable)
        // Open dialogs go with the window; the settings submenus must not reopen their menu
        dismissVolumeDialog()
        // Without this, dismissing a submenu during destroy would call showSettingsMenu on a dying
        // activity.
        playerOverlayDialog?.setOnDismissListener(null)
        dismissPlayerOverlay()
        stopTorrentMonitor()
        panel?.release()
        videoGestures?.release()
        videoGestures = null
        releasePlayer()
        super.onDestroy()
    }

    /**
     * Sets a RESULT_OK result once, even after an error, and then finishes. Position and duration
     * are in milliseconds as Ints, and both are 0 with no player. The duration is also 0 when it
     * is unknown.
     */
    private fun finishWithResult(ended: Boolean) {
        if (finished) return
        finished = true
        val p = player
        val positionMs = p?.currentPosition?.toInt() ?: 0
        val durationMs = p?.duration?.let { if (it == C.TIME_UNSET) 0 else it.toInt() } ?: 0
        val result = Intent().apply {
            putExtra(RESULT_URL, currentUrl)
            putExtra(RESULT_POSITION, positionMs)
            putExtra(RESULT_DURATION, durationMs)
            putExtra(RESULT_ENDED, ended)
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}
