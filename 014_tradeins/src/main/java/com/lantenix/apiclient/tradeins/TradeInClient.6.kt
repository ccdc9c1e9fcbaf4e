/*
 * Converts a GraphQL trade-in activity feed fragment into the client model BuyBackActivityFeed. A
 * single expression on the fragment's type picks which child connection to read. It maps that
 * connection's nodes into the matching BuyBackActivityFeedItem subclass and keeps only the first.
 * The fragment's own id, trade-in id, creation time, store id and optional user fill the outer
 * feed. When the chosen connection has no nodes, the whole conversion yields null rather than a
 * feed with empty data.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.core.toUser
import com.lantenix.client.model.tradeins.BuyBackActivityFeed
import com.lantenix.client.model.tradeins.BuyBackActivityFeedItem
import com.lantenix.service.graphql.fragment.TradeinActivityFeedFragment
import com.lantenix.service.graphql.type.TradeinActivityFeedTypes

/**
 * The class holds no state; its only members are the fallback constant and the private converter,
 * so a conversion depends only on the fragment it is called on.
 */
class TradeInClient {
    companion object {
        /**
         * Fixed JSON text handed to BuyBackActivityFeedItem.deserialize for the UNKNOWN__ feed
         * type, so every unknown type is built from this same input.
         */
        private const val UNKNOWN_ACTIVITY_FEED_ITEM_CONTENT: String = "{}"
    }

