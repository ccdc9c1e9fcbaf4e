/*
 * Turns one buy-back activity feed item into a single GraphQL create mutation for the feed and its
 * store, and reports which entry, if any, was created. TradeInClient holds no state. Its one
 * suspend method picks a branch by the item's subtype and builds the matching mutation from the
 * feed id, the store id and the item's own fields. It runs the mutation through lanteNixExecute
 * and unwraps the payload with lanteNixData. The new entry's id is read through a chain of safe
 * calls and returned beside the feed id, so callers get null both for items that send nothing and
 * for responses that lack the id.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradeins.BuyBackActivityFeed
import com.lantenix.client.model.tradeins.BuyBackActivityFeedItem
import com.lantenix.service.graphql.CreateTradeinActivityFeedCampaignMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedCommentMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedContractFileMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedContractMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedCustomerInfoMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedCustomerMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedNotificationMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedOverrideGradingMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedPhotoMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedPricingUpdateMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedPurchaseInfoMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedQuoteMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedShippingDetailsMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedSoldElsewhereMutation
import com.lantenix.service.graphql.CreateTradeinActivityFeedStatusLogMutation

/**
 * The class has no fields and gets its client from getGraphileClient() inside each branch, so
 * nothing carries over from one call to the next.
 */
class TradeInClient {

