package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinTableFilterTypes as CheckinTableFilterTypesGraphQl

/** What a saved table filter narrows by. */
enum class CheckinTableFilterTypes { STATUS, DATE, PAYMENT_STATUS, STORE, STOCK }

fun CheckinTableFilterTypesGraphQl.toClientSide() = CheckinTableFilterTypes.valueOf(name)
