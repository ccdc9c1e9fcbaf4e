package com.lantenix.client.model.core

import com.lantenix.client.model.checkin.CheckinFeatureTypes

/** A check-in feature enabled for a store. */
data class FeaturePermission(
    val storeId: Int,
    val feature: CheckinFeatureTypes,
)
