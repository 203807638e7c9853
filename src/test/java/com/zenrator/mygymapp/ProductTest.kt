/*
 * Tests product lookup or creation and sale totals on a database reset before each test.
 * findOrCreate must reuse an active product whose name matches in any letter case, keeping its
 * price. An inactive product of the same name must lead to a new row. Sale queries must split
 * sales by the month and day of sold_at.
 */
package com.zenrator.mygymapp

import com.zenrator.mygymapp.db.Database
import com.zenrator.mygymapp.model.Product
import com.zenrator.mygymapp.service.ProductSaleService
import com.zenrator.mygymapp.service.ProductService
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.YearMonth

class ProductTest {
    @BeforeEach
    fun reset() = TestDb.reset()

    @Test
    fun `findOrCreate reuses an active product in any case and creates the others`() {
        val water = ProductService.create(Product(name = "Agua", price = 15.0))
        val oldBar = ProductService.create(Product(name = "Barra", price = 30.0, active = false))
        // "AGUA" matches the active "Agua", so its id comes back and the price of 99 is ignored.
        assertEquals(water, ProductService.findOrCreate("AGUA", 99.0))
        assertEquals(15.0, ProductService.findById(water)!!.price)
        // The inactive "Barra" is not reused, so a new id is created with price 35.
        val bar = ProductService.findOrCreate("Barra", 35.0)
        assertNotEquals(oldBar, bar)
        ProductService.findOrCreate("Batido", 60.0)
        assertEquals(listOf("Agua" to 15.0, "Barra" to 35.0, "Batido" to 60.0),
            ProductService.findAllActive().map { it.name to it.price })
    }

    @Test
    fun `a sale counts for today and its own month only`() {
        val water = ProductService.create(Product(name = "Agua", price = 15.0))
        ProductSaleService.register(water, 3, 15.0, 45.0, "efectivo")
        // A sale dated May 2020 is written straight into product_sales. It must stay out of
        // today's and this month's results and appear only under "2020-05".
        Database.connection.prepareStatement("INSERT INTO product_sales (product_id, unit_price, total, sold_at) VALUES (?, ?, ?, ?)").use {
            it.setLong(1, water)
            it.setDouble(2, 10.0)
            it.setDouble(3, 10.0)
            it.setString(4, "2020-05-10 10:00:00")
            it.executeUpdate()
        }
        val month = YearMonth.now().toString()
        // Only the registered sale counts now, with a total of 45 from 3 units at 15 each.
        assertEquals(listOf(45.0), ProductSaleService.todaySales().map { it.total })
        assertEquals(listOf(3), ProductSaleService.salesForMonth(month).map { it.quantity })
        assertEquals(45.0, ProductSaleService.totalForMonth(month))
        assertEquals(listOf(10.0), ProductSaleService.salesForMonth("2020-05").map { it.total })
        assertEquals(10.0, ProductSaleService.totalForMonth("2020-05"))
    }
}
