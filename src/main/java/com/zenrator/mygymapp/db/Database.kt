package com.zenrator.mygymapp.db

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Statement
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object Database {
    private const val DB_PATH = "mygymapp.db"
    private const val BACKUP_DIR = "backups"
    private const val MAX_BACKUPS = 8
    /**
     * Written to settings as schema_version at the end of every migration run; willRunMigrations
     * compares the file's stored version against it.
     */
    private const val SCHEMA_VERSION = 2

    /**
     * Volatile so the unlocked null check in getConnection sees a connection fully published by
     * another thread.
     */
    @Volatile
    private var current: Connection? = null

    /** The shared connection every service reads; it opens the database through getConnection(). */
    val connection: Connection @JvmName("connection") get() = getConnection()

    private val initLock = Any()

    fun getConnection(): Connection {
        // Fast path without locking; the second check inside the lock stops two threads that both
        // saw null from opening twice.
        if (current == null) {
            synchronized(initLock) {
                if (current == null) {
                    // Determinar si esta apertura va a ejecutar migraciones antes de crear la conexion
                    val migrationNeeded = willRunMigrations()

                    // Crear backup pre-migración ANTES de abrir la conexión
                    if (migrationNeeded) {
                        createMigrationBackup()
                    } else {
                        createDailyBackup()
                    }

                    // Ahora abrir la conexión
                    val conn = DriverManager.getConnection("jdbc:sqlite:$DB_PATH")
                    // If configuring or migrating fails, the new connection is closed and current
                    // stays null, so the next call retries the whole sequence, backups included.
                    try {
                        conn.createStatement().use { stmt ->
                            stmt.execute("PRAGMA journal_mode=WAL")
                            // Waits up to 5000 ms on a locked database instead of failing at once
                            // with a busy error.
                            stmt.execute("PRAGMA busy_timeout=5000")
                            // Foreign keys are a per-connection setting in SQLite, so this is set
                            // before migrations run on this connection.
                            stmt.execute("PRAGMA foreign_keys=ON")
                        }
                        runMigrations(conn)
                    } catch (e: Exception) {
                        conn.close()
                        throw e
                    }
                    current = conn
                }
            }
        }
        return current!!
    }

    /**
     * Abre una conexión temporal para verificar si se necesitan migraciones.
     * Se cierra inmediatamente después de leer la versión.
     */
    private fun willRunMigrations(): Boolean {
        val dbFile = File(DB_PATH)
        // A missing or empty file is treated as fresh: no pre-migration backup is needed and the
        // migrations create everything.
        if (!dbFile.exists() || dbFile.length() == 0L) return false
        return try {
            DriverManager.getConnection("jdbc:sqlite:$DB_PATH").use { c ->
                val currentVersion = getSchemaVersion(c)
                // Only version 1 counts as needing migration; version 0 (no settings table) is
                // treated as fresh and version 2 needs nothing. Any error falls back to false,
                // which leads to the daily backup.
                currentVersion in 1 until SCHEMA_VERSION
            }
        } catch (e: Exception) { false }
    }

    /**
     * Crea un backup completo antes de ejecutar migraciones.
     * Usa el nombre "mygymapp-YYYY-MM-DD_N.db"; si ya existe para hoy, no se crea otro.
     */
    private fun createMigrationBackup() {
        try {
            val dbFile = File(DB_PATH)
            if (!dbFile.exists() || dbFile.length() == 0L) return

            val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
            val backupDir = File(BACKUP_DIR).also { it.mkdirs() }
            // The _N suffix keeps this name apart from that day's daily backup, so both can exist;
            // the check below allows at most one pre-migration backup per day.
            val backupFile = File(backupDir, "mygymapp-${today}_N.db")

            if (backupFile.exists()) return

            // A separate short-lived connection makes the copy because the shared one is not open
            // yet; quotes in the path are doubled to keep the SQL string literal valid.
            DriverManager.getConnection("jdbc:sqlite:$DB_PATH").use { backupConn ->
                backupConn.createStatement().use { stmt ->
                    stmt.execute("VACUUM INTO '${backupFile.absolutePath.replace("'", "''")}'")
                }
            }
            println("[MyGymApp] Backup pre-migración creado: ${backupFile.name}")

            cleanOldBackups()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Backup diario al arrancar (una vez por día). */
    private fun createDailyBackup() {
        try {
            val dbFile = File(DB_PATH)
            if (!dbFile.exists() || dbFile.length() == 0L) return

            val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
            val backupDir = File(BACKUP_DIR).also { it.mkdirs() }
            val backupFile = File(backupDir, "mygymapp-$today.db")

            // One daily backup per date: later starts on the same day return here and skip both
            // the copy and the pruning.
            if (backupFile.exists()) return

            DriverManager.getConnection("jdbc:sqlite:$DB_PATH").use { backupConn ->
                backupConn.createStatement().use { stmt ->
                    stmt.execute("VACUUM INTO '${backupFile.absolutePath.replace("'", "''")}'")
                }
            }

            cleanOldBackups()
        } catch (e: Exception) { }
    }

    /** Limpiar backups viejos: mantener solo los últimos MAX_BACKUPS. */
    private fun cleanOldBackups() {
        try {
            val backupDir = File(BACKUP_DIR)
            val files = backupDir.listFiles { f ->
                f.name.startsWith("mygymapp-") && f.name.endsWith(".db")
            } ?: return
            // Daily and pre-migration backups both match the filter, so they share the MAX_BACKUPS
            // limit.
            if (files.size <= MAX_BACKUPS) return

            // Names embed the ISO date, so name order is oldest first, and on the same day the
            // daily file ('.') sorts before the '_N' one. With 10 matching files, the first 2 in
            // this order are deleted, leaving 8.
            files.sortBy { it.name }
            val toDelete = files.size - MAX_BACKUPS
            files.take(toDelete).forEach { it.delete() }
        } catch (e: Exception) { }
    }

    /**
     * Returns 0 when there is no settings table and the stored value when a schema_version row
     * exists. It returns 1 when settings exists without that row or the read fails, which is how
     * version-1 files are recognised.
     */
    private fun getSchemaVersion(conn: Connection): Int {
        return try {
            val rs = conn.metaData.getTables(null, null, "settings", null)
            if (!rs.next()) { return 0 }
            rs.close()
            val stmt = conn.prepareStatement("SELECT value FROM settings WHERE key='schema_version'")
            val rs2 = stmt.executeQuery()
            if (rs2.next()) rs2.getInt("value") else 1
        } catch (_: Exception) { 1 }
    }

    private fun tableExists(conn: Connection, tableName: String): Boolean {
        val rs = conn.metaData.getTables(null, null, tableName, null)
        val exists = rs.next()
        rs.close()
        return exists
    }

    private fun columnExists(conn: Connection, tableName: String, columnName: String): Boolean {
        val rs = conn.metaData.getColumns(null, null, tableName, columnName)
        val exists = rs.next()
        rs.close()
        return exists
    }

    /**
     * Each step runs only when its table or column is missing, so a rerun on an up-to-date file
     * changes only the version row. Seed rows (monthly_fee and the two membership types) are
     * inserted only together with creating their table, so existing data is never reseeded.
     */
    private fun runMigrations(conn: Connection) {
        conn.createStatement().use { stmt: Statement ->
            if (!tableExists(conn, "settings")) {
                stmt.executeUpdate("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                stmt.executeUpdate("INSERT INTO settings (key, value) VALUES ('monthly_fee', '350.00')")
            }
            if (!tableExists(conn, "clients")) {
                stmt.executeUpdate("""
                    CREATE TABLE clients (
                        id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
                        registration_date TEXT NOT NULL, payment_day INTEGER NOT NULL,
                        fingerprint_data BLOB, active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL DEFAULT (datetime('now','localtime'))
                    )
                """.trimIndent())
            }
            if (!tableExists(conn, "payments")) {
                stmt.executeUpdate("""
                    CREATE TABLE payments (
                        id INTEGER PRIMARY KEY AUTOINCREMENT, client_id INTEGER NOT NULL REFERENCES clients(id),
                        amount REAL NOT NULL, paid_for_month TEXT NOT NULL,
                        payment_method TEXT NOT NULL DEFAULT 'efectivo',
                        paid_at TEXT NOT NULL DEFAULT (datetime('now','localtime'))
                    )
                """.trimIndent())
                stmt.executeUpdate("CREATE INDEX idx_payments_client_month ON payments(client_id, paid_for_month)")
            }

            if (!tableExists(conn, "products")) {
                stmt.executeUpdate("CREATE TABLE products (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, price REAL NOT NULL, active INTEGER NOT NULL DEFAULT 1)")
            }
            if (!tableExists(conn, "product_sales")) {
                stmt.executeUpdate("""
                    CREATE TABLE product_sales (
                        id INTEGER PRIMARY KEY AUTOINCREMENT, product_id INTEGER NOT NULL REFERENCES products(id),
                        quantity INTEGER NOT NULL DEFAULT 1, unit_price REAL NOT NULL,
                        total REAL NOT NULL, payment_method TEXT NOT NULL DEFAULT 'efectivo',
                        sold_at TEXT NOT NULL DEFAULT (datetime('now','localtime'))
                    )
                """.trimIndent())
            }
            if (!tableExists(conn, "membership_types")) {
                stmt.executeUpdate("""
                    CREATE TABLE membership_types (
                        id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
                        price REAL NOT NULL, frequency TEXT NOT NULL DEFAULT 'Mensual',
                        active INTEGER NOT NULL DEFAULT 1
                    )
                """.trimIndent())
                stmt.executeUpdate("INSERT INTO membership_types (name, price, frequency) VALUES ('Mensualidad', 350.00, 'Mensual')")
                stmt.executeUpdate("INSERT INTO membership_types (name, price, frequency) VALUES ('Visita (diario)', 50.00, 'Por día')")
            }
            // Comes after the membership_types block, so the referenced table exists before the
            // column is added to a clients table that lacks it.
            if (!columnExists(conn, "clients", "membership_type_id")) {
                stmt.executeUpdate("ALTER TABLE clients ADD COLUMN membership_type_id INTEGER REFERENCES membership_types(id)")
            }
            if (!tableExists(conn, "attendances")) {
                stmt.executeUpdate("""
                    CREATE TABLE attendances (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        client_id INTEGER NOT NULL REFERENCES clients(id),
                        check_in_date TEXT NOT NULL,
                        check_in_time TEXT NOT NULL DEFAULT (datetime('now','localtime'))
                    )
                """.trimIndent())
                stmt.executeUpdate("CREATE INDEX idx_attendances_date ON attendances(check_in_date)")
            }

            // Update version
            conn.prepareStatement("INSERT INTO settings (key, value) VALUES ('schema_version', ?) ON CONFLICT(key) DO UPDATE SET value=excluded.value").use { ps ->
                ps.setString(1, SCHEMA_VERSION.toString())
                // Upserts schema_version on every run, so the next startup's willRunMigrations
                // sees version 2 and takes the daily backup path.
                ps.executeUpdate()
            }
        }
    }

    /**
     * Holds initLock so it cannot interleave with an open in progress; afterwards getConnection
     * opens a fresh connection, re-running the backup checks and migrations.
     */
    fun close() {
        synchronized(initLock) {
            current?.close()
            current = null
        }
    }
}
