package com.lantenix.client.model.core

/** The status of a store. */
enum class StoreStatusTypes { ACTIVE, SUSPENDED }

fun com.lantenix.service.graphql.type.StoreStatusTypes.toClientSide(): StoreStatusTypes = StoreStatusTypes.valueOf(name)
