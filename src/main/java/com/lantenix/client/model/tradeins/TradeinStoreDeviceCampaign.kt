package com.lantenix.client.model.tradeins

/** A campaign device as a store lists it. */
data class TradeinStoreDeviceCampaign(val modelId: String, val modelName: String, val capacity: String, val isEnabled: Boolean)
