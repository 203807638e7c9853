/*
 * Records and reads gym check-ins stored in the attendances table, all through the shared
 * Database.connection, with dates passed as yyyy-MM-dd strings so that equality and BETWEEN
 * compare them as text in calendar order. Writers add one row per check-in, and readers either
 * answer a yes/no question for today, count rows or distinct clients in an inclusive date range,
 * or list rows for one day or a range. listForRange joins clients to build AttendanceRow values,
 * and seedSampleAttendances pulls active clients from ClientService to fill in demo rows.
 */
package com.zenrator.mygymapp.service

import com.zenrator.mygymapp.db.Database
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object AttendanceService {

    fun recordCheckIn(clientId: Long, date: String) {
        // Only the client and the day are written here; check_in_time is left to whatever the
        // table supplies.
        val sql = "INSERT INTO attendances (client_id, check_in_date) VALUES (?, ?)"
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, clientId)
            stmt.setString(2, date)
            stmt.executeUpdate()
        }
    }

    fun hasCheckedInToday(clientId: Long): Boolean {
        // The day comes from the database's own local clock, not from the JVM, so the result can
        // differ from LocalDate.now() if the two disagree on time zone.
        val sql = "SELECT COUNT(*) FROM attendances WHERE client_id=? AND check_in_date=date('now','localtime')"
        return Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setLong(1, clientId)
            val rs = stmt.executeQuery()
            // COUNT(*) always yields one row, so this is true once the client has any row for
            // today, however many.
            rs.next() && rs.getInt(1) > 0
        }
    }

    fun countForDateRange(fromDate: String, toDate: String): Int {
        // Counts each client once, so a client with three check-ins in the range adds 1;
        // countRecordsForRange counts all three.
        val sql = "SELECT COUNT(DISTINCT client_id) FROM attendances WHERE check_in_date BETWEEN ? AND ?"
        return Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, fromDate)
            stmt.setString(2, toDate)
            val rs = stmt.executeQuery()
            if (rs.next()) rs.getInt(1) else 0
        }
    }

    fun listForDate(date: String): List<Pair<Long, String>> {
        // Returns only IDs and raw time strings, with no client name; the list is empty when
        // nobody checked in that day.
        val sql = "SELECT a.client_id, a.check_in_time FROM attendances a WHERE a.check_in_date=? ORDER BY a.check_in_time"
        val list = mutableListOf<Pair<Long, String>>()
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, date)
            val rs = stmt.executeQuery()
            while (rs.next()) list.add(Pair(rs.getLong("client_id"), rs.getString("check_in_time")))
        }
        return list
    }

    fun listForRange(fromDate: String, toDate: String): List<AttendanceRow> {
        val sql = """
            SELECT a.client_id, c.name, a.check_in_date, a.check_in_time
            FROM attendances a
            JOIN clients c ON c.id = a.client_id
            WHERE a.check_in_date BETWEEN ? AND ?
            ORDER BY a.check_in_date, a.check_in_time
        """.trimIndent()
        val list = mutableListOf<AttendanceRow>()
        Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, fromDate)
            stmt.setString(2, toDate)
            val rs = stmt.executeQuery()
            while (rs.next()) {
                val clientId = rs.getLong("client_id")
                val name = rs.getString("name")
                val date = rs.getString("check_in_date")
                // A missing time becomes an empty string, so takeLast below returns an empty
                // string rather than failing.
                val checkInTime = rs.getString("check_in_time") ?: ""
                // takeLast(8) keeps the trailing HH:mm:ss, so a stored "<date> 07:05:12" becomes
                // "07:05:12", and a value already eight characters long is kept whole.
                list.add(AttendanceRow(clientId, name, date, checkInTime.takeLast(8)))
            }
        }
        return list
    }

    fun countRecordsForRange(fromDate: String, toDate: String): Int {
        // Counts every row, so repeated check-ins by the same client are each counted, unlike
        // countForDateRange.
        val sql = "SELECT COUNT(*) FROM attendances WHERE check_in_date BETWEEN ? AND ?"
        return Database.connection.prepareStatement(sql).use { stmt ->
            stmt.setString(1, fromDate)
            stmt.setString(2, toDate)
            val rs = stmt.executeQuery()
            if (rs.next()) rs.getInt(1) else 0
        }
    }

    /** Carga asistencias de ejemplo para TODOS los clientes activos en los últimos días. */
    fun seedSampleAttendances() {
        // With no active clients there is nothing to seed, and the method returns before touching
        // the database.
        val clients = ClientService.findAllActive()
        if (clients.isEmpty()) return
        val today = LocalDate.now()
        val fmt = DateTimeFormatter.ISO_LOCAL_DATE
        // Patrón de ejemplo (días atrás, hora); se omite la fecha si el cliente ya tiene asistencia ese día
        val samples = listOf(
            0 to "07:05:12", 0 to "19:30:45",
            1 to "08:15:00",
            2 to "06:50:30",
            5 to "20:10:05",
            9 to "07:40:22",
            14 to "18:25:11",
            20 to "09:00:00",
            45 to "12:30:40"
        )
        val conn = Database.connection
        val existsSql = "SELECT COUNT(*) FROM attendances WHERE client_id=? AND check_in_date=?"
        val insertSql = "INSERT INTO attendances (client_id, check_in_date, check_in_time) VALUES (?, ?, ?)"
        clients.forEach { client ->
            samples.forEach { (daysAgo, timeStr) ->
                val date = today.minusDays(daysAgo.toLong())
                val dateStr = date.format(fmt)
                // The existence check runs before every insert, so the second day-0 sample is
                // skipped once the first is in, giving at most eight new rows per client, and
                // rerunning the seed adds nothing for days already filled.
                val already = conn.prepareStatement(existsSql).use { ps ->
                    ps.setLong(1, client.id)
                    ps.setString(2, dateStr)
                    val rs = ps.executeQuery()
                    // The result of next() is not needed because COUNT(*) always returns exactly
                    // one row.
                    rs.next()
                    rs.getInt(1) > 0
                }
                if (!already) {
                    conn.prepareStatement(insertSql).use { ps ->
                        ps.setLong(1, client.id)
                        ps.setString(2, dateStr)
                        // The time is stored as "date time", which is why listForRange trims it
                        // back to the last eight characters.
                        ps.setString(3, "$dateStr $timeStr")
                        ps.executeUpdate()
                    }
                }
            }
        }
    }
}
