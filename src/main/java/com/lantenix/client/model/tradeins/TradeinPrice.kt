package com.lantenix.client.model.tradeins

/** A trade-in price and public price after deductions. */
data class TradeinPrice(val price: Float, val publicPrice: Float)
