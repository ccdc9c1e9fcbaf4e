/*
 * Records a trade-in activity feed entry on the server through a GraphQL mutation and returns the
 * created entry as a BuyBackActivityFeed. The caller's feed item subtype is turned into a
 * TradeinActivityFeedTypes value, and that value, the trade-in id, the store id and an optional
 * user id go into CreateTradeinActivityFeedMutation. The mutation is sent on the client from
 * getGraphileClient(), and its response is unwrapped into the client model. The class also holds a
 * supervisor coroutine scope whose uncaught exceptions are logged through Timber.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradeins.BuyBackActivityFeed
import com.lantenix.client.model.tradeins.BuyBackActivityFeedItem
import com.lantenix.service.graphql.CreateTradeinActivityFeedMutation
import com.lantenix.service.graphql.type.TradeinActivityFeedTypes
import com.apollographql.apollo.ApolloClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import timber.log.Timber

class TradeInClient (
    private val authUtil: ADCAuthenticationFactory,
    private val deviceUtil: ADCDevicePropertiesFactory,
    private val profileUtil: ADCProfileFactory,
    private val helper: ADClientHelper
) {

      /**
       * Receives any uncaught exception from a coroutine launched in supervisorScope and only logs
       * it, so the exception does not reach the thread's default handler.
       */
      val coroutineExceptionHandler = CoroutineExceptionHandler { coroutineContext, ex ->
        Timber.e(ex)
    }

    /**
     * With SupervisorJob, one failing child coroutine does not cancel the scope or its siblings.
     * Dispatchers.IO runs the work off the main thread.
     */
    internal val supervisorScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + coroutineExceptionHandler)

    // Apollo Clients Cache Access
    private val graphileClients = mutableMapOf<String, ApolloClient>()

    // Creates an activity feed entry whose type matches the given feed item
    suspend fun createBuyBackActivityFeedWithoutItem(
        buybackId: Int,
        userId: String? = null,
        storeId: Int,
        feedItem: BuyBackActivityFeedItem
    ): BuyBackActivityFeed {
        // Only the runtime subtype of feedItem is used; none of its fields reach the mutation. A
        // when expression with no else branch must cover every subtype, so adding a subtype breaks
        // compilation until it is mapped here. For example, SoldElseWhere maps to SOLD_ELSEWHERE
        // and TradeinCampaign maps to CAMPAIGNS.
        val eType = when (feedItem) {
            is BuyBackActivityFeedItem.Comment -> TradeinActivityFeedTypes.COMMENT
            is BuyBackActivityFeedItem.AdminComment -> TradeinActivityFeedTypes.ADMIN_COMMENT
            is BuyBackActivityFeedItem.ManagerComment -> TradeinActivityFeedTypes.MANAGER_COMMENT
            is BuyBackActivityFeedItem.StatusLog -> TradeinActivityFeedTypes.STATUS_LOG
            is BuyBackActivityFeedItem.AdminStatusLog -> TradeinActivityFeedTypes.ADMIN_STATUS_LOG
            is BuyBackActivityFeedItem.ManagerStatusLog -> TradeinActivityFeedTypes.MANAGER_STATUS_LOG
            is BuyBackActivityFeedItem.Notification -> TradeinActivityFeedTypes.NOTIFICATION
            is BuyBackActivityFeedItem.Customer -> TradeinActivityFeedTypes.CUSTOMER
            is BuyBackActivityFeedItem.Photo -> TradeinActivityFeedTypes.PHOTO
            is BuyBackActivityFeedItem.Contract -> TradeinActivityFeedTypes.CONTRACT
            is BuyBackActivityFeedItem.CustomerInfo -> TradeinActivityFeedTypes.CUSTOMER_INFO
            is BuyBackActivityFeedItem.Created -> TradeinActivityFeedTypes.CREATED
            is BuyBackActivityFeedItem.ContractFiles -> TradeinActivityFeedTypes.CONTRACT_FILES
            is BuyBackActivityFeedItem.PurchaseInfo -> TradeinActivityFeedTypes.PURCHASE_INFO
            is BuyBackActivityFeedItem.ShippingDetails -> TradeinActivityFeedTypes.SHIPPING_DETAILS
            is BuyBackActivityFeedItem.PricingUpdate -> TradeinActivityFeedTypes.PRICING_UPDATE
            is BuyBackActivityFeedItem.AdditionalPhotos -> TradeinActivityFeedTypes.ADDITIONAL_PHOTOS
            is BuyBackActivityFeedItem.Cancelled -> TradeinActivityFeedTypes.CANCELLED
            is BuyBackActivityFeedItem.ManagerCancelled -> TradeinActivityFeedTypes.MANAGER_CANCELLED
            is BuyBackActivityFeedItem.Quote -> TradeinActivityFeedTypes.QUOTE
            is BuyBackActivityFeedItem.SoldElseWhere -> TradeinActivityFeedTypes.SOLD_ELSEWHERE
            is BuyBackActivityFeedItem.OverrideGrading -> TradeinActivityFeedTypes.OVERRIDE_GRADING
            is BuyBackActivityFeedItem.ManagerOverrideGrading -> TradeinActivityFeedTypes.MANAGER_OVERRIDE_GRADING
            is BuyBackActivityFeedItem.TradeinCampaign -> TradeinActivityFeedTypes.CAMPAIGNS
        }
        // storeId is passed by position, so it must stay the mutation's third constructor
        // parameter. userId may be null.
        return getGraphileClient()
            .mutation(
                CreateTradeinActivityFeedMutation(
                    tradeinId = buybackId,
                    activityType = eType,
                    storeId,
                    userId = userId
                )
            ).run {
                // The !! throws a NullPointerException to the caller when the response carries no
                // createTradeinActivityFeed payload; nothing here catches it.
                this.lanteNixExecute().lanteNixData().createTradeinActivityFeed!!.run {
                    // This also throws when the payload holds no tradeinActivityFeed. Otherwise
                    // the feed is converted to the client model.
                    this.tradeinActivityFeed!!.toBuybackActivityFeed()
                }
            }
    }
}
