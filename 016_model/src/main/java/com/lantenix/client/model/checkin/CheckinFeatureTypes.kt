package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinFeatureTypes as GraphQlCheckinFeatureTypes

/** The check-in features a device test or a brand configuration belongs to. */
enum class CheckinFeatureTypes { BUYBACK, CHECK_INS, DIAGNOSTICS }

fun GraphQlCheckinFeatureTypes.toClientSide(): CheckinFeatureTypes = CheckinFeatureTypes.valueOf(rawValue)
