/*
 * Sends trade-in update mutations for buy-backs through the GraphQL client and returns the id of
 * the updated trade-in. Each string-keyed update first resolves the record with getBuyBack and
 * passes its id, plus storeId for cancellation, into the mutation. Every call runs the same chain:
 * mutation, lanteNixExecute, lanteNixData, then unwrapping updateTradeinTradein and
 * tradeinTradein.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradein.TradeinStatusModes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.BuyBackImageFile
import com.lantenix.service.graphql.UpdateTradeinCancelMutation
import com.lantenix.service.graphql.UpdateTradeinContractNotifiedAtMutation
import com.lantenix.service.graphql.UpdateTradeinOfferAcceptedMutation
import com.lantenix.service.graphql.UpdateTradeinSoldMutation
import com.lantenix.service.graphql.UpdateTradeinStatusMutation
import com.lantenix.service.graphql.fragment.TradeinImageFileFragment
import kotlinx.datetime.Clock

class TradeInClient() {

    // region BUY-BACKS

    suspend fun updateBuyBackStatus(id: String, status: TradeinStatusModes): Int {
        // The caller's string id is resolved first so the mutation receives the record's own
        // buyBack.id.
        val buyBack = getBuyBack(id)

        // Both !! unwraps throw NullPointerException if the response lacks the updated trade-in,
        // so a missing result surfaces as an exception rather than a null return.
        return getGraphileClient()
            .mutation(UpdateTradeinStatusMutation(buyBack.id, status.toGraphQl()))
            .lanteNixExecute()
            .lanteNixData()
            .updateTradeinTradein!!
            .tradeinTradein!!
            .id
    }

    suspend fun updateBuyBackCancel(id: String): Int {
        val buyBack = getBuyBack(id)

        // Cancellation also sends the store id read from the looked-up record, so the caller
        // supplies only the buy-back id.
        return getGraphileClient()
            .mutation(UpdateTradeinCancelMutation(buyBack.id, buyBack.storeId))
            .lanteNixExecute()
            .lanteNixData()
            .updateTradeinTradein!!
            .tradeinTradein!!
            .id
    }

    suspend fun updateBuyBackSold(id: String, paymentMethod: String, paymentDetails: String?): Int {
        val buyBack = getBuyBack(id)

        // paymentDetails may be null and is passed to the mutation as given.
        return getGraphileClient()
            .mutation(
                UpdateTradeinSoldMutation(buyBack.id, paymentMethod, paymentDetails)
            )
            .lanteNixExecute()
            .lanteNixData()
            .updateTradeinTradein!!
            .tradeinTradein!!
            .id
    }

    suspend fun updateBuyBackOfferAccepted(id: String): Int {
        val buyBack = getBuyBack(id)

        return getGraphileClient()
            .mutation(UpdateTradeinOfferAcceptedMutation(buyBack.id))
            .lanteNixExecute()
            .lanteNixData()
            .updateTradeinTradein!!
            .tradeinTradein!!
            .id
    }

    suspend fun updateBuyBackContractNotifiedAt(id: Int, phoneNumber: String, countryCode: String): Int {
        // The notification time comes from Clock.System.now() at call time, and no getBuyBack
        // lookup runs here, so id must already be the numeric trade-in id.
        return getGraphileClient()
            .mutation(UpdateTradeinContractNotifiedAtMutation(id, Clock.System.now(), phoneNumber, countryCode))
            .lanteNixExecute()
            .lanteNixData()
            .updateTradeinTradein!!
            .tradeinTradein!!
            .id
    }

    // endregion Buy-Backs

    // region Private Helpers

    private fun TradeinImageFileFragment.toBuybackImageFile() = BuyBackImageFile(
        id,
        activityFeedId,
        fileName,
        type?.toBuyBackImageType(),
        uploaded,
        storeId
    )

    // endregion
}
