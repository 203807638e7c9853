/*
 * Lists every membership type, active or not, and edits them through one form. Selecting a row
 * copies its name, price and frequency into the form. Nuevo and Guardar validate the form and then
 * create or update a type, and Desactivar retires the selected type. Each change reloads the
 * table.
 */
package com.zenrator.mygymapp.view

import com.zenrator.mygymapp.model.MembershipType
import com.zenrator.mygymapp.service.ColumnWidths
import com.zenrator.mygymapp.service.MembershipTypeService
import javafx.collections.ObservableList
import javafx.geometry.Pos
import javafx.scene.control.ComboBox
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.FontWeight
import tornadofx.*

/** Membership types: list, add, reprice and deactivate. */
class MembershipTypesView : View("Membresías") {
    private val types: ObservableList<MembershipType> = observableListOf()
    private val nameField = TextField()
    private val priceField = TextField()
    // Offers two fixed frequency choices, with Mensual preselected for new types.
    private val frequencyBox = ComboBox(observableListOf("Mensual", "Por día")).apply { value = "Mensual" }
    private lateinit var table: TableView<MembershipType>

    override val root: VBox = vbox {
        paddingAll = 15
        spacing = 10.0

        label("Tipos de Membresía") {
            style { fontSize = 20.px; fontWeight = FontWeight.BOLD }
        }

        hbox {
            spacing = 10.0
            alignment = Pos.CENTER_LEFT
            label("Nombre:")
            add(nameField)
            label("Precio:")
            add(priceField)
            label("Frecuencia:")
            add(frequencyBox)
        }

        hbox {
            spacing = 10.0
            button("Nuevo") { action { save(null) } }
            button("Guardar") { action { selected()?.let { save(it) } } }
            button("Desactivar") {
                action { selected()?.let { MembershipTypeService.deactivate(it.id); refresh() } }
            }
        }

        table = tableview(types) {
            readonlyColumn("Nombre", MembershipType::name)
            readonlyColumn("Precio", MembershipType::price)
            readonlyColumn("Frecuencia", MembershipType::frequency)
            readonlyColumn("Activa", MembershipType::active)
            vgrow = Priority.ALWAYS
            ColumnWidths.bind(this, "membershipTypes")
            // A cleared selection leaves the form as it was, so its values can seed a new type.
            selectionModel.selectedItemProperty().onChange { type ->
                if (type != null) {
                    nameField.text = type.name
                    priceField.text = type.price.toString()
                    frequencyBox.value = type.frequency
                }
            }
        }
    }

    // Yields the selected type, or warns and yields null so the button does nothing.
    private fun selected() = table.selectedItem ?: null.also { warning("Seleccione una membresía de la lista") }

    /** Creates a type, or updates [type] keeping its active flag. */
    private fun save(type: MembershipType?) {
        val name = nameField.text.trim()
        val price = priceField.text.trim().toDoubleOrNull()
        if (name.isEmpty() || price == null) {
            warning("Escriba un nombre y un precio numérico")
            return
        }
        if (type == null) MembershipTypeService.create(MembershipType(name = name, price = price, frequency = frequencyBox.value))
        else MembershipTypeService.update(type.copy(name = name, price = price, frequency = frequencyBox.value))
        refresh()
    }

    private fun refresh() {
        // findAll includes inactive types; the Activa column tells them apart.
        types.setAll(MembershipTypeService.findAll())
    }

    // Runs when the view is docked, loading the list before it is first used.
    override fun onDock() {
        refresh()
    }
}
