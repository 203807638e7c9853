package com.zenrator.mygymapp.model

import java.time.LocalDate

data class Client(
    val id: Long = 0,
    val name: String,
    val registrationDate: LocalDate,
    val paymentDay: Int,
    val fingerprintData: ByteArray? = null,
    val membershipTypeId: Long? = null,
    val active: Boolean = true,
    val createdAt: String = ""
) {
    // Equality ignores fingerprint data, membership type and creation timestamp.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Client) return false
        return id == other.id && name == other.name && registrationDate == other.registrationDate &&
                paymentDay == other.paymentDay && active == other.active
    }

    /**
     * Hashes exactly the fields equals compares, so clients equal under equals always share a hash
     * code.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + registrationDate.hashCode()
        result = 31 * result + paymentDay
        result = 31 * result + active.hashCode()
        return result
    }

    companion object {
        /**
         * Returns 1 to 31; a registration on the 31st gives 31, which PaymentService.paymentStatus
         * takes as the last day in shorter months.
         */
        fun paymentDayFrom(date: LocalDate): Int = date.dayOfMonth
    }
}
