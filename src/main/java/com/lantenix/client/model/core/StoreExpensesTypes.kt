package com.lantenix.client.model.core

/** The kind of a till movement. */
enum class StoreExpensesTypes { TILL_COUNT, EXPENSE, CASH_IN }

fun com.lantenix.service.graphql.type.StoreExpensesTypes.toClientSide(): StoreExpensesTypes = StoreExpensesTypes.valueOf(name)
