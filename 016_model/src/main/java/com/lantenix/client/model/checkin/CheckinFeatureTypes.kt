package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinFeatureTypes as GraphQlCheckinFeatureTypes

/** The check-in features a store is granted, a device test or a brand configuration belongs to. */
enum class CheckinFeatureTypes { BUYBACK, CHECK_INS, DIAGNOSTICS, REVIEWS }

fun GraphQlCheckinFeatureTypes.toClientSide(): CheckinFeatureTypes = CheckinFeatureTypes.valueOf(rawValue)

fun CheckinFeatureTypes.toGraphQl(): GraphQlCheckinFeatureTypes = GraphQlCheckinFeatureTypes.valueOf(name)
