package com.lantenix.client.model.tradein

/** How a trade-in device is tested. */
enum class TradeinModes { AUTOMATIC, MANUAL }
