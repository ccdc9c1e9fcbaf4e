package com.lantenix.client.model.tradeins

/** The customer's fiscal code recorded for a trade-in. */
data class TradeinFiscalCode(val tradeinId: Int, val country: String, val fiscalCode: String)
