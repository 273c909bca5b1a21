/*
 * Holds the id and order id of one in-app purchase event.
 */
package com.pelririx.android.stats.events

data class IapEvent(
    val id: Int = 0,
    val orderId: String = ""
)
