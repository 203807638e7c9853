package com.zenrator.mygymapp.service

/**
 * One check-in row joined with the client's name. Time keeps only the last 8 characters of the
 * stored check-in time.
 */
data class AttendanceRow(
    val clientId: Long,
    val name: String,
    val date: String, // yyyy-MM-dd
    val time: String // solo hora HH:mm:ss
)