    /**
     * Sends the feed item through its matching mutation and returns the feed id
     * together with the id of the created entry (null when nothing was created).
     */
    suspend fun createBuyBackActivityFeedItem(feed: BuyBackActivityFeed, feedItem: BuyBackActivityFeedItem) : Pair<String, String?>
    {
        // The when is used as an expression with no else branch, so it must cover every
        // BuyBackActivityFeedItem subtype, and adding a subtype fails to compile until it gets a
        // branch here. Each branch yields the new entry's id or null, and exactly one branch runs,
        // so a call sends at most one mutation.
        val id =  when(feedItem)
        {
            is BuyBackActivityFeedItem.Comment -> {
                // Comment, AdminComment and ManagerComment build the same comment mutation from
                // the feed id, the text and the store id, so the request does not record which
                // role wrote it. The id is read as
                // createTradeinActivityFeedComment?.tradeinActivityFeedComment?.id, so a null at
                // any level gives a null id.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedCommentMutation(
                            feed.id,
                            feedItem.comment,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedComment?.tradeinActivityFeedComment?.id
            }
            is BuyBackActivityFeedItem.AdminComment -> {
                // Same request and response path as the Comment branch; only the matched item type
                // differs.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedCommentMutation(
                            feed.id,
                            feedItem.comment,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedComment?.tradeinActivityFeedComment?.id
            }
            is BuyBackActivityFeedItem.ManagerComment -> {
                // Same request and response path as the Comment branch; only the matched item type
                // differs.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedCommentMutation(
                            feed.id,
                            feedItem.comment,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedComment?.tradeinActivityFeedComment?.id
            }
            is BuyBackActivityFeedItem.StatusLog -> {
                // Arguments are positional. After the two status names comes the new status color,
                // then the previous status color. Any change to the mutation's constructor order
                // must be mirrored here and in the Admin and Manager branches below.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedStatusLogMutation(
                            feed.id,
                            feedItem.previousStatusName,
                            feedItem.newStatusName,
                            feedItem.newStatusColor,
                            feedItem.previousStatusColor,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedStatusLog?.tradeinActivityFeedStatusLog?.id
            }
            is BuyBackActivityFeedItem.AdminStatusLog -> {
                // Identical to the StatusLog branch, including the new-color-before-previous-color
                // argument order.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedStatusLogMutation(
                            feed.id,
                            feedItem.previousStatusName,
                            feedItem.newStatusName,
                            feedItem.newStatusColor,
                            feedItem.previousStatusColor,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedStatusLog?.tradeinActivityFeedStatusLog?.id
            }
            is BuyBackActivityFeedItem.ManagerStatusLog -> {
                // Identical to the StatusLog branch, including the new-color-before-previous-color
                // argument order.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedStatusLogMutation(
                            feed.id,
                            feedItem.previousStatusName,
                            feedItem.newStatusName,
                            feedItem.newStatusColor,
                            feedItem.previousStatusColor,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedStatusLog?.tradeinActivityFeedStatusLog?.id
            }
            is BuyBackActivityFeedItem.Notification -> {
                // Sends the notification text with its isSuccess flag, so a failed notification is
                // recorded as an entry too rather than skipped.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedNotificationMutation(
                            feed.id,
                            feedItem.comment,
                            feedItem.isSuccess,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedNotification?.tradeinActivityFeedNotification?.id
            }
            is BuyBackActivityFeedItem.Customer -> {
                // Customer items carry only a comment string, sent through the customer mutation
                // rather than the comment one, so they land under a different response field.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedCustomerMutation(
                            feed.id,
                            feedItem.comment,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedCustomer?.tradeinActivityFeedCustomer?.id
            }
            is BuyBackActivityFeedItem.Photo -> {
                // Only the photo item's text is sent with the feed and store ids; no image content
                // goes through this mutation.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedPhotoMutation(
                            feed.id,
                            feedItem.text,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedPhoto?.tradeinActivityFeedPhoto?.id
            }
            is BuyBackActivityFeedItem.Contract -> {
                // A null contractId or termsId is replaced by an empty string, so the mutation
                // always gets non-null values. For example, Contract(contractId = null, termsId =
                // "t1") sends "" and "t1".
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedContractMutation(
                            feed.id,
                            feedItem.contractId ?: "",
                            feedItem.termsId ?: "",
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedContract?.tradeinActivityFeedContract?.id
            }
            is BuyBackActivityFeedItem.CustomerInfo -> {
                // CustomerInfo passes its data and message fields as they are, with no null
                // replacement, before the store id.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedCustomerInfoMutation(
                            feed.id,
                            feedItem.data,
                            feedItem.message,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedCustomerInfo?.tradeinActivityFeedCustomerInfo?.id
            }
            is BuyBackActivityFeedItem.ContractFiles -> {
                // first() throws NoSuchElementException on an empty list, so contractFileIds must
                // hold at least one id. With ids [a, b, c], only a is recorded and b and c are not
                // sent. A null data becomes an empty string.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedContractFileMutation(
                            feed.id,
                            feedItem.contractFileIds.first(),
                            feedItem.data ?: "",
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedContractFile?.tradeinActivityFeedContractFile?.id
            }
            is BuyBackActivityFeedItem.PurchaseInfo -> {
                // Sends the public and guaranteed prices in that order; swapping them would store
                // each price under the other's meaning.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedPurchaseInfoMutation(
                            feed.id,
                            feedItem.publicPrice,
                            feedItem.guaranteedPrice,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedPurchaseInfo?.tradeinActivityFeedPurchaseInfo?.id
            }
            is BuyBackActivityFeedItem.ShippingDetails -> {
                // The response field here is the singular createTradeinActivityFeedShippingDetail,
                // unlike the mutation's plural name, so the id chain must use that spelling.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedShippingDetailsMutation(
                            feed.id,
                            feedItem.trackingNumber,
                            feedItem.notes,
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedShippingDetail?.tradeinActivityFeedShippingDetail?.id
            }
            is BuyBackActivityFeedItem.PricingUpdate -> {
                // The trade-in id comes last, after the store id. This links the pricing update to
                // a trade-in as well as to the feed.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedPricingUpdateMutation(
                            feed.id,
                            feedItem.newPrice,
                            feedItem.shipBy,
                            feed.storeId,
                            feedItem.tradeInId)
                    )
                ).lanteNixData().createTradeinActivityFeedPricingUpdate?.tradeinActivityFeedPricingUpdate?.id
            }
            is BuyBackActivityFeedItem.AdditionalPhotos -> {
                // AdditionalPhotos reuses the contract file mutation and its response field. It
                // has the same non-empty contractFileIds precondition and the same null-to-empty
                // data rule as ContractFiles, and also sends only the first id.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedContractFileMutation(
                            feed.id,
                            feedItem.contractFileIds.first(),
                            feedItem.data ?: "",
                            feed.storeId)
                    )
                ).lanteNixData().createTradeinActivityFeedContractFile?.tradeinActivityFeedContractFile?.id
            }
            // These three are matched by equality, not by type, and send no request, so the
            // returned pair carries a null id for them.
            BuyBackActivityFeedItem.Created -> null
            BuyBackActivityFeedItem.Cancelled -> null
            BuyBackActivityFeedItem.ManagerCancelled -> null
            is BuyBackActivityFeedItem.Quote -> {
                // Like PricingUpdate, the quote is tied to both the feed and the trade-in, with
                // tradeInId placed after the store id.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedQuoteMutation(
                            feed.id,
                            feedItem.quoteId,
                            feed.storeId,
                            feedItem.tradeInId)
                    )
                ).lanteNixData().createTradeinActivityFeedQuote?.tradeinActivityFeedQuote?.id
            }
            is BuyBackActivityFeedItem.SoldElseWhere -> {
                // The store id comes second here, ahead of where and for how much the item was
                // sold, unlike most branches, which put it last. The trailing comma and blank line
                // do not change the argument list.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedSoldElsewhereMutation(
                            feed.id,
                            feed.storeId,
                            feedItem.whereDidYouSell,
                            feedItem.howMuchDidYouSell,

                            )
                    )
                ).lanteNixData().createTradeinActivityFeedSoldElsewhere?.tradeinActivityFeedSoldElsewhere?.id
            }
            is BuyBackActivityFeedItem.OverrideGrading -> null
            is BuyBackActivityFeedItem.ManagerOverrideGrading -> {
                // The plain OverrideGrading branch above sends nothing and yields null; only the
                // manager variant records a grading change. It passes the initial and new grading
                // with their guaranteed prices and the ruling, with the store id second. Its id is
                // read one level deeper, through the response fragment.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedOverrideGradingMutation(
                            feed.id,
                            feed.storeId,
                            feedItem.initialGrading,
                            feedItem.initialGuaranteedPrice,
                            feedItem.newGrading,
                            feedItem.newGuaranteedPrice,
                            feedItem.ruling,
                        )
                    )
                ).lanteNixData().createTradeinActivityFeedOverrideGrading?.tradeinActivityFeedOverrideGrading?.tradeinActivityFeedOverrideGradingFragment?.id
            }
            is BuyBackActivityFeedItem.TradeinCampaign -> {
                // Sends the device brand, model, capacity and IMEI, then the initial offer and
                // super value, then the store id, with the serial number last. As with grading
                // overrides, the id is read through a fragment.
                lanteNixExecute(
                    getGraphileClient().mutation(
                        CreateTradeinActivityFeedCampaignMutation(
                            feed.id,
                            feedItem.deviceBrand,
                            feedItem.deviceModel,
                            feedItem.capacity,
                            feedItem.imei,
                            feedItem.initialOffer,
                            feedItem.superValue,
                            feed.storeId,
                            feedItem.serialNumber,
                        )
                    )
                ).lanteNixData().createTradeinActivityFeedCampaign?.tradeinActivityFeedCampaign?.tradeinActivityFeedCampaignFragment?.id
            }
        }

        // feed.id is returned whichever branch ran, so the first value is never null. The second
        // value is null when no mutation ran or when the response lacked an id at any step.
        return Pair(feed.id,id)
    }

}
