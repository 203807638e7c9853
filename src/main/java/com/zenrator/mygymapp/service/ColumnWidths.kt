/*
 * Saves and restores TableView column widths through SettingsService, under keys of the form
 * "col:<tableKey>:<column text>". bind applies any saved widths first, then watches each column's
 * width and passes every change to a per-column debounce timer, so only a settled width is
 * written.
 */
package com.zenrator.mygymapp.service

import javafx.animation.PauseTransition
import javafx.scene.control.TableView
import javafx.util.Duration

object ColumnWidths {

    private const val PREFIX = "col"

    fun restore(tableView: TableView<*>, tableKey: String) {
        for (col in tableView.columns) {
            val colName = col.text ?: continue
            val key = "$PREFIX:$tableKey:$colName"
            val saved = SettingsService.get(key) ?: continue
            val width = saved.toDoubleOrNull() ?: continue
            // Saved widths of 20 or less are ignored and the column keeps its current preferred
            // width. For example, "15" is skipped and "120" is applied.
            if (width > 20) {
                col.prefWidth = width
            }
        }
    }

    fun bind(tableView: TableView<*>, tableKey: String) {
        restore(tableView, tableKey)
        for (col in tableView.columns) {
            // Columns with null text are skipped here as well, so they are never restored or
            // saved.
            val colName = col.text ?: continue
            col.widthProperty().addListener { _, _, newWidth ->
                scheduleSave(tableKey, colName, newWidth.toDouble())
            }
        }
    }

    private val debounceTimers = mutableMapOf<String, PauseTransition>()

    // Debounced: only the last width within 2 seconds is persisted
    private fun scheduleSave(tableKey: String, colName: String, width: Double) {
        val timerKey = "$tableKey:$colName"
        // Stopping the pending timer for this column cancels its save. The new timer replaces it
        // in the map, so each column has at most one timer.
        debounceTimers[timerKey]?.stop()
        val timer = PauseTransition(Duration.seconds(2.0))
        timer.setOnFinished {
            val key = "$PREFIX:$tableKey:$colName"
            // The width is cut to an Int before saving. For example, 120.7 is stored as "120", and
            // restore reads it back as 120.0.
            SettingsService.set(key, width.toInt().toString())
        }
        debounceTimers[timerKey] = timer
        timer.playFromStart()
    }
}
