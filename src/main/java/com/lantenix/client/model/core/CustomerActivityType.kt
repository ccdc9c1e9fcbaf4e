package com.lantenix.client.model.core

/** The records a customer's activity timeline lists. */
enum class CustomerActivityType { TICKET, TRADE_IN, TRADE_IN_QUOTE }
