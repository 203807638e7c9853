/*
 * Checks what opening the SQLite database does to the mygymapp.db file in the working directory.
 * It covers creating and seeding a new database, migrating an older schema after a backup, keeping
 * daily backups, and restoring saved column widths.
 */
package com.zenrator.mygymapp

import com.zenrator.mygymapp.db.Database
import com.zenrator.mygymapp.service.ColumnWidths
import com.zenrator.mygymapp.service.MembershipTypeService
import com.zenrator.mygymapp.service.SettingsService
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.sql.DriverManager
import java.time.LocalDate

class DatabaseTest {
    private val today = LocalDate.now()

    @BeforeEach
    fun reset() = TestDb.reset()

    /**
     * Lists table names through a separate JDBC connection, so any database file can be inspected
     * directly.
     */
    private fun tables(url: String) = DriverManager.getConnection(url).use { c ->
        val rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table'")
        buildSet { while (rs.next()) add(rs.getString(1)) }
    }

    @Test
    fun `a new database gets every table, the seeded types, monthly_fee and schema version 2`() {
        // Reading the connection is what creates, seeds or migrates the database.
        Database.connection
        assertTrue(tables("jdbc:sqlite:mygymapp.db").containsAll(listOf("settings", "clients", "payments",
            "products", "product_sales", "membership_types", "attendances")))
        assertEquals(listOf("Mensualidad" to 350.0, "Visita (diario)" to 50.0),
            MembershipTypeService.findAll().map { it.name to it.price })
        assertEquals("350.00", SettingsService.get("monthly_fee"))
        assertEquals("2", SettingsService.get("schema_version"))
        assertFalse(File("backups").exists())
    }

    @Test
    fun `a version 1 database is backed up as _N before it is migrated`() {
        DriverManager.getConnection("jdbc:sqlite:mygymapp.db").use { c ->
            c.createStatement().executeUpdate("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            c.createStatement().executeUpdate("INSERT INTO settings VALUES ('schema_version', '1')")
        }
        Database.connection
        val backup = File("backups/mygymapp-${today}_N.db")
        // The _N backup holds only the settings table, so it was taken before the migration added
        // the rest.
        assertEquals(setOf("settings"), tables("jdbc:sqlite:${backup.path}"))
        assertEquals("2", SettingsService.get("schema_version"))
        assertTrue("clients" in tables("jdbc:sqlite:mygymapp.db"))
        // A migration backup replaces the plain daily backup for that day.
        assertFalse(File("backups/mygymapp-$today.db").exists())
    }

    @Test
    fun `an existing database gets one daily backup and only the newest eight backups are kept`() {
        Database.connection
        // Closing first makes the next access reopen the existing file, which triggers the daily
        // backup.
        Database.close()
        File("backups").mkdirs()
        (1..9).forEach { File("backups/mygymapp-2020-01-0$it.db").writeText("old") }
        Database.connection
        val names = File("backups").list()!!.sorted()
        // Nine old files plus today's backup make ten; pruning keeps eight, dropping the two
        // oldest by name.
        assertEquals(8, names.size)
        assertEquals("mygymapp-2020-01-03.db", names.first())
        assertEquals("mygymapp-$today.db", names.last())
        // The daily backup is a copy of the current, migrated database.
        assertTrue("clients" in tables("jdbc:sqlite:backups/${names.last()}"))
    }

    @Test
    fun `column widths kept in settings are restored, widths of 20 or less are not`() {
        // The controls below need the JavaFX toolkit running.
        TestDb.startFx()
        SettingsService.set("col:t:Fecha", "150")
        // The second set overwrites the first, so 180 is the width restored.
        SettingsService.set("col:t:Fecha", "180")
        SettingsService.set("col:t:Hora", "20")
        val table = TableView<String>()
        table.columns.addAll(TableColumn<String, String>("Fecha"), TableColumn<String, String>("Hora").apply { prefWidth = 90.0 })
        ColumnWidths.restore(table, "t")
        assertEquals(listOf(180.0, 90.0), table.columns.map { it.prefWidth })
    }
}
