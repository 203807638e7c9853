/*
 * Keeps the product catalogue in the products table through the shared Database.connection. Writes
 * store active as 1 or 0, and mapRow reads it back as true only for 1. deactivate sets the flag to
 * 0 instead of deleting, so findAll still lists those products while findAllActive and
 * findOrCreate skip them. findOrCreate reuses queryList and create, matching names without regard
 * to letter case.
 */
package com.zenrator.mygymapp.service

import com.zenrator.mygymapp.db.Database
import com.zenrator.mygymapp.model.Product
import java.sql.ResultSet
import java.sql.Statement

object ProductService {

    fun create(product: Product): Long {
        val sql = "INSERT INTO products (name, price, active) VALUES (?, ?, ?)"
        // Returns the new row's generated id, or -1L when the driver gives back no key.
        return Database.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { stmt ->
            stmt.setString(1, product.name)
            stmt.setDouble(2, product.price)
            stmt.setInt(3, if (product.active) 1 else 0)
            stmt.executeUpdate()
            val rs = stmt.generatedKeys
            if (rs.next()) rs.getLong(1) else -1L
        }
    }

    fun update(product: Product) {
        val sql = "UPDATE products SET name = ?, price = ?, active = ? WHERE id = ?"
        // If no row has product.id, executeUpdate changes nothing and no error is raised here.
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, product.name)
            stmt.setDouble(2, product.price)
            stmt.setInt(3, if (product.active) 1 else 0)
            stmt.setLong(4, product.id)
            stmt.executeUpdate()
        }
    }

    fun deactivate(id: Long) {
        Database.connection.prepareStatement("UPDATE products SET active = 0 WHERE id = ?").use { stmt ->
            stmt.setLong(1, id)
            stmt.executeUpdate()
        }
    }

    fun findById(id: Long): Product? {
        val sql = "SELECT * FROM products WHERE id = ?"
        return Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, id)
            val rs = stmt.executeQuery()
            // Only the first row is read; a missing id yields null.
            if (rs.next()) rs.mapRow() else null
        }
    }

    fun findAllActive(): List<Product> = queryList("SELECT * FROM products WHERE active = 1 ORDER BY name")

    fun findAll(): List<Product> = queryList("SELECT * FROM products ORDER BY name")

    /** Devuelve el id del producto activo con ese nombre; lo crea si no existe. */
    fun findOrCreate(name: String, price: Double): Long {
        // All active products are loaded and compared in Kotlin, so "Agua" matches "agua"; an
        // inactive product with that name is not reused and a new row is created. price is used
        // only when creating, so an existing product keeps its stored price.
        val existing = queryList("SELECT * FROM products WHERE active = 1")
            .firstOrNull { it.name.equals(name, ignoreCase = true) }
        if (existing != null) return existing.id
        return create(Product(name = name, price = price))
    }

    private fun queryList(sql: String): List<Product> = buildList {
        Database.connection.prepareStatement(sql).use { stmt ->
            val rs = stmt.executeQuery()
            while (rs.next()) add(rs.mapRow())
        }
    }

    private fun ResultSet.mapRow() = Product(
        id     = getLong("id"),
        name   = getString("name"),
        price  = getDouble("price"),
        active = getInt("active") == 1
    )
}
