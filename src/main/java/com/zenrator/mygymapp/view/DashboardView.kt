/*
 * Shows the figures for one month and today's collection list. Choosing a month in the box runs
 * showMonth through its listener. showMonth formats membership, product and total income to two
 * decimals, counts attending members over the month's days and loads that month's sales. Each time
 * the tab is shown, onTabSelected rebuilds the month choices from the data's month range up to the
 * current month, keeps the chosen month and reloads the clients to collect.
 */
package com.zenrator.mygymapp.view

import com.zenrator.mygymapp.model.Client
import com.zenrator.mygymapp.model.ProductSale
import com.zenrator.mygymapp.service.AttendanceService
import com.zenrator.mygymapp.service.ColumnWidths
import com.zenrator.mygymapp.service.PaymentService
import com.zenrator.mygymapp.service.PaymentService.PaymentStatus
import com.zenrator.mygymapp.service.ProductSaleService
import com.zenrator.mygymapp.service.ProductService
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.collections.ObservableList
import javafx.event.EventTarget
import javafx.geometry.Pos
import javafx.scene.control.ComboBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.text.FontWeight
import tornadofx.*
import java.time.YearMonth

/** The month's income, attendance and sales, and the clients to collect today. */
class DashboardView : View("Inicio") {
    private val monthBox = ComboBox<YearMonth>()
    private val membershipIncome = stringProperty("0.00")
    private val productIncome = stringProperty("0.00")
    private val totalIncome = stringProperty("0.00")
    private val attended = stringProperty("0")
    private val sales: ObservableList<ProductSale> = observableListOf()
    /**
     * Each entry pairs a client with its payment status.
     */
    private val toCollect: ObservableList<Pair<Client, PaymentStatus>> = observableListOf()

    override val root: VBox = vbox {
        paddingAll = 15
        spacing = 10.0

        label("Resumen del Mes") {
            style { fontSize = 20.px; fontWeight = FontWeight.BOLD }
        }

        hbox {
            spacing = 15.0
            alignment = Pos.CENTER_LEFT
            label("Mes:") { style { fontSize = 14.px } }
            add(monthBox)
        }

        separator()

        hbox {
            spacing = 20.0
            alignment = Pos.CENTER
            figure("Membresías", membershipIncome)
            figure("Productos", productIncome)
            figure("Ingreso total", totalIncome)
            figure("Miembros que asistieron", attended)
        }

        separator()

        hbox {
            spacing = 10.0
            vgrow = Priority.ALWAYS
            vbox {
                spacing = 5.0
                hgrow = Priority.ALWAYS
                label("Ventas del mes") { style { fontSize = 14.px } }
                tableview(sales) {
                    column<ProductSale, String>("Producto") {
                        SimpleStringProperty(ProductService.findById(it.value.productId)?.name ?: "")
                    }
                    readonlyColumn("Cantidad", ProductSale::quantity)
                    readonlyColumn("Total", ProductSale::total)
                    readonlyColumn("Fecha", ProductSale::soldAt)
                    vgrow = Priority.ALWAYS
                    ColumnWidths.bind(this, "monthSales")
                }
            }
            vbox {
                spacing = 5.0
                hgrow = Priority.ALWAYS
                label("Clientes por cobrar hoy") { style { fontSize = 14.px } }
                tableview(toCollect) {
                    column<Pair<Client, PaymentStatus>, String>("Cliente") { SimpleStringProperty(it.value.first.name) }
                    column<Pair<Client, PaymentStatus>, String>("Día de pago") {
                        SimpleStringProperty(it.value.first.paymentDay.toString())
                    }
                    column<Pair<Client, PaymentStatus>, String>("Estado") { SimpleStringProperty(it.value.second.name) }
                    vgrow = Priority.ALWAYS
                    ColumnWidths.bind(this, "toCollect")
                }
            }
        }

        // A null month, as when the box is emptied, is ignored.
        monthBox.valueProperty().onChange { month -> month?.let { showMonth(it) } }
    }

    /**
     * Adds a centred card with a small title over the value in large bold type; the value label
     * stays bound to the property.
     */
    private fun EventTarget.figure(title: String, value: StringProperty) = vbox {
        alignment = Pos.CENTER
        paddingAll = 10
        label(title) { style { fontSize = 12.px } }
        label(value) { style { fontSize = 24.px; fontWeight = FontWeight.BOLD } }
    }

    private fun showMonth(month: YearMonth) {
        // Months are keyed as yyyy-MM strings, the same form payments use for the month they pay
        // for.
        val key = month.toString()
        val memberships = PaymentService.monthlyIncome(key)
        val products = ProductSaleService.totalForMonth(key)
        membershipIncome.value = String.format("%.2f", memberships)
        productIncome.value = String.format("%.2f", products)
        // The total is the plain sum: 400.0 in memberships and 45.0 in products show as "445.00".
        totalIncome.value = String.format("%.2f", memberships + products)
        // Spans the first to the last day of the month, e.g. 28 days for a non-leap February; the
        // service counts distinct members, not visits.
        attended.value = AttendanceService.countForDateRange(month.atDay(1).toString(), month.atEndOfMonth().toString()).toString()
        sales.setAll(ProductSaleService.salesForMonth(key))
    }

    /** Rebuilds the month list from the data, keeping the chosen month, and reloads every figure. */
    override fun onTabSelected() {
        val (first, last) = PaymentService.monthRange()
        val now = YearMonth.now()
        // The list always reaches the current month, even when the data stops earlier or there is
        // none.
        val end = maxOf(last ?: now, now)
        val chosen = monthBox.value ?: now
        // Builds consecutive months from the earliest month with data, or from now, up to end
        // inclusive; with data starting two months ago and none later, the box holds three months.
        monthBox.items.setAll(generateSequence(first ?: now) { it.plusMonths(1) }.takeWhile { it <= end }.toList())
        // Setting a new month shows it through the listener; the same month is shown again here.
        if (monthBox.value == chosen) showMonth(chosen) else monthBox.value = chosen
        // Recomputed on every visit because it depends on today's day and on payments.
        toCollect.setAll(PaymentService.clientsToCollect())
    }
}
