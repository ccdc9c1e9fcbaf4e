package com.lantenix.client.model.tradeins

import kotlinx.serialization.Serializable

/** Which side of the device (or the receipt) a trade-in photo shows. */
@Serializable
enum class BuybackImageType { FRONT, BACK, LEFT, RIGHT, BOTTOM, RECEIPT, UNKNOWN__ }
