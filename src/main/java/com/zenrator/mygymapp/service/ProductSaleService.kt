/*
 * Stores and reads product sales in the product_sales table through the shared
 * Database.connection. register inserts one row and returns its generated key, or -1 when no key
 * comes back. The read methods select sales by month or by today's local date, newest first, and
 * turn each row into a ProductSale with the private mapRow extension. Month lookups compare
 * strftime('%Y-%m', sold_at) with a "YYYY-MM" string, so salesForMonth and totalForMonth read the
 * same rows for a given month.
 */
package com.zenrator.mygymapp.service

import com.zenrator.mygymapp.db.Database
import com.zenrator.mygymapp.model.ProductSale
import java.sql.ResultSet
import java.sql.Statement

object ProductSaleService {

    /** Registra una venta de producto. */
    fun register(productId: Long, quantity: Int, unitPrice: Double, total: Double, paymentMethod: String): Long {
        // total is bound exactly as passed; nothing here computes it from quantity and unitPrice,
        // and sold_at is not set by this insert.
        val sql = """
            INSERT INTO product_sales (product_id, quantity, unit_price, total, payment_method)
            VALUES (?, ?, ?, ?, ?)
        """.trimIndent()
        return Database.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { stmt ->
            stmt.setLong(1, productId)
            stmt.setInt(2, quantity)
            stmt.setDouble(3, unitPrice)
            stmt.setDouble(4, total)
            stmt.setString(5, paymentMethod)
            stmt.executeUpdate()
            val rs = stmt.generatedKeys
            if (rs.next()) rs.getLong(1) else -1L
        }
    }

    /** Ventas de productos del mes indicado ("YYYY-MM"). */
    fun salesForMonth(month: String): List<ProductSale> {
        // The month string must match strftime's zero-padded "YYYY-MM" shape exactly, so a month
        // written without the leading zero matches no rows.
        val sql = "SELECT * FROM product_sales WHERE strftime('%Y-%m', sold_at) = ? ORDER BY sold_at DESC"
        return buildList {
            Database.connection.prepareStatement(sql).use { stmt ->
                stmt.setString(1, month)
                val rs = stmt.executeQuery()
                while (rs.next()) add(rs.mapRow())
            }
        }
    }

    /** Ventas de productos del día de hoy. */
    fun todaySales(): List<ProductSale> {
        // date('now','localtime') takes today from the database's clock in local time and compares
        // only the date part of sold_at.
        val sql = "SELECT * FROM product_sales WHERE date(sold_at) = date('now','localtime') ORDER BY sold_at DESC"
        return queryList(sql)
    }

    /** Total de ingresos por productos en el mes ("YYYY-MM"). */
    fun totalForMonth(month: String): Double {
        val sql = "SELECT COALESCE(SUM(total), 0) FROM product_sales WHERE strftime('%Y-%m', sold_at) = ?"
        return Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, month)
            val rs = stmt.executeQuery()
            if (rs.next()) rs.getDouble(1) else 0.0
        }
    }

    /**
     * Runs sql with no bound parameters, so any filter must already be written into the string.
     */
    private fun queryList(sql: String): List<ProductSale> = buildList {
        Database.connection.prepareStatement(sql).use { stmt ->
            val rs = stmt.executeQuery()
            while (rs.next()) add(rs.mapRow())
        }
    }

    /**
     * Column labels must match the product_sales table; JDBC getters throw SQLException for a
     * label the result set lacks.
     */
    private fun ResultSet.mapRow() = ProductSale(
        id            = getLong("id"),
        productId     = getLong("product_id"),
        quantity      = getInt("quantity"),
        unitPrice     = getDouble("unit_price"),
        total         = getDouble("total"),
        paymentMethod = getString("payment_method"),
        soldAt        = getString("sold_at")
    )
}
