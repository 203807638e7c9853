/*
 * Holds a membership plan's price and frequency, defaulting to monthly and active.
 */
package com.zenrator.mygymapp.model

data class MembershipType(
    val id: Long = 0,
    val name: String,
    val price: Double,
    val frequency: String = "monthly",
    val active: Boolean = true
)
