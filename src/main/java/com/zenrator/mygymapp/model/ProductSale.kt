/*
 * Records one product sale; total is stored as given, not computed here from quantity and
 * unitPrice.
 */
package com.zenrator.mygymapp.model

data class ProductSale(
    val id: Long = 0,
    val productId: Long,
    val quantity: Int = 1,
    val unitPrice: Double,
    val total: Double,
    val paymentMethod: String = "efectivo",
    val soldAt: String = ""
)
