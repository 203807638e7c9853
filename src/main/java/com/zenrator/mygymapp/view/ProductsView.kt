/*
 * Maintains the product catalogue and records sales from it. The upper form creates, reprices or
 * deactivates products picked from the table. The lower form sells by product name: choosing a
 * listed name fills in its price, and typing an unknown name creates that product at the given
 * unit price. Every change goes through refresh, which reloads the catalogue, the active names
 * offered for sale and today's sales.
 */
package com.zenrator.mygymapp.view

import com.zenrator.mygymapp.model.Product
import com.zenrator.mygymapp.model.ProductSale
import com.zenrator.mygymapp.service.ColumnWidths
import com.zenrator.mygymapp.service.ProductSaleService
import com.zenrator.mygymapp.service.ProductService
import javafx.beans.property.SimpleStringProperty
import javafx.collections.ObservableList
import javafx.geometry.Pos
import javafx.scene.control.ComboBox
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.FontWeight
import tornadofx.*

/** Products (list, add, reprice, deactivate) and today's product sales. */
class ProductsView : View("Productos") {
    private val products: ObservableList<Product> = observableListOf()
    private val sales: ObservableList<ProductSale> = observableListOf()
    private val nameField = TextField()
    private val priceField = TextField()
    // Editable, so a name not yet in the list can be typed; it holds names, not Product objects.
    private val saleProductBox = ComboBox<String>().apply { isEditable = true }
    private val quantityField = TextField("1").apply { prefColumnCount = 4 }
    private val unitPriceField = TextField().apply { prefColumnCount = 6 }
    private val methodField = TextField("efectivo").apply { prefColumnCount = 8 }
    private lateinit var table: TableView<Product>

    override val root: VBox = vbox {
        paddingAll = 15
        spacing = 10.0

        label("Productos") {
            style { fontSize = 20.px; fontWeight = FontWeight.BOLD }
        }

        hbox {
            spacing = 10.0
            alignment = Pos.CENTER_LEFT
            label("Nombre:")
            add(nameField)
            label("Precio:")
            add(priceField)
            button("Nuevo") { action { save(null) } }
            button("Guardar") { action { selected()?.let { save(it) } } }
            button("Desactivar") { action { selected()?.let { ProductService.deactivate(it.id); refresh() } } }
        }

        table = tableview(products) {
            readonlyColumn("Nombre", Product::name)
            readonlyColumn("Precio", Product::price)
            readonlyColumn("Activo", Product::active)
            vgrow = Priority.ALWAYS
            ColumnWidths.bind(this, "products")
            // A cleared selection leaves the form untouched.
            selectionModel.selectedItemProperty().onChange { product ->
                if (product != null) {
                    nameField.text = product.name
                    priceField.text = product.price.toString()
                }
            }
        }

        separator()

        hbox {
            spacing = 10.0
            alignment = Pos.CENTER_LEFT
            label("Producto:")
            add(saleProductBox)
            label("Cantidad:")
            add(quantityField)
            label("Precio unitario:")
            add(unitPriceField)
            label("Método:")
            add(methodField)
            button("Vender") {
                style { fontWeight = FontWeight.BOLD }
                action { sell() }
            }
        }

        label("Ventas de hoy") { style { fontSize = 14.px } }
        tableview(sales) {
            column<ProductSale, String>("Producto") {
                SimpleStringProperty(ProductService.findById(it.value.productId)?.name ?: "")
            }
            readonlyColumn("Cantidad", ProductSale::quantity)
            readonlyColumn("Precio unitario", ProductSale::unitPrice)
            readonlyColumn("Total", ProductSale::total)
            readonlyColumn("Método", ProductSale::paymentMethod)
            // Shows only the last eight characters of the sale time, e.g. its hh:mm:ss.
            column<ProductSale, String>("Hora") { SimpleStringProperty(it.value.soldAt.takeLast(8)) }
            vgrow = Priority.ALWAYS
            ColumnWidths.bind(this, "todaySales")
        }

        // Picking a listed product fills its price.
        saleProductBox.valueProperty().onChange { name ->
            products.find { it.active && it.name == name }?.let { unitPriceField.text = it.price.toString() }
        }
    }

    // Yields the selected product, or warns and yields null so the action is skipped.
    private fun selected() = table.selectedItem ?: null.also { warning("Seleccione un producto de la lista") }

    /** Creates a product, or updates [product] keeping its active flag. */
    private fun save(product: Product?) {
        val name = nameField.text.trim()
        val price = priceField.text.trim().toDoubleOrNull()
        if (name.isEmpty() || price == null) {
            warning("Escriba un nombre y un precio numérico")
            return
        }
        // copy keeps the id, so the update targets the selected product.
        if (product == null) ProductService.create(Product(name = name, price = price))
        else ProductService.update(product.copy(name = name, price = price))
        refresh()
    }

    /** Sells a listed product, or creates the product whose name was typed. */
    private fun sell() {
        // Read from the editor rather than the value, so text typed but not yet committed is still
        // used.
        val name = saleProductBox.editor.text.trim()
        // The quantity must be a whole number: "1.5" fails toIntOrNull and leads to the warning.
        val quantity = quantityField.text.trim().toIntOrNull()
        val unitPrice = unitPriceField.text.trim().toDoubleOrNull()
        if (name.isEmpty() || quantity == null || unitPrice == null) {
            warning("Escriba el producto, una cantidad y un precio numéricos")
            return
        }
        // Gives the id of the product with this name, or of one newly made at this unit price.
        val productId = ProductService.findOrCreate(name, unitPrice)
        // The total is computed here as quantity times unit price, e.g. 3 times 15.0 gives 45.0.
        ProductSaleService.register(productId, quantity, unitPrice, quantity * unitPrice, methodField.text.trim())
        // Refresh also brings a product created by this sale into the catalogue and the name list.
        refresh()
    }

    private fun refresh() {
        products.setAll(ProductService.findAll())
        // Only active products are offered for sale, by name.
        saleProductBox.items.setAll(ProductService.findAllActive().map { it.name })
        sales.setAll(ProductSaleService.todaySales())
    }

    // Loads all three lists when the view is docked.
    override fun onDock() {
        refresh()
    }
}
