/*
 * Records a client's payment against a month; the method defaults to efectivo.
 */
package com.zenrator.mygymapp.model

data class Payment(
    val id: Long = 0,
    val clientId: Long,
    val amount: Double,
    val paidForMonth: String,
    val paymentMethod: String = "efectivo",
    val paidAt: String = ""
)
