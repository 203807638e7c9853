/*
 * Manages gym members from one form and two tables. Picking a row in the client table fills the
 * form, the payment amount and that client's payment history. The buttons then create, update,
 * activate or deactivate the selected client, enrol its fingerprint or take its payment. Each
 * write ends in refresh, which reloads the list and reselects the same client by id. Membership
 * choices are reloaded from the active types whenever the tab is shown.
 */
package com.zenrator.mygymapp.view

import com.zenrator.mygymapp.model.Client
import com.zenrator.mygymapp.model.MembershipType
import com.zenrator.mygymapp.model.Payment
import com.zenrator.mygymapp.service.ClientService
import com.zenrator.mygymapp.service.ColumnWidths
import com.zenrator.mygymapp.service.FingerprintService
import com.zenrator.mygymapp.service.MembershipTypeService
import com.zenrator.mygymapp.service.PaymentService
import com.zenrator.mygymapp.service.SettingsService
import javafx.beans.property.SimpleStringProperty
import javafx.collections.ObservableList
import javafx.geometry.Pos
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.FontWeight
import tornadofx.*
import java.time.LocalDate
import java.time.YearMonth

/** Members: register, edit, (de)activate, enrol a fingerprint and take payments. */
class ClientsView : View("Clientes") {
    private val clients: ObservableList<Client> = observableListOf()
    private val payments: ObservableList<Payment> = observableListOf()
    private val nameField = TextField()
    private val datePicker = DatePicker(LocalDate.now())
    /**
     * Lists membership types by name; its items are only filled in onTabSelected.
     */
    private val typeBox = ComboBox<MembershipType>().apply { cellFormat { text = it.name } }
    private val amountField = TextField()
    private val monthField = TextField(YearMonth.now().toString())
    private val methodField = TextField("efectivo")
    private val fingerprintLabel = stringProperty("")
    /**
     * Assigned while the root is built, before any button can call selected or refresh.
     */
    private lateinit var table: TableView<Client>

    override val root: VBox = vbox {
        paddingAll = 15
        spacing = 10.0

        label("Clientes") {
            style { fontSize = 20.px; fontWeight = FontWeight.BOLD }
        }

        hbox {
            spacing = 10.0
            alignment = Pos.CENTER_LEFT
            label("Nombre:")
            add(nameField)
            label("Registro:")
            add(datePicker)
            label("Membresía:")
            add(typeBox)
        }

        hbox {
            spacing = 10.0
            alignment = Pos.CENTER_LEFT
            button("Nuevo") { action { save(null) } }
            button("Guardar") { action { selected()?.let { save(it) } } }
            button("Activar") { action { selected()?.let { ClientService.activate(it.id); refresh() } } }
            button("Desactivar") { action { selected()?.let { ClientService.deactivate(it.id); refresh() } } }
            button("Registrar huella") { action { selected()?.let { enroll(it) } } }
            label(fingerprintLabel)
        }

        table = tableview(clients) {
            readonlyColumn("Nombre", Client::name)
            readonlyColumn("Registro", Client::registrationDate)
            readonlyColumn("Día de pago", Client::paymentDay)
            // Looked up per cell; a client with no type or an unknown type shows an empty cell.
            column<Client, String>("Membresía") {
                SimpleStringProperty(it.value.membershipTypeId?.let { id -> MembershipTypeService.findById(id)?.name } ?: "")
            }
            column<Client, String>("Estado de pago") {
                SimpleStringProperty(PaymentService.paymentStatus(it.value).name)
            }
            readonlyColumn("Activo", Client::active)
            vgrow = Priority.ALWAYS
            ColumnWidths.bind(this, "clients")
            // A selection change drives show; a cleared selection passes null, which empties the
            // payment history.
            selectionModel.selectedItemProperty().onChange { show(it) }
        }

        separator()

        hbox {
            spacing = 10.0
            alignment = Pos.CENTER_LEFT
            label("Monto:")
            add(amountField)
            label("Mes (aaaa-mm):")
            add(monthField)
            label("Método:")
            add(methodField)
            button("Registrar pago") { action { selected()?.let { pay(it) } } }
        }

        tableview(payments) {
            readonlyColumn("Mes", Payment::paidForMonth)
            readonlyColumn("Monto", Payment::amount)
            readonlyColumn("Método", Payment::paymentMethod)
            readonlyColumn("Pagado el", Payment::paidAt)
            prefHeight = 150.0
            ColumnWidths.bind(this, "payments")
        }
    }

