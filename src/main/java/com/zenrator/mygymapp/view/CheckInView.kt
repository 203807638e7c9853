/*
 * Checks a member in by fingerprint and lists today's check-ins. The button starts an asynchronous
 * capture. Its callback matches the print to a client, refuses a second check-in on the same day,
 * and otherwise records one under today's ISO date and reloads the table. Every outcome is
 * reported in the message label, and the table is reloaded each time the tab is shown.
 */
package com.zenrator.mygymapp.view

import com.zenrator.mygymapp.service.AttendanceService
import com.zenrator.mygymapp.service.ClientService
import com.zenrator.mygymapp.service.ColumnWidths
import com.zenrator.mygymapp.service.FingerprintService
import com.zenrator.mygymapp.service.PaymentService
import javafx.beans.property.SimpleStringProperty
import javafx.collections.ObservableList
import javafx.geometry.Pos
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.FontWeight
import tornadofx.*
import java.time.LocalDate

/** Check-in by fingerprint, and today's check-ins (client id, stored check-in time). */
class CheckInView : View("Entrada") {
    /**
     * Each row is a client id and the stored check-in time, as AttendanceService.listForDate
     * returns them.
     */
    private val rows: ObservableList<Pair<Long, String>> = observableListOf()
    private val message = stringProperty("Pulse \"Registrar entrada\" y ponga el dedo en el lector")

    override val root: VBox = vbox {
        paddingAll = 15
        spacing = 10.0

        label("Registro de Entrada") {
            style { fontSize = 20.px; fontWeight = FontWeight.BOLD }
        }

        hbox {
            spacing = 15.0
            alignment = Pos.CENTER_LEFT
            button("Registrar entrada") {
                style { fontWeight = FontWeight.BOLD }
                action { checkIn() }
            }
            label(message) { style { fontSize = 16.px } }
        }

        separator()

        label("Entradas de hoy") { style { fontSize = 14.px } }
        tableview(rows) {
            column<Pair<Long, String>, String>("Cliente") {
                SimpleStringProperty(ClientService.findById(it.value.first)?.name ?: "")
            }
            // Keeps only the last eight characters, e.g. the hh:mm:ss at the end of the stored
            // time.
            column<Pair<Long, String>, String>("Hora") { SimpleStringProperty(it.value.second.takeLast(8)) }
            vgrow = Priority.ALWAYS
            ColumnWidths.bind(this, "checkIns")
        }
    }

    private fun checkIn() {
        message.value = "Ponga el dedo en el lector..."
        FingerprintService.captureFingerprintAsync { data ->
            val client = data?.let { ClientService.findByFingerprint(it) }
            // Branches are tried in order: a failed read, an unknown print, a repeat check-in
            // today, then a new check-in.
            message.value = when {
                data == null -> "No se pudo leer la huella"
                client == null -> "Huella no reconocida"
                AttendanceService.hasCheckedInToday(client.id) -> "${client.name} ya registró su entrada hoy"
                else -> {
                    AttendanceService.recordCheckIn(client.id, LocalDate.now().toString())
                    // Reloads so the new check-in appears in the table right away.
                    refresh()
                    "Bienvenido, ${client.name} — estado de pago: ${PaymentService.paymentStatus(client)}"
                }
            }
        }
    }

    private fun refresh() {
        rows.setAll(AttendanceService.listForDate(LocalDate.now().toString()))
    }

    override fun onTabSelected() {
        refresh()
    }
}
