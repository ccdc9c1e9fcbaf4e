package com.lantenix.client.model.tradeins

/** A campaign device offered at a store. */
data class TradeinCampaignDeviceRelationship(val campaignId: String, val storeId: Int)