    /**
     * Returns the selected client, or shows a warning and returns null, so every caller skips its
     * action when nothing is selected.
     */
    private fun selected() = table.selectedItem ?: null.also { warning("Seleccione un cliente de la lista") }

    /** Fills the form, the default amount and the payment history for the selected client. */
    private fun show(client: Client?) {
        payments.setAll(client?.let { PaymentService.paymentsForClient(it.id) } ?: emptyList())
        if (client == null) return
        nameField.text = client.name
        datePicker.value = client.registrationDate
        typeBox.value = client.membershipTypeId?.let { MembershipTypeService.findById(it) }
        // The amount falls back from the type's price to the stored monthly_fee and then to empty:
        // a type priced 350.0 gives "350.0", and no type gives the setting as stored.
        amountField.text = (typeBox.value?.price?.toString() ?: SettingsService.get("monthly_fee")) ?: ""
    }

    /** Creates a client, or updates [client]; the payment day follows the registration date. */
    private fun save(client: Client?) {
        val name = nameField.text.trim()
        if (name.isEmpty()) {
            warning("El nombre no puede estar vacío")
            return
        }
        // An empty date picker counts as today.
        val date = datePicker.value ?: LocalDate.now()
        // An id of 0 is passed when creating; the membership is whatever the box holds, possibly
        // none.
        val edited = Client(id = client?.id ?: 0, name = name, registrationDate = date,
            paymentDay = Client.paymentDayFrom(date), membershipTypeId = typeBox.value?.id)
        if (client == null) ClientService.create(edited) else ClientService.update(edited)
        refresh()
    }

    private fun enroll(client: Client) {
        fingerprintLabel.value = "Ponga el dedo en el lector"
        // The first lambda receives progress messages for the label; the second gets the enrolled
        // data, or null when enrolment failed.
        FingerprintService.enrollFingerprintAsync({ fingerprintLabel.value = it }) { data ->
            if (data == null) {
                fingerprintLabel.value = ""
                warning("No se registró la huella de ${client.name}")
            } else {
                ClientService.updateFingerprint(client.id, data)
                fingerprintLabel.value = "Huella registrada: ${client.name}"
            }
        }
    }

    private fun pay(client: Client) {
        val amount = amountField.text.trim().toDoubleOrNull()
        // YearMonth.parse takes only yyyy-MM, so a month typed without its leading zero is
        // rejected here instead of being stored.
        val month = runCatching { YearMonth.parse(monthField.text.trim()) }.getOrNull()
        if (amount == null || month == null) {
            warning("Escriba un monto numérico y el mes como aaaa-mm")
            return
        }
        // The parsed month is written back in its canonical yyyy-MM form; the method text is
        // stored as typed.
        PaymentService.registerPayment(client.id, amount, month.toString(), methodField.text.trim())
        refresh()
    }

    /** Reloads the list, keeping the selected client selected. */
    private fun refresh() {
        // The id is read first because replacing the items loses the selection, and the reloaded
        // rows are new objects, so they are matched by id.
        val id = table.selectedItem?.id
        clients.setAll(ClientService.findAll())
        // Forces the computed columns, such as payment status and membership name, to be
        // recalculated.
        table.refresh()
        clients.find { it.id == id }?.let { table.selectionModel.select(it) }
    }

    /** Runs each time the tab is shown, so new or retired membership types show at once. */
    override fun onTabSelected() {
        // Only active types are offered as new choices.
        typeBox.items.setAll(MembershipTypeService.findAllActive())
        refresh()
    }
}
