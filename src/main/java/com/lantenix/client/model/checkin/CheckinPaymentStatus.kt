package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinPaymentStatus as GraphQLCheckinPaymentStatus

/** Whether a ticket is still an order, an invoice or a canceled invoice. */
enum class CheckinPaymentStatus {
    ORDER, INVOICE, CANCELED;

    companion object {
        /** The status named by [value] in any case; an unknown name gives ORDER. */
        fun toEnumType(value: String): CheckinPaymentStatus =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: ORDER
    }
}

fun GraphQLCheckinPaymentStatus.toClientSide(): CheckinPaymentStatus = CheckinPaymentStatus.valueOf(name)

fun CheckinPaymentStatus.toGraphQl(): GraphQLCheckinPaymentStatus = GraphQLCheckinPaymentStatus.safeValueOf(name)
