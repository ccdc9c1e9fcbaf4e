/*
 * Wraps a set of GraphQL queries and mutations for trade-in campaigns and their device
 * relationships, each as a suspend function. Every method follows the same path: build a generated
 * operation from its arguments, send it through the client returned by getGraphileClient, run it
 * with lanteNixExecute, then read the typed payload with lanteNixData. Read results are mapped
 * from generated fragments into client model types, and missing nodes become null or an empty
 * list. The class holds no per-instance state, so calls need no particular order.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradeins.TradeInCampaign
import com.lantenix.client.model.tradeins.TradeinCampaignDeviceRelationship
import com.lantenix.service.graphql.CreateBulkTradeInCampaignDeviceRelationshipMutation
import com.lantenix.service.graphql.CreateTradeinCampaignMutation
import com.lantenix.service.graphql.GetAllTradeInCampaignRelationshipsQuery
import com.lantenix.service.graphql.GetMissingTradeinDeviceCampaignQuery
import com.lantenix.service.graphql.GetTradeInCampaignQuery
import com.lantenix.service.graphql.RemoveTradeInCampaignRelationshipsMutation
import com.lantenix.service.graphql.RemoveTradeinDeviceCampaignMutation
import com.devit.logger.Logger

/**
 * Has no fields of its own, so one instance can serve concurrent coroutines as far as this class
 * is concerned.
 */
class TradeInClient {

    companion object {
        /**
         * Lives in the companion object, so every instance logs under the same simple class-name
         * tag.
         */
        private val logger = Logger(TradeInClient::class.java.simpleName)
    }

    /**
     * Creates TradeIn campaign device relationships in bulk.
     *
     * @param data JSON representation of TradeIn campaign device relationships.
     */
    suspend fun createBulkTradeInCampaignDeviceRelationship(data: String) {
        // Logs the whole raw payload before sending, so large bulk inputs produce equally large
        // log lines.
        logger.i("data:$data")
        // The result is used only for the log line below; the function returns Unit whatever the
        // mutation reports back.
        val result =
            getGraphileClient().mutation(CreateBulkTradeInCampaignDeviceRelationshipMutation(data))
                .lanteNixExecute()
        logger.i("result: ${result.lanteNixData()}")
    }

    /**
     * Retrieves a page of trade-in campaign device relationships.
     *
     * @param offset The number of relationships to skip.
     * @param limit The maximum number of relationships to return.
     * @return The relationships found, or an empty list if there are none.
     */
    suspend fun getAllTradeInCampaignRelationships(
        offset: Int,
        limit: Int
    ): List<TradeinCampaignDeviceRelationship> {
        // Offset and limit go to the query unchecked, so zero or negative values are left to the
        // server to interpret.
        val result = getGraphileClient().query(
            GetAllTradeInCampaignRelationshipsQuery(
                offset = offset,
                limit = limit
            )
        ).lanteNixExecute()
        // A null connection or null node list yields an empty list, so an empty page and an absent
        // field look the same; for example, offset 20 and limit 10 asks for at most ten
        // relationships after the first twenty.
        return result.lanteNixData().tradeinCampaignDevicesRelationships?.nodes?.map {
            it.tradeinCampaignRelationshipFragment.toTradeinCampaignDeviceRelationship()
        } ?: emptyList()
    }

    /**
     * Retrieves data about a trade-in campaign associated with a given TradeIn ID.
     *
     * @param tradeinId The ID of the trade-in campaign to retrieve information about.
     * @return A [TradeInCampaign] object containing data about the trade-in campaign, or `null` if it cannot be retrieved.
     */
    suspend fun getTradeInCampaign(tradeinId: Int): TradeInCampaign? {
        val result = getGraphileClient().query(GetTradeInCampaignQuery(tradeinId)).lanteNixExecute()
        // The safe-call chain returns null when either the campaign or its fragment is absent.
        return result.lanteNixData().tradeinCampaign?.tradeinCampaignFragment?.toTradeinCampaign()
    }

    /**
     * Creates a new trade-in campaign based on the provided [TradeInCampaign] object.
     *
     * @param tradeInCampaign The trade-in campaign data to create.
     * @return A [TradeInCampaign] object representing the newly created trade-in campaign, or `null` if it cannot be created.
     */
    suspend fun createTradeInCampaign(tradeInCampaign: TradeInCampaign): TradeInCampaign? {
        // Copies thirteen fields one-to-one into the mutation, so a new field on TradeInCampaign
        // is not sent until it is added here too.
        val response = getGraphileClient().mutation(
            CreateTradeinCampaignMutation(
                brand = tradeInCampaign.brand,
                deviceModel = tradeInCampaign.deviceModel,
                capacity = tradeInCampaign.capacity,
                imei = tradeInCampaign.imei,
                serialNumber = tradeInCampaign.serialNumber,
                ean = tradeInCampaign.ean,
                tradeinId = tradeInCampaign.tradeinId,
                initialOffer = tradeInCampaign.initialOffer,
                storeId = tradeInCampaign.storeId,
                superValue = tradeInCampaign.superValue,
                marketingName = tradeInCampaign.marketingName,
                sku = tradeInCampaign.sku,
                imeiSnValidated = tradeInCampaign.imeiSnValidated
            )
        ).lanteNixExecute()
        // Null at any of the three nested levels of the payload makes the whole result null.
        return response.lanteNixData().createTradeinCampaign?.tradeinCampaign?.tradeinCampaignFragment?.toTradeinCampaign()
    }

    /**
     * Retrieves a list of TradeIn campaign IDs that have not been found as campaign device relationships.
     *
     * @param skus List of SKUs to retrieve relationships for.
     * @param organizationId The ID of the organization to filter relationships.
     *
     * @return A list of campaign IDs that have not been found as campaign device relationships.
     */
    suspend fun getMissingCampaignIds(
        skus: List<String>,
        organizationId: Int
    ): List<String> {
        // The SKU list is passed as given; an empty list is not short-circuited here.
        val response = getGraphileClient().query(
            GetMissingTradeinDeviceCampaignQuery(
                skus = skus,
                organizationId = organizationId
            )
        ).lanteNixExecute()
        // Returns the id of each node the query yields, in server order, or an empty list when the
        // connection or its nodes are null.
        return response.lanteNixData().tradeinCampaignDevices?.nodes?.map {
            it.tradeinCampaignDeviceFragment.id
        } ?: emptyList()
    }

    /**
     * Removes the TradeIn campaign relationships for a specific SKU.
     *
     * @param sku The SKU of the device to remove the relationships for.
     */
    suspend fun removeTradeInCampaignRelationships(sku: String) {
        // The mutation response is discarded, so callers get no count or record of what was
        // removed.
        getGraphileClient().mutation(RemoveTradeInCampaignRelationshipsMutation(sku))
            .lanteNixExecute()
    }

    /**
     * Removes the TradeIn campaign for a specific SKU.
     *
     * @param sku The SKU of the device to remove the trade-in campaign for.
     */
    suspend fun removeTradeinDeviceCampaign(sku: String) {
        // This function and the relationship removal above are separate calls; neither invokes the
        // other.
        getGraphileClient().mutation(RemoveTradeinDeviceCampaignMutation(sku = sku))
            .lanteNixExecute()
    }
}
