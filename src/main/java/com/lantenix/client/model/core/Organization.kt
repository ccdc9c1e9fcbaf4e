package com.lantenix.client.model.core

import kotlinx.datetime.Instant
import com.lantenix.client.model.tradein.TradeinGradingModeTypes
import com.lantenix.client.model.tradein.TradeinModeTypes

/** An organization (a company with one or more stores). */
data class Organization(
    val id: Int,
    val uuid: String,
    val name: String,
    val logo: String? = null,
    val logoFile: String? = null,
    val allowNameInTitle: Boolean = false,
    val allowUpdateSettings: Boolean = true,
    val allowEditTradeinPricing: Boolean? = null,
    val type: OrganizationTypes = OrganizationTypes.STANDARD,
    val tradeinMode: TradeinModeTypes = TradeinModeTypes.STANDARD,
    val tradeinGradingMode: TradeinGradingModeTypes = TradeinGradingModeTypes.STANDARD,
    val checkinSkipInitialForm: Boolean = false,
    val firestoreId: String? = null,
    val mysqlId: Int? = null,
    val enableVoucherGeneration: Boolean? = null,
    val allowCampaigns: Boolean? = null,
    val allowSms: Boolean? = null,
    val allowSkipTradeInValidations: Boolean? = null,
    val lastUsed: Instant? = null,
)
