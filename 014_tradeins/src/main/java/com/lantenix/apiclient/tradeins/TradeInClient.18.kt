/*
 * Wraps GraphQL queries and mutations about trade-in quotes and device tests into suspend calls
 * that return client model objects. Each method builds an operation and runs it on the client from
 * getGraphileClient. The result then passes through lanteNixExecute and lanteNixData, and
 * generated fragments are mapped to model types with toTradeinQuote or toDeviceTest. The class
 * holds no state besides a shared logger, so its methods can be called in any order. Quote
 * conversion reads the quote first and then writes it, while test lookups return null when nothing
 * matches.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.toDeviceTest
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.client.model.tradeins.TradeinQuote
import com.lantenix.service.graphql.GetLastTradeInTestQuery
import com.lantenix.service.graphql.GetQuoteByTradeinIdQuery
import com.lantenix.service.graphql.GetQuotesForCustomerQuery
import com.lantenix.service.graphql.SetTradeInQuoteToConvertedMutation
import com.lantenix.service.graphql.UpdateDeviceTestIssuesMutation
import com.devit.logger.Logger
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Clock

// Fetches trade-in quotes and device tests and updates them through the GraphQL client.
class TradeInClient {
    /**
     * Throws if the response has no store customer, because storeCustomer is forced non-null; an
     * empty node list yields an empty list.
     */
    suspend fun getQuotesForCustomer(customerId: Int): List<TradeinQuote> {
        return lanteNixData(
            response = getGraphileClient().query(GetQuotesForCustomerQuery(customerId)).lanteNixExecute()
        )
            .storeCustomer
            .let { it!! }
            .tradeinQuotesByCustomerId
            .nodes
            .map { it.tradeInQuoteFragment.toTradeinQuote() }
    }

    suspend fun setQuoteAsConverted(
        tradeInId: Int,
        deviceModel: DeviceModel?,
        deviceCapacity: DeviceModelCapacity?,
        deviceCarrierMode: DeviceCarrierModes?
    ) {
        // Only the first matching quote is used; when none is found the method returns without
        // sending the mutation.
        val quote = lanteNixData(
            response = getGraphileClient().query(GetQuoteByTradeinIdQuery(tradeInId)).lanteNixExecute()
        ).tradeinQuotes?.nodes?.firstOrNull()?.tradeInQuoteFragment?.toTradeinQuote() ?: return
        // Each null argument falls back to the value already stored on the quote, so passing all
        // nulls marks it converted with unchanged device details, stamped with the current
        // instant.
        lanteNixData(
            getGraphileClient().mutation(
                SetTradeInQuoteToConvertedMutation(
                    quoteId = quote.id,
                    deviceModelId = deviceModel?.id ?: quote.deviceModelId,
                    modelCapacityId = deviceCapacity?.id ?: quote.deviceModelCapacityId,
                    carrierMode = deviceCarrierMode?.toGraphQl() ?: quote.deviceCarrierMode.toGraphQl(),
                    convertedDate = Clock.System.now(),
                )
            ).lanteNixExecute()
        )
    }

    suspend fun updateTradeInTest(deviceTest: DeviceTest): DeviceTest? {
        // Any failure, including a response without an updated test, is logged as a warning and
        // turned into null, so callers never see an exception from this call.
        return try {
            return coroutineScope {
                lanteNixData(
                    response = getGraphileClient().mutation(
                        UpdateDeviceTestIssuesMutation(
                            id = deviceTest.id,
                            totalEmptyKeys = deviceTest.totalEmptyKeys,
                            totalIssuesFound = deviceTest.totalIssuesFound,
                        )
                    ).lanteNixExecute()
                )
                    .updateDeviceTest
                    ?.deviceTest
                    ?.deviceTestFragment
                    ?.toDeviceTest() ?: throw IllegalArgumentException("Device test update failed")
            }
        } catch (ex: Exception) {
            logger.w(t = ex)
            return null
        }
    }

    suspend fun getLastTradeInTest(storeId: Int, tradeInId: Int): DeviceTest? {
        // Takes the first relationship node's test; a missing level anywhere in the chain gives
        // null.
        return lanteNixData(
            response = getGraphileClient().query(GetLastTradeInTestQuery(storeId, tradeInId)).lanteNixExecute()
        ).tradeinTestRelationships?.nodes?.firstOrNull()?.test?.deviceTestFragment?.toDeviceTest()
    }

    companion object {
        /**
         * A single logger tagged with this class, shared by all instances.
         */
        private val logger = Logger.with(TradeInClient::class)
    }
}