    // Turns a trade-in activity feed fragment into a BuyBackActivityFeed, building its item from the
    // feed type. Returns null when the nodes for that type hold no item.
    private fun TradeinActivityFeedFragment.toBuybackActivityFeed(): BuyBackActivityFeed? {
        // Because this when is used as an expression, it must cover every TradeinActivityFeedTypes
        // value, so a new schema value will not compile until a branch is added here. Most
        // branches map all nodes of one connection and then take firstOrNull. Extra nodes are
        // mapped but dropped, and an empty list gives null, which the elvis at the end turns into
        // an early return of null.
        val activityData = when (this.type) {
            // The three comment types read the same comments connection; only the type value
            // decides whether the item becomes AdminComment, ManagerComment or Comment, and each
            // keeps the node's own store id.
            TradeinActivityFeedTypes.ADMIN_COMMENT ->
                this.tradeinActivityFeedCommentsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.AdminComment(
                        comment = it.comment,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            TradeinActivityFeedTypes.MANAGER_COMMENT ->
                this.tradeinActivityFeedCommentsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.ManagerComment(
                        comment = it.comment,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            TradeinActivityFeedTypes.COMMENT ->
                this.tradeinActivityFeedCommentsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.Comment(
                        comment = it.comment,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            // The three status-log types share one connection and rename fields:
            // previousStatusName becomes previousStatus and newStatusName becomes currentStatus,
            // with the colors following the same pairing. For example, a node moving from
            // "Pending" to "Accepted" yields previousStatus "Pending" and currentStatus
            // "Accepted".
            TradeinActivityFeedTypes.STATUS_LOG ->
                this.tradeinActivityFeedStatusLogsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.StatusLog(
                        previousStatus = it.previousStatusName,
                        previousStatusColor = it.previousStatusColor,
                        currentStatus = it.newStatusName,
                        currentStatusColor = it.newStatusColor,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            TradeinActivityFeedTypes.ADMIN_STATUS_LOG ->
                this.tradeinActivityFeedStatusLogsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.AdminStatusLog(
                        previousStatus = it.previousStatusName,
                        previousStatusColor = it.previousStatusColor,
                        currentStatus = it.newStatusName,
                        currentStatusColor = it.newStatusColor,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            TradeinActivityFeedTypes.MANAGER_STATUS_LOG ->
                this.tradeinActivityFeedStatusLogsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.ManagerStatusLog(
                        previousStatus = it.previousStatusName,
                        previousStatusColor = it.previousStatusColor,
                        currentStatus = it.newStatusName,
                        currentStatusColor = it.newStatusColor,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            // The node's comment field is carried as the notification's message.
            TradeinActivityFeedTypes.NOTIFICATION ->
                this.tradeinActivityFeedNotificationsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.Notification(
                        message = it.comment,
                        isSuccess = it.isSuccess,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            TradeinActivityFeedTypes.CUSTOMER ->
                this.tradeinActivityFeedCustomersByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.Customer(
                        comment = it.comment,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            // The inner map converts every image file of the first photo node, so a photo with no
            // image nodes still gives a Photo with an empty image list; the inner it shadows the
            // photo node.
            TradeinActivityFeedTypes.PHOTO ->
                this.tradeinActivityFeedPhotosByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.Photo(
                        id = it.id,
                        text = it.text,
                        images = it.tradeinImageFilesByActivityFeedId.nodes.map { it.tradeinImageFileFragment.toBuybackImageFile() },
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            TradeinActivityFeedTypes.CONTRACT ->
                this.tradeinActivityFeedContractsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.Contract(
                        contractId = it.contractId,
                        termsId = it.termsId,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            TradeinActivityFeedTypes.CUSTOMER_INFO ->
                this.tradeinActivityFeedCustomerInfosByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.CustomerInfo(
                        data = it.data,
                        message = it.message,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            // Unlike the node-based branches, this never yields null: with no nodes it returns
            // ContractFiles with two empty lists. Both lists are built from the same nodes in the
            // same order, so files[i] belongs to contractFileIds[i]. The store id comes from the
            // fragment, not a node, and the !! throws a NullPointerException if any node lacks its
            // contract file.
            TradeinActivityFeedTypes.CONTRACT_FILES -> {
                val files =
                    this.tradeinActivityFeedContractFilesByActivityFeedId.nodes.map { it.contractFile!!.tradeinContractFileFragment.toContractFile() }
                val fileIds =
                    this.tradeinActivityFeedContractFilesByActivityFeedId.nodes.map { it.contractFileId }
                BuyBackActivityFeedItem.ContractFiles(
                    files = files,
                    contractFileIds = fileIds,
                    storeId = this.storeId,
                )
            }

            // Missing prices default to 0.0, so a node with publicPrice null and guaranteedPrice
            // 120.0 gives publicPrice 0.0 and guaranteedPrice 120.0; shipBy is passed through as
            // it is.
            TradeinActivityFeedTypes.PURCHASE_INFO ->
                this.tradeinActivityFeedPurchaseInfosByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.PurchaseInfo(
                        publicPrice = it.publicPrice ?: 0.0,
                        guaranteedPrice = it.guaranteedPrice ?: 0.0,
                        shipBy = it.shipBy,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            // Inside the lambda, this still refers to the fragment, so tradeInId is the feed's
            // trade-in id rather than a node field; the node's shipBy is stored as shipDate.
            TradeinActivityFeedTypes.PRICING_UPDATE ->
                this.tradeinActivityFeedPricingUpdatesByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.PricingUpdate(
                        newPrice = it.newPrice,
                        shipDate = it.shipBy,
                        storeId = it.storeId,
                        tradeInId = this.tradeinId,
                    )
                }.firstOrNull()

            // Created, Cancelled and ManagerCancelled are used as single values that read no
            // connection, so these types never produce null.
            TradeinActivityFeedTypes.CREATED -> BuyBackActivityFeedItem.Created

            TradeinActivityFeedTypes.SHIPPING_DETAILS ->
                this.tradeinActivityFeedShippingDetailsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.ShippingDetails(
                        trackingNumber = it.trackingNumber,
                        notes = it.notes,
                        storeId = it.storeId,
                    )
                }.firstOrNull()

            // Built exactly like CONTRACT_FILES: it reads the same contract-file connection,
            // builds index-aligned lists, uses the fragment's store id and applies the same !! to
            // each node's contract file. Only the resulting subclass differs.
            TradeinActivityFeedTypes.ADDITIONAL_PHOTOS -> {
                val files =
                    this.tradeinActivityFeedContractFilesByActivityFeedId.nodes.map { it.contractFile!!.tradeinContractFileFragment.toContractFile() }
                val fileIds =
                    this.tradeinActivityFeedContractFilesByActivityFeedId.nodes.map { it.contractFileId }

                BuyBackActivityFeedItem.AdditionalPhotos(
                    files = files,
                    contractFileIds = fileIds,
                    storeId = this.storeId,
                )
            }

            TradeinActivityFeedTypes.CANCELLED -> BuyBackActivityFeedItem.Cancelled
            TradeinActivityFeedTypes.MANAGER_CANCELLED -> BuyBackActivityFeedItem.ManagerCancelled

            // Each quote node must have its related quote loaded, since the !! on
            // tradeinQuoteByQuote throws otherwise; quoteId takes the node's quote field and
            // tradeInId comes from the fragment.
            TradeinActivityFeedTypes.QUOTE ->
                this.tradeinActivityFeedQuotesByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.Quote(
                        storeId = it.storeId,
                        quoteId = it.quote,
                        quoteUUID = it.tradeinQuoteByQuote!!.uuid,
                        tradeInId = this.tradeinId,
                    )
                }.firstOrNull()

            // No connection is read for an unknown type; the item comes only from deserializing
            // the fixed literal, so no node data of that type reaches the feed.
            TradeinActivityFeedTypes.UNKNOWN__ -> BuyBackActivityFeedItem.deserialize(
                UNKNOWN_ACTIVITY_FEED_ITEM_CONTENT
            )

            // The where-sold and how-much fields are copied unchanged from the first node,
            // together with that node's store id.
            TradeinActivityFeedTypes.SOLD_ELSEWHERE -> this.tradeinActivityFeedSoldElsewheresByActivityFeedId.nodes.map {
                BuyBackActivityFeedItem.SoldElseWhere(
                    storeId = it.storeId,
                    whereDidYouSell = it.whereDidYouSell,
                    howMuchDidYouSell = it.howMuchDidYouSell,
                )
            }.firstOrNull()

            // Grading values are read through the node's nested fragment, and unlike most branches
            // no store id is passed; MANAGER_OVERRIDE_GRADING reads the same connection and
            // differs only in the subclass built.
            TradeinActivityFeedTypes.OVERRIDE_GRADING ->
                this.tradeinActivityFeedOverrideGradingsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.OverrideGrading(
                        initialGrading = it.tradeinActivityFeedOverrideGradingFragment.initialGrading,
                        newGrading = it.tradeinActivityFeedOverrideGradingFragment.newGrading,
                        initialGuaranteedPrice = it.tradeinActivityFeedOverrideGradingFragment.initialGuaranteedPrice,
                        newGuaranteedPrice = it.tradeinActivityFeedOverrideGradingFragment.newGuaranteedPrice,
                        ruling = it.tradeinActivityFeedOverrideGradingFragment.ruling,
                    )
                }.firstOrNull()

            TradeinActivityFeedTypes.MANAGER_OVERRIDE_GRADING ->
                this.tradeinActivityFeedOverrideGradingsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.ManagerOverrideGrading(
                        initialGrading = it.tradeinActivityFeedOverrideGradingFragment.initialGrading,
                        newGrading = it.tradeinActivityFeedOverrideGradingFragment.newGrading,
                        initialGuaranteedPrice = it.tradeinActivityFeedOverrideGradingFragment.initialGuaranteedPrice,
                        newGuaranteedPrice = it.tradeinActivityFeedOverrideGradingFragment.newGuaranteedPrice,
                        ruling = it.tradeinActivityFeedOverrideGradingFragment.ruling,
                    )
                }.firstOrNull()

            // Campaign fields come from the nested campaign fragment and, like the grading
            // branches, carry no store id.
            TradeinActivityFeedTypes.CAMPAIGNS ->
                this.tradeinActivityFeedCampaignsByActivityFeedId.nodes.map {
                    BuyBackActivityFeedItem.TradeinCampaign(
                        brand = it.tradeinActivityFeedCampaignFragment.brand,
                        deviceModel = it.tradeinActivityFeedCampaignFragment.deviceModel,
                        capacity = it.tradeinActivityFeedCampaignFragment.capacity,
                        imei = it.tradeinActivityFeedCampaignFragment.imei,
                        initialOffer = it.tradeinActivityFeedCampaignFragment.initialOffer,
                        superValue = it.tradeinActivityFeedCampaignFragment.superValue,
                        serialNumber = it.tradeinActivityFeedCampaignFragment.serialNumber,
                    )
                }.firstOrNull()
        } ?: return null

        // User can be null
        val user = this.user?.userFragment?.toUser()

        // Reached only when activityData is non-null. The id, trade-in id, creation time and store
        // id come from the fragment itself, and user stays null when the fragment has no user or
        // no user fragment.
        return BuyBackActivityFeed(
            id = this.id,
            tradeInId = this.tradeinId,
            createdAt = this.createdAt,
            data = activityData,
            storeId = this.storeId,
            user = user,
        )
    }

}
