/*
 * Reads and writes gym clients in the clients table through the shared Database.connection,
 * turning each row into a Client with mapRow. The list queries go through queryList, while
 * findById and findByFingerprint map single rows directly. Writes either insert a full client,
 * change editable fields, set the fingerprint, or flip the active flag, and no method deletes
 * rows. Fingerprint lookup scans active clients that have stored data and asks FingerprintService
 * to compare each one with the probe.
 */
package com.zenrator.mygymapp.service

import com.zenrator.mygymapp.db.Database
import com.zenrator.mygymapp.model.Client
import java.sql.ResultSet
import java.sql.Statement
import java.sql.Types
import java.time.LocalDate

object ClientService {

    fun create(client: Client): Long {
        val sql = """
            INSERT INTO clients (name, registration_date, payment_day, fingerprint_data, membership_type_id, active)
            VALUES (?, ?, ?, ?, ?, ?)
        """.trimIndent()
        // RETURN_GENERATED_KEYS is needed so that the new row's ID can be read after the insert.
        return Database.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { stmt ->
            stmt.setString(1, client.name)
            // The date is stored as LocalDate's ISO text, which is the format mapRow reads back
            // with LocalDate.parse.
            stmt.setString(2, client.registrationDate.toString())
            stmt.setInt(3, client.paymentDay)
            if (client.fingerprintData != null) stmt.setBytes(4, client.fingerprintData)
            else stmt.setNull(4, Types.BLOB)
            if (client.membershipTypeId != null) stmt.setLong(5, client.membershipTypeId)
            else stmt.setNull(5, Types.INTEGER)
            // The active flag is stored as 1 or 0, and mapRow treats only 1 as active.
            stmt.setInt(6, if (client.active) 1 else 0)
            stmt.executeUpdate()
            val rs = stmt.generatedKeys
            // Returns the new ID, or -1 when the driver reports no generated key.
            if (rs.next()) rs.getLong(1) else -1L
        }
    }

    fun findById(id: Long): Client? {
        val sql = "SELECT * FROM clients WHERE id = ?"
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, id)
            val rs = stmt.executeQuery()
            // Returning from inside use still closes the statement before the value reaches the
            // caller.
            return if (rs.next()) mapRow(rs) else null
        }
    }

    fun findAllActive(): List<Client> {
        val sql = "SELECT * FROM clients WHERE active = 1 ORDER BY name"
        return queryList(sql)
    }

    fun findAll(): List<Client> {
        val sql = "SELECT * FROM clients ORDER BY name"
        return queryList(sql)
    }

    fun deactivate(id: Long) {
        val sql = "UPDATE clients SET active = 0 WHERE id = ?"
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, id)
            stmt.executeUpdate()
        }
    }

    fun activate(id: Long) {
        val sql = "UPDATE clients SET active = 1 WHERE id = ?"
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, id)
            stmt.executeUpdate()
        }
    }

    /**
     * Fingerprints are set here, apart from update, which leaves fingerprint_data and active
     * untouched.
     */
    fun updateFingerprint(id: Long, data: ByteArray) {
        val sql = "UPDATE clients SET fingerprint_data = ? WHERE id = ?"
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setBytes(1, data)
            stmt.setLong(2, id)
            stmt.executeUpdate()
        }
    }

    /**
     * Only name, registration date, payment day and membership type change here; the row is chosen
     * by client.id.
     */
    fun update(client: Client) {
        val sql = """
            UPDATE clients SET name=?, registration_date=?, payment_day=?, membership_type_id=? WHERE id=?
        """.trimIndent()
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, client.name)
            stmt.setString(2, client.registrationDate.toString())
            stmt.setInt(3, client.paymentDay)
            if (client.membershipTypeId != null) stmt.setLong(4, client.membershipTypeId)
            else stmt.setNull(4, Types.INTEGER)
            stmt.setLong(5, client.id)
            stmt.executeUpdate()
        }
    }

    fun findByFingerprint(probeData: ByteArray): Client? {
        val sql = "SELECT * FROM clients WHERE fingerprint_data IS NOT NULL AND active = 1"
        Database.connection.prepareStatement(sql).use { stmt ->
            val rs = stmt.executeQuery()
            while (rs.next()) {
                // Rows whose blob reads back as null are skipped rather than passed to the
                // comparison.
                val stored = rs.getBytes("fingerprint_data") ?: continue
                if (FingerprintService.compareFingerprints(stored, probeData)) {
                    // The first matching row in query order wins, so if two clients match the
                    // probe, only one is returned.
                    return mapRow(rs)
                }
            }
            return null
        }
    }

    /**
     * Parameters are bound by 1-based position, and only String, Int and Long values get bound.
     */
    private fun queryList(sql: String, vararg params: Any): List<Client> {
        Database.connection.prepareStatement(sql).use { stmt ->
            params.forEachIndexed { index, p ->
                when (p) {
                    is String -> stmt.setString(index + 1, p)
                    is Int -> stmt.setInt(index + 1, p)
                    is Long -> stmt.setLong(index + 1, p)
                }
            }
            val rs = stmt.executeQuery()
            val list = mutableListOf<Client>()
            while (rs.next()) list.add(mapRow(rs))
            return list
        }
    }

    private fun mapRow(rs: ResultSet): Client {
        return Client(
            id = rs.getLong("id"),
            name = rs.getString("name"),
            registrationDate = LocalDate.parse(rs.getString("registration_date")),
            paymentDay = rs.getInt("payment_day"),
            fingerprintData = rs.getBytes("fingerprint_data"),
            // wasNull() se refiere a la última columna leída
            membershipTypeId = rs.getLong("membership_type_id").let { if (rs.wasNull()) null else it },
            active = rs.getInt("active") == 1,
            createdAt = rs.getString("created_at")
        )
    }
}
