package com.lantenix.client.model.tradeins

/** A check the customer ticked (or not) on a trade-in's contract. */
data class TradeInContractCheck(val id: Int, val tradeinId: Int, val description: String, val checked: Boolean)
