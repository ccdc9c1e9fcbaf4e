package com.lantenix.client.model.tradeins

import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.device.DeviceTest

/** One line of an organization's trade-ins report. */
data class TradeinManagerReport(
    val buyBack: BuyBack,
    val store: Store,
    val customer: Customer,
    val deviceTest: DeviceTest?,
    val fiscalCode: TradeinFiscalCode?,
    val tradeInCampaign: TradeInCampaign?,
)
