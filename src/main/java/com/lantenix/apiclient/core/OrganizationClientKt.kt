package com.lantenix.apiclient.core

import com.lantenix.client.model.core.Organization
import com.lantenix.client.model.core.toClientSide
import com.lantenix.client.model.tradein.toClientSide
import com.lantenix.service.graphql.fragment.OrganizationFragment

/**
 * Null flags get fixed defaults: allowUpdateSettings becomes true, while allowNameInTitle and
 * checkinSkipInitialForm become false.
 */
internal fun OrganizationFragment.toOrganization(): Organization{
    return Organization(
        id=this.id,
        uuid=this.uuid.toString(),
        name=this.name,
        logo=this.logo,
        logoFile = this.logoFile,
        allowNameInTitle = this.allowNameInTitle ?: false,
        allowUpdateSettings = this.allowUpdateSettings ?: true,
        allowEditTradeinPricing = this.allowEditTradeinPricing,
        type= this.type.toClientSide(),
        tradeinMode = this.tradeinMode.toClientSide(),
        tradeinGradingMode = this.tradeinGradingMode.toClientSide(),
        checkinSkipInitialForm = this.checkinSkipInitialForm ?: false,
        firestoreId= this.firestoreId,
        mysqlId = this.mysqlId,
        enableVoucherGeneration = this.enableVoucherGeneration,
        allowCampaigns = this.allowCampaigns,
        allowSms = this.allowSms,
        allowSkipTradeInValidations = this.allowSkipTradeInValidations
    )
}
