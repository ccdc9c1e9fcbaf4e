/*
 * Trade-in GraphQL operations are turned into model objects here. Each method builds a query or
 * mutation, sends it through getGraphileClient(), passes the result through lanteNixExecute() and
 * lanteNixData(), then maps one fragment found at a fixed path in the response. The methods share
 * no state except the endpoint string, so they can be called in any order.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.toDeviceTest
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.tradeins.BuyBack
import com.lantenix.client.model.tradeins.TradeInSettings
import com.lantenix.service.graphql.CreateOrUpdateTradeinContractTemplateMutation
import com.lantenix.service.graphql.CreateOrUpdateTradeinTermsTemplateMutation
import com.lantenix.service.graphql.CreateOrUpdateTradeinTestRelationshipMutation
import com.lantenix.service.graphql.GetAllTradeInsQuery
import com.lantenix.service.graphql.GetTradeInTestQuery
import com.lantenix.service.graphql.GetTradeinSettingsQuery

/**
 * Trade-in calls that create or update test relationships and templates
 * and that read trade-in settings, tests and lists.
 */
class TradeInClient(
    private val graphQLEndpoint: String,
)  {
    suspend fun createOrUpdateTradeinTestRelationship(
        storeId: Int,
        tradeinId: Int,
        testId: Int,
    ) {
        // The response is used only as a success check. A missing relationship list throws
        // IllegalArgumentException, and otherwise nothing is returned.
        getGraphileClient().mutation(
            CreateOrUpdateTradeinTestRelationshipMutation(tradeinId = tradeinId, storeId = storeId, testId = testId)
        ).lanteNixExecute().lanteNixData().insertOrUpdateTradeinTestRelationship?.tradeinTestRelationships
            ?: throw IllegalArgumentException("Device Test Relationship creation failed")
    }

    suspend fun getAllTradeins(): List<BuyBack> {
        val snapShot = getGraphileClient().query(GetAllTradeInsQuery()).lanteNixExecute()
        // A missing node list becomes an empty list rather than null.
        val tradeinTradeins = snapShot.lanteNixData().tradeinTradeins?.nodes
        return tradeinTradeins?.map {
            it.tradeInFragment.toBuyBack()
        } ?: emptyList()
    }

    /**
     * Both the template text and its last-update value come from the passed settings.
     */
    suspend fun createOrUpdateTradeinContractTemplate(contract: TradeInSettings): TradeInSettings? {
        val snapShot = getGraphileClient().mutation(
            CreateOrUpdateTradeinContractTemplateMutation(
                contract.organizationId,
                contract.countryCode,
                contract.contractTemplate,
                contract.contractLastUpdate
            )
        ).lanteNixExecute()
        // Only the last returned settings row is mapped; an empty or absent list gives null.
        return snapShot.lanteNixData().insertOrUpdateTradeinContractTemplate?.tradeinSettings?.lastOrNull()?.tradeInSettingsFragment?.toTradeInSettings()
    }

    /**
     * This works like the contract-template call but sends the terms template and its last-update
     * value.
     */
    suspend fun createOrUpdateTradeInTermsTemplate(contract: TradeInSettings): TradeInSettings? {
        val snapShot = getGraphileClient().mutation(
            CreateOrUpdateTradeinTermsTemplateMutation(
                contract.organizationId,
                contract.countryCode,
                contract.termsTemplate,
                contract.termsTemplateLastUpdate
            )
        ).lanteNixExecute()
        return snapShot.lanteNixData().insertOrUpdateTradeinTermsTemplate?.tradeinSettings?.lastOrNull()?.tradeInSettingsFragment?.toTradeInSettings()
    }

    suspend fun getTradeInSettings(organizationId: Int, countryCode: String): TradeInSettings? {
        val snapShot = getGraphileClient().query(
            GetTradeinSettingsQuery(organizationId, countryCode)
        ).lanteNixExecute()
        // If several settings rows match the organization and country, the last one wins; if none
        // match, the result is null.
        return snapShot.lanteNixData().tradeinSettings?.nodes?.lastOrNull()?.tradeInSettingsFragment?.toTradeInSettings()
    }

    suspend fun getTradeInTest(storeId: Int, testId: Int, tradeinId: Int): DeviceTest? {
        val snapShot = getGraphileClient().query(GetTradeInTestQuery(storeId, testId, tradeinId)).lanteNixExecute()
        // The result is null when either the relationship or its linked test is absent from the
        // response.
        return snapShot.lanteNixData().tradeinTestRelationship?.test?.deviceTestFragment?.toDeviceTest()
    }
}
