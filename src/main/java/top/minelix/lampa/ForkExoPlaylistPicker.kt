package top.minelix.lampa

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Single-choice dialog over the playlist, the current item checked, each with its progress. */
object ForkExoPlaylistPicker {

    data class Item(
        val title: String,
        val index: Int,
        val progressPercent: Int,
        val current: Boolean,
    )

    fun buildDialog(context: Context, items: List<Item>, onSelect: (Int) -> Unit): AlertDialog? {
        if (items.isEmpty()) return null
        val labels = items.map { item ->
            if (item.progressPercent > 0) "${item.title} · ${item.progressPercent}%" else item.title
        }.toTypedArray()
        val checked = items.indexOfFirst { it.current }.coerceAtLeast(0)
        return AlertDialog.Builder(context)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                onSelect(items[which].index)
            }
            .create()
    }
}
