/*
 * Reads and upserts string settings by key, each call preparing and closing its own statement on
 * the shared Database connection.
 */
package com.zenrator.mygymapp.service

import com.zenrator.mygymapp.db.Database

/** Reads and writes the key/value rows of the settings table. */
object SettingsService {

    fun get(key: String): String? {
        Database.connection.prepareStatement("SELECT value FROM settings WHERE key = ?").use { stmt ->
            stmt.setString(1, key)
            val rs = stmt.executeQuery()
            // Returns null when no row has this key.
            return if (rs.next()) rs.getString(1) else null
        }
    }

    fun set(key: String, value: String) {
        // Upsert: a new key is inserted, and an existing key gets the new value.
        val sql = "INSERT INTO settings (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value=excluded.value"
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, key)
            stmt.setString(2, value)
            stmt.executeUpdate()
        }
    }
}
