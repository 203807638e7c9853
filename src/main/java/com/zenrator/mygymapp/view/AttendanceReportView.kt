/*
 * Builds an attendance report screen with a date-range picker, three summary figures and a table
 * of attendance rows. Every refresh goes through generate(), which reads both pickers, asks
 * AttendanceService for the rows and the record count, and writes the results into the rows list
 * and the three string properties. The labels and the table are bound to that shared state, so
 * they update without being rebuilt. The report is regenerated on each docking, on the Generar
 * button, and after sample data is inserted.
 */
package com.zenrator.mygymapp.view

import com.zenrator.mygymapp.service.AttendanceRow
import com.zenrator.mygymapp.service.AttendanceService
import com.zenrator.mygymapp.service.ColumnWidths
import javafx.beans.property.SimpleStringProperty
import javafx.collections.ObservableList
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.FontWeight
import tornadofx.*
import java.time.LocalDate
import java.time.temporal.ChronoUnit

class AttendanceReportView : View("Asistencias") {
    /**
     * Backs the table directly, so replacing its contents in generate() is enough to redraw the
     * rows.
     */
    private val rows: ObservableList<AttendanceRow> = observableListOf()
    /**
     * Bound to the summary labels below and overwritten by generate() with plain text.
     */
    private val totalLabel = stringProperty("0")
    private val uniqueLabel = stringProperty("0")
    private val avgLabel = stringProperty("0.0")
    /**
     * Both pickers start at today, so the first report covers a single day.
     */
    private val fromPicker = DatePicker(LocalDate.now())
    private val toPicker = DatePicker(LocalDate.now())

    override val root: VBox = vbox {
        paddingAll = 15
        spacing = 10.0

        label("Reporte de Asistencias") {
            style { fontSize = 20.px; fontWeight = FontWeight.BOLD }
        }

        hbox {
            spacing = 15.0
            alignment = Pos.CENTER_LEFT
            label("Desde:") { style { fontSize = 14.px } }
            add(fromPicker)
            label("Hasta:") { style { fontSize = 14.px } }
            add(toPicker)
            button("Generar") {
                style { fontWeight = FontWeight.BOLD }
                action { generate() }
            }
            button("Cargar datos de ejemplo") { action { seedAndGenerate() } }
        }

        separator()

        hbox {
            spacing = 20.0
            alignment = Pos.CENTER
            vbox {
                alignment = Pos.CENTER
                paddingAll = 10
                label("Registros") { style { fontSize = 12.px } }
                label(totalLabel) { style { fontSize = 24.px; fontWeight = FontWeight.BOLD } }
            }
            vbox {
                alignment = Pos.CENTER
                paddingAll = 10
                label("Miembros unicos") { style { fontSize = 12.px } }
                label(uniqueLabel) { style { fontSize = 24.px; fontWeight = FontWeight.BOLD } }
            }
            vbox {
                alignment = Pos.CENTER
                paddingAll = 10
                label("Promedio/dia") { style { fontSize = 12.px } }
                label(avgLabel) { style { fontSize = 24.px; fontWeight = FontWeight.BOLD } }
            }
        }

        separator()

        // The table shares the rows list instead of copying it.
        val table = TableView(rows)
        table.placeholder = Label("Sin asistencias en el rango seleccionado")

        arrayOf(
            TableColumn<AttendanceRow, String>("Fecha").apply {
                setCellValueFactory { SimpleStringProperty(it.value.date) }
                prefWidth = 120.0
            },
            TableColumn<AttendanceRow, String>("Hora").apply {
                setCellValueFactory { SimpleStringProperty(it.value.time) }
                prefWidth = 90.0
            },
            TableColumn<AttendanceRow, String>("Miembro").apply {
                // This column has no preferred width, unlike the other two.
                setCellValueFactory { SimpleStringProperty(it.value.name) }
            }
        ).forEach { table.columns.add(it) }

        table.vgrow = Priority.ALWAYS
        // Receives the table together with the key "attendance".
        ColumnWidths.bind(table, "attendance")
        add(table)
    }

    private fun generate() {
        // A cleared picker falls back to today instead of failing.
        val from = fromPicker.value ?: LocalDate.now()
        val to = toPicker.value ?: LocalDate.now()
        // Swaps a reversed range, so picking the 10th then the 1st queries the 1st to the 10th.
        val (lo, hi) = if (from <= to) from to to else to to from
        val fromStr = lo.toString()
        val toStr = hi.toString()
        val list = AttendanceService.listForRange(fromStr, toStr)
        rows.setAll(list)
        // The total comes from its own count call, while the unique count is taken from the listed
        // rows.
        val total = AttendanceService.countRecordsForRange(fromStr, toStr)
        val unique = list.map { it.clientId }.distinct().size
        // Counts both ends of the range: the same day gives 1, and the 1st to the 10th gives 10.
        val days = ChronoUnit.DAYS.between(lo, hi) + 1
        // For example, 25 records over 10 days gives 2.5.
        val avg = if (days > 0) total.toDouble() / days else 0.0
        totalLabel.value = total.toString()
        uniqueLabel.value = unique.toString()
        // String.format uses the default locale, so the decimal separator may be a comma.
        avgLabel.value = String.format("%.1f", avg)
    }

    private fun seedAndGenerate() {
        AttendanceService.seedSampleAttendances()
        // Regenerates with the currently picked range, so new sample rows appear only if they fall
        // inside it.
        generate()
        // The alert is modal and blocks until the user closes it.
        Alert(Alert.AlertType.INFORMATION).apply {
            headerText = "Datos de ejemplo insertados y reporte actualizado"
        }.showAndWait()
    }

    /**
     * Refreshes the report each time the view is docked, not only the first time.
     */
    override fun onDock() {
        generate()
    }
}
