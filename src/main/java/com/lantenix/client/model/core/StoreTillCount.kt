package com.lantenix.client.model.core

import kotlinx.datetime.Instant

/** A till count or till movement (expense, cash in) of a store. */
data class StoreTillCount(
    val id: Int,
    val storeId: Int,
    val cashDrawerId: Int?,
    val expectedInTill: Double,
    val countedInTill: Double,
    val discrepancy: Double,
    val deposited: Double,
    val remainingInTill: Double,
    val createdOn: Instant,
    val moneyInOut: Double,
    val expensesType: StoreExpensesTypes,
    val notes: String?,
    val userId: String?,
    val userFullName: String?,
)
