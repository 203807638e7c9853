/*
 * Checks attendance seeding, check-in recording, and the range and date queries against a database
 * reset before each test.
 */
package com.zenrator.mygymapp

import com.zenrator.mygymapp.service.AttendanceService
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.LocalDate

class AttendanceTest {
    private val today = LocalDate.now()

    @BeforeEach
    fun reset() = TestDb.reset()

    @Test
    fun `sample attendances fill the report for active clients only, once`() {
        val ana = TestDb.client("Ana")
        TestDb.client("Beto", active = false)
        AttendanceService.seedSampleAttendances()
        // A second seeding must add nothing, so the report still has four rows.
        AttendanceService.seedSampleAttendances()
        val from = today.minusDays(6).toString()
        val rows = AttendanceService.listForRange(from, today.toString())
        // Rows come back ordered by date, and each time below belongs to the date in the same
        // position.
        assertEquals(listOf(5L, 2L, 1L, 0L).map { today.minusDays(it).toString() }, rows.map { it.date })
        assertEquals(listOf("20:10:05", "06:50:30", "08:15:00", "07:05:12"), rows.map { it.time })
        assertTrue(rows.all { it.clientId == ana && it.name == "Ana" })
        assertEquals(4, AttendanceService.countRecordsForRange(from, today.toString()))
        // There are four records but one distinct client, so the range count counts members, not
        // visits.
        assertEquals(1, AttendanceService.countForDateRange(from, today.toString()))
    }

    @Test
    fun `a recorded check-in counts for today and is listed`() {
        val ana = TestDb.client("Ana")
        assertFalse(AttendanceService.hasCheckedInToday(ana))
        AttendanceService.recordCheckIn(ana, today.toString())
        assertTrue(AttendanceService.hasCheckedInToday(ana))
        assertEquals(listOf(ana), AttendanceService.listForDate(today.toString()).map { it.first })
        // A check-in counts only for the date it was stored under.
        assertTrue(AttendanceService.listForDate(today.minusDays(1).toString()).isEmpty())
    }
}
