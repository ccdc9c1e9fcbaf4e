/*
 * Holds one subclass per saved filter type; a when over them is exhaustive because the class is
 * sealed.
 */
package com.lantenix.client.model.checkin

import kotlinx.datetime.Instant

/** The values of a saved table filter, by its type. */
sealed class TableFilterItem {
    /**
     * Statuses are strings here.
     */
    data class Status(val storeId: Int, val statuses: List<String>) : TableFilterItem()
    /**
     * Keyed by the filter's id rather than a store, with a since–until range.
     */
    data class Date(val tableFilterId: Int, val type: String, val since: Instant, val until: Instant) : TableFilterItem()
    /**
     * Unlike the other subclasses, its values are Ints, not Strings.
     */
    data class Store(val storeId: Int, val statuses: List<Int>) : TableFilterItem()
    data class Stock(val storeId: Int, val statuses: List<String>) : TableFilterItem()
    data class PaymentStatus(val storeId: Int, val statuses: List<String>) : TableFilterItem()
}
