/*
 * Builds an ExoPlayer on the nextlib FFmpeg renderer factories. Software decoder mode gets an
 * FFmpeg-only factory; every other mode gets a mixed factory whose extension mode comes from
 * ForkExoPlayerPrefs.extensionRendererMode. Both factories build their audio sink through
 * createAudioSink, which attaches the one volume normalizer created per player. videoFallbackLevel
 * tightens track selection step by step: it forces the lowest bitrate and then caps the video
 * size. From level 2 it also installs a codec selector that ranks software video decoders first.
 * That selector also reorders audio decoders by name, and it is installed only on the mixed
 * factory.
 */
package top.minelix.lampa

import android.content.Context
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FFmpegOnlyRenderersFactory
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegLibrary
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

/**
 * Сборка ExoPlayer с декодерами FFmpeg (nextlib).
 */
object ForkExoPlayerFactory {

    /**
     * Any Throwable raised by the library check is caught and reported as false, so callers never
     * see an exception from this probe.
     */
    fun isFfmpegAvailable(): Boolean = try {
        FfmpegLibrary.isAvailable()
    } catch (_: Throwable) {
        false
    }

    fun buildPlayer(
        context: Context,
        dataSourceFactory: DataSource.Factory,
        decoderMode: String,
        disableAudio: Boolean = false,
        preferAlternateAudioDecoders: Boolean = false,
        forceFfmpegPrefer: Boolean = false,
        videoFallbackLevel: Int = 0
    ): ExoPlayer {
        // The mode is computed in every mode, but only the mixed-factory branch below applies it.
        val extensionMode = ForkExoPlayerPrefs.extensionRendererMode(decoderMode, forceFfmpegPrefer)
        // True when alternate audio decoders are requested, when the fallback level is 2 or
        // higher, or when ForkExoDeviceAudio.isSamsung() returns true.
        val useCustomSelector = shouldUseCustomMediaCodecSelector(
            preferAlternateAudioDecoders,
            videoFallbackLevel
        )

        val mediaCodecSelector = if (useCustomSelector) {
            // From level 2 the video ordering switches to alternateVideoDecoderPriority. At level
            // 3, for example, OMX.google decoders sort ahead of c2.qti ones.
            createMediaCodecSelector(alternateVideoDecoders = videoFallbackLevel >= 2)
        } else {
            null
        }

        // One volume normalizer in the audio sink of each player, whichever branch builds it.
        val normalizer = ForkExoVolumeNormalizer.createProcessor(context)
        // In software mode neither the extension mode nor the codec selector is applied. In both
        // branches the factory's enableFloatOutput argument is ignored, because createAudioSink
        // always turns float output off.
        val renderersFactory = if (decoderMode == ForkExoPlayerPrefs.DECODER_SOFTWARE) {
            object : FFmpegOnlyRenderersFactory(context) {
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean
                ): AudioSink {
                    return createAudioSink(context, enableAudioTrackPlaybackParams, normalizer)
                }
            }
        } else {
            object : NextRenderersFactory(context) {
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean
                ): AudioSink {
                    return createAudioSink(context, enableAudioTrackPlaybackParams, normalizer)
                }
            }.apply {
                setExtensionRendererMode(extensionMode)
                // With fallback on, the renderer moves to the next decoder in the selector's
                // ordered list when the first one fails to initialize.
                setEnableDecoderFallback(true)
                if (mediaCodecSelector != null) {
                    setMediaCodecSelector(mediaCodecSelector)
                }
            }
        }

        // The parameters are set before the builder receives the selector, so the first track
        // selection already uses the fallback limits.
        val trackSelector = DefaultTrackSelector(context).apply {
            parameters = buildTrackSelectorParameters(
                context = context,
                disableAudio = disableAudio,
                videoFallbackLevel = videoFallbackLevel
            )
        }

        // DefaultMediaSourceFactory wraps the caller's data source factory, so every media load
        // goes through it.
        return ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
    }

    private fun createAudioSink(
        context: Context,
        enableAudioTrackPlaybackParams: Boolean,
        normalizer: ForkExoVolumeNormalizeProcessor
    ): AudioSink {
        // When isSamsung() is true, the sink uses the library's default capabilities (stereo PCM)
        // instead of the ones reported for the current audio output.
        val audioCapabilities = if (ForkExoDeviceAudio.isSamsung()) {
            AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES
        } else {
            AudioCapabilities.getCapabilities(context)
        }

        // The normalizer is the only audio processor in the chain, and float output is off
        // whatever the renderer factory requests.
        return DefaultAudioSink.Builder()
            .setAudioCapabilities(audioCapabilities)
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(arrayOf(normalizer))
            .build()
    }

    private fun shouldUseCustomMediaCodecSelector(
        preferAlternateAudioDecoders: Boolean,
        videoFallbackLevel: Int
    ): Boolean {
        return preferAlternateAudioDecoders ||
            videoFallbackLevel >= 2 ||
            ForkExoDeviceAudio.isSamsung()
    }

    /**
     * setMaxVideoSize caps are inclusive. 1279×719 rejects 1280×720 and anything larger, and
     * 854×479 rejects a track with 480 or more lines.
     */
    private const val AUDIO_FALLBACK_MAX_WIDTH = 1279
    private const val AUDIO_FALLBACK_MAX_HEIGHT = 719
    private const val SAFE_FALLBACK_MAX_WIDTH = 854
    private const val SAFE_FALLBACK_MAX_HEIGHT = 479

    private fun buildTrackSelectorParameters(
        context: Context,
        disableAudio: Boolean,
        videoFallbackLevel: Int
    ): DefaultTrackSelector.Parameters {
        // With both exceed flags false, no track of a type is selected when none fits the renderer
        // or the size cap. A weaker track is not picked as a substitute.
        val builder = DefaultTrackSelector.Parameters.Builder(context)
            .setSelectUndeterminedTextLanguage(true)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, disableAudio)
            .setExceedRendererCapabilitiesIfNecessary(false)
            .setExceedVideoConstraintsIfNecessary(false)

        // Level 0, negative levels and levels above 4 keep the defaults. Levels 3 and 4 produce
        // identical parameters.
        when (videoFallbackLevel) {
            1 -> builder.setForceLowestBitrate(true)
            2 -> builder
                .setForceLowestBitrate(true)
                .setMaxVideoSize(AUDIO_FALLBACK_MAX_WIDTH, AUDIO_FALLBACK_MAX_HEIGHT)
            3, 4 -> builder
                .setForceLowestBitrate(true)
                .setMaxVideoSize(SAFE_FALLBACK_MAX_WIDTH, SAFE_FALLBACK_MAX_HEIGHT)
        }

        return builder.build()
    }

    private fun createMediaCodecSelector(alternateVideoDecoders: Boolean): MediaCodecSelector {
        // The lambda asks the default selector for decoders with tailored decoders not required,
        // whatever requiresTailoredDecoder is, and then filters and reorders that list.
        return MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTailoredDecoder ->
            val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mimeType,
                requiresSecureDecoder,
                false
            )

            val filteredDecoders = if (
                ForkExoDeviceAudio.isSamsung() &&
                mimeType.startsWith("audio/")
            ) {
                // For audio on a device where isSamsung() is true, the c2.android.aac decoder is
                // removed. If that would leave nothing, the unfiltered list is kept, so the result
                // is never emptied by this step.
                val withoutFallbackAac = decoders.filterNot { decoder ->
                    decoder.name.contains("c2.android.aac.decoder", ignoreCase = true)
                }
                if (withoutFallbackAac.isNotEmpty()) withoutFallbackAac else decoders
            } else {
                decoders
            }

            // Decoders are sorted by priority, with ties broken by name. For example, the audio
            // list [c2.android.aac.decoder, OMX.google.aac.decoder, c2.sec.aac.decoder] becomes
            // c2.sec (0), OMX.google (1), c2.android.aac (3). MIME types other than audio and
            // video are returned unsorted.
            if (mimeType.startsWith("audio/")) {
                filteredDecoders.sortedWith(
                    compareBy({ audioDecoderPriority(it.name) }, { it.name })
                )
            } else if (mimeType.startsWith("video/") && alternateVideoDecoders) {
                filteredDecoders.sortedWith(
                    compareBy({ alternateVideoDecoderPriority(it.name) }, { it.name })
                )
            } else if (mimeType.startsWith("video/")) {
                filteredDecoders.sortedWith(
                    compareBy({ videoDecoderPriority(it.name) }, { it.name })
                )
            } else {
                filteredDecoders
            }
        }
    }

    /**
     * A lower number sorts earlier. Unknown decoders get 2, which places them between OMX.google
     * and c2.android.aac.
     */
    private fun audioDecoderPriority(name: String): Int {
        return when {
            name.contains("OMX.SEC", ignoreCase = true) ||
                name.contains("c2.sec", ignoreCase = true) -> 0
            name.contains("OMX.google", ignoreCase = true) -> 1
            name.contains("c2.android.aac", ignoreCase = true) -> 3
            else -> 2
        }
    }

    /**
     * The first matching branch wins, so a name containing both low_latency and c2.qti gets 0.
     * Unknown names tie with Samsung decoders at 2.
     */
    private fun videoDecoderPriority(name: String): Int {
        return when {
            name.contains("low_latency", ignoreCase = true) -> 0
            name.contains("c2.qti", ignoreCase = true) -> 1
            name.contains("c2.sec", ignoreCase = true) -> 2
            name.contains("OMX.SEC", ignoreCase = true) -> 2
            name.contains("c2.android", ignoreCase = true) -> 3
            name.contains("OMX.google", ignoreCase = true) -> 4
            else -> 2
        }
    }

    /**
     * This roughly reverses videoDecoderPriority: OMX.google and c2.android decoders come first,
     * and c2.qti comes last.
     */
    private fun alternateVideoDecoderPriority(name: String): Int {
        return when {
            name.contains("OMX.google", ignoreCase = true) -> 0
            name.contains("c2.android", ignoreCase = true) -> 1
            name.contains("c2.sec", ignoreCase = true) -> 2
            name.contains("OMX.SEC", ignoreCase = true) -> 2
            name.contains("low_latency", ignoreCase = true) -> 3
            name.contains("c2.qti", ignoreCase = true) -> 4
            else -> 2
        }
    }
}
