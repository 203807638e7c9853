/*
 * Holds a sellable product with its price; new products start active.
 */
package com.zenrator.mygymapp.model

data class Product(
    val id: Long = 0,
    val name: String,
    val price: Double,
    val active: Boolean = true
)
