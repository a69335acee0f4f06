/*
 * Builds a single-choice dialog listing one track type of an ExoPlayer and applies the picked row
 * as that type's track selection. buildDialog gets its rows from buildOptions, which walks the
 * player's current supported track groups and, for text only, puts an off row first. Each row
 * keeps its group and track index, so the click handler can pass it to applySelection, which
 * rewrites the player's trackSelectionParameters. countTracks reads the same supported groups but
 * does not count the off row.
 */
package top.minelix.lampa

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

object ForkExoTrackPicker {

    /**
     * Sums group.length over supported groups of the type, so two subtitle tracks give 2 while the
     * text dialog shows 3 rows.
     */
    fun countTracks(player: ExoPlayer, trackType: Int): Int {
        var count = 0
        for (group in player.currentTracks.groups) {
            if (group.type == trackType && group.isSupported) {
                count += group.length
            }
        }
        return count
    }

    fun buildDialog(
        context: Context,
        player: ExoPlayer,
        trackType: Int,
        title: String
    ): AlertDialog? {
        val options = buildOptions(context, player, trackType)
        // For text the off row is always present, so null comes only for other types with no
        // supported groups.
        if (options.isEmpty()) return null

        val names = options.map { it.label }.toTypedArray()
        // indexOfFirst gives -1 when no row is selected, which becomes row 0; for text that is the
        // off row.
        val checked = options.indexOfFirst { it.selected }.coerceAtLeast(0)
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(names, checked) { dialog, which ->
                applySelection(player, trackType, options[which])
                dialog.dismiss()
            }
            .create()
    }

    private fun buildOptions(
        context: Context,
        player: ExoPlayer,
        trackType: Int
    ): List<TrackOption> {
        val options = mutableListOf<TrackOption>()
        // The off entry sits first with no group and track index -1. applySelection never reads
        // those, because disable is set.
        if (trackType == C.TRACK_TYPE_TEXT) {
            val disabled = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
            options += TrackOption(
                label = context.getString(R.string.fork_exo_subs_off),
                mediaTrackGroup = null,
                trackIndex = -1,
                selected = disabled,
                disable = true
            )
        }

        player.currentTracks.groups.forEach { group ->
            if (group.type != trackType || !group.isSupported) return@forEach
            for (trackIndex in 0 until group.length) {
                val format: Format = group.getTrackFormat(trackIndex)
                options += TrackOption(
                    label = formatLabel(context, format, trackType),
                    mediaTrackGroup = group.mediaTrackGroup,
                    trackIndex = trackIndex,
                    selected = group.isTrackSelected(trackIndex)
                )
            }
        }
        return options
    }

    private fun applySelection(player: ExoPlayer, trackType: Int, option: TrackOption) {
        // Clearing this type's overrides leaves at most the one added below, and passing
        // disable=false turns a type that was switched off back on.
        val builder = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(trackType)
            .setTrackTypeDisabled(trackType, option.disable)

        if (!option.disable) {
            // The group as it was when the dialog was built: tracks that changed meanwhile leave
            // the override without a match instead of pointing it at another group.
            option.mediaTrackGroup?.let { builder.addOverride(TrackSelectionOverride(it, option.trackIndex)) }
        }

        player.trackSelectionParameters = builder.build()
    }

    private fun formatLabel(context: Context, format: Format, trackType: Int): String {
        val parts = mutableListOf<String>()
        // Example: label "Main", language "en", 6 channels, bitrate 384000, English UI gives "Main
        // · English · 6ch · 384kbps"; a label equal to the language name appears once because of
        // distinct().
        format.label?.takeIf { it.isNotBlank() }?.let(parts::add)
        format.language?.takeIf { it.isNotBlank() }?.let { code ->
            val locale = context.resources.configuration.locales[0]
            // When the locale gives no display name, the raw language code is shown.
            val name = Locale(code).getDisplayLanguage(locale).ifBlank { code }
            parts += name
        }
        if (trackType == C.TRACK_TYPE_VIDEO && format.height > 0) {
            parts += "${format.height}p"
        }
        if (trackType == C.TRACK_TYPE_AUDIO && format.channelCount > 0) {
            parts += "${format.channelCount}ch"
        }
        if (trackType == C.TRACK_TYPE_AUDIO && format.bitrate > 0) {
            // Integer division truncates: 127999 bps shows as 127kbps.
            parts += "${format.bitrate / 1000}kbps"
        }
        return parts.distinct().joinToString(" · ").ifBlank {
            context.getString(R.string.fork_exo_track_default)
        }
    }

    private data class TrackOption(
        val label: String,
        val mediaTrackGroup: TrackGroup?,
        val trackIndex: Int,
        val selected: Boolean,
        val disable: Boolean = false
    )
}
