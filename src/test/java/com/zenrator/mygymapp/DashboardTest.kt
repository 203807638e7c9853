/*
 * Checks the PaymentService queries behind the dashboard, namely the month range, monthly income
 * and the clients to collect, each on a freshly reset database.
 */
package com.zenrator.mygymapp

import com.zenrator.mygymapp.model.Product
import com.zenrator.mygymapp.service.AttendanceService
import com.zenrator.mygymapp.service.PaymentService
import com.zenrator.mygymapp.service.PaymentService.PaymentStatus.POR_COBRAR
import com.zenrator.mygymapp.service.ProductSaleService
import com.zenrator.mygymapp.service.ProductService
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.YearMonth

class DashboardTest {
    private val today = LocalDate.now()

    @BeforeEach
    fun reset() = TestDb.reset()

    @Test
    fun `monthRange spans the months of payments, sales and attendance`() {
        // With no data at all, both ends of the range are null.
        assertEquals(null to null, PaymentService.monthRange())
        val ana = TestDb.client("Ana", 1)
        PaymentService.registerPayment(ana, 350.0, "2025-03")
        AttendanceService.recordCheckIn(ana, "2024-11-20")
        ProductSaleService.register(ProductService.create(Product(name = "Agua", price = 15.0)), 1, 15.0, 15.0, "efectivo")
        // The check-in sets the earliest month; the sale, stamped now, sets the latest, beyond the
        // payment's month.
        assertEquals(YearMonth.of(2024, 11) to YearMonth.now(), PaymentService.monthRange())
    }

    @Test
    fun `monthlyIncome sums the payments for the month paid for`() {
        val ana = TestDb.client("Ana", 1)
        PaymentService.registerPayment(ana, 350.0, "2025-03")
        PaymentService.registerPayment(TestDb.client("Beto", 1), 50.0, "2025-03")
        PaymentService.registerPayment(ana, 300.0, "2025-04")
        // Both payments for the month add up, 350.0 + 50.0 = 400.0; the next month's 300.0 is left
        // out, and a month with no payments gives 0.0.
        assertEquals(400.0, PaymentService.monthlyIncome("2025-03"))
        assertEquals(0.0, PaymentService.monthlyIncome("2025-05"))
    }

    @Test
    fun `clientsToCollect holds the due and late active clients only`() {
        val due = TestDb.client("Debe hoy", today.dayOfMonth)
        val late = TestDb.client("Atrasado", 1)
        TestDb.client("Inactivo", today.dayOfMonth, active = false)
        PaymentService.registerPayment(TestDb.client("Pagado", 1), 350.0, YearMonth.now().toString())
        val collect = PaymentService.clientsToCollect()
        // The inactive client and the one that paid for the current month are excluded.
        assertEquals(setOf(due, late), collect.map { it.first.id }.toSet())
        // The client created with today's day of month is POR_COBRAR.
        assertEquals(POR_COBRAR, collect.first { it.first.id == due }.second)
    }
}
