package com.lantenix.client.model.tradeins

/** Trade-ins left untouched too long (stale) and those to be cancelled (dead). */
data class StaleTradeIns(val staleIds: List<Int>, val deadIds: List<Int>)
