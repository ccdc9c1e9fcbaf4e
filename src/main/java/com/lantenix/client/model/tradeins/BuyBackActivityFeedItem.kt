/*
 * Models the payload of a trade-in activity feed entry as a closed set of kinds that
 * kotlinx.serialization encodes polymorphically. Each subclass holds only its own fields: most
 * carry storeId, while Created, Cancelled and ManagerCancelled carry nothing, and OverrideGrading,
 * ManagerOverrideGrading and TradeinCampaign carry no store. deserialize turns stored JSON text
 * back into the matching subclass. Renaming or moving a subclass changes its default serial name,
 * and old text then stops decoding.
 */
package com.lantenix.client.model.tradeins

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What one trade-in activity feed entry records; each kind has its own fields. */
@Serializable
sealed class BuyBackActivityFeedItem {
    /**
     * Encoded as
     * {"type":"com.lantenix.client.model.tradeins.BuyBackActivityFeedItem.Comment","comment":"…","storeId":3};
     * the type string is the class's default serial name.
     */
    @Serializable
    data class Comment(val comment: String, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class AdminComment(val comment: String, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class ManagerComment(val comment: String, val storeId: Int) : BuyBackActivityFeedItem()

    /**
     * Only currentStatus is non-null. The nullable previous fields and colors have no default, so
     * the JSON must still contain them, as null when unknown.
     */
    @Serializable
    data class StatusLog(
        val previousStatus: String?,
        val previousStatusColor: String?,
        val currentStatus: String,
        val currentStatusColor: String?,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class AdminStatusLog(
        val previousStatus: String?,
        val previousStatusColor: String?,
        val currentStatus: String,
        val currentStatusColor: String?,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class ManagerStatusLog(
        val previousStatus: String?,
        val previousStatusColor: String?,
        val currentStatus: String,
        val currentStatusColor: String?,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class Notification(val message: String, val isSuccess: Boolean, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class Customer(val comment: String, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class Photo(val id: String?, val text: String?, val images: List<BuyBackImageFile>, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class Contract(val contractId: String?, val termsId: String?, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class CustomerInfo(val data: String?, val message: String?, val storeId: Int) : BuyBackActivityFeedItem()

    /**
     * data has a default, so the JSON may omit it and it decodes as null. AdditionalPhotos has the
     * same shape but a different serial name.
     */
    @Serializable
    data class ContractFiles(
        val files: List<ContractFile>,
        val contractFileIds: List<String>,
        val storeId: Int,
        val data: String? = null,
    ) : BuyBackActivityFeedItem()

    /**
     * shipBy is an Instant, which kotlinx-datetime's default serializer reads and writes as an
     * ISO-8601 string.
     */
    @Serializable
    data class PurchaseInfo(val publicPrice: Double, val guaranteedPrice: Double, val shipBy: Instant?, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class PricingUpdate(val newPrice: Double, val shipDate: Instant?, val storeId: Int, val tradeInId: Int) : BuyBackActivityFeedItem()

    /**
     * A data object has no fields, so its JSON holds only the type discriminator.
     */
    @Serializable
    data object Created : BuyBackActivityFeedItem()

    @Serializable
    data class ShippingDetails(val trackingNumber: String?, val notes: String?, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class AdditionalPhotos(
        val files: List<ContractFile>,
        val contractFileIds: List<String>,
        val storeId: Int,
        val data: String? = null,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data object Cancelled : BuyBackActivityFeedItem()

    @Serializable
    data object ManagerCancelled : BuyBackActivityFeedItem()

    @Serializable
    data class Quote(val storeId: Int, val quoteId: Int, val quoteUUID: String, val tradeInId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class SoldElseWhere(val storeId: Int, val whereDidYouSell: String?, val howMuchDidYouSell: Double?) : BuyBackActivityFeedItem()

    @Serializable
    data class OverrideGrading(
        val initialGrading: String,
        val newGrading: String,
        val initialGuaranteedPrice: Double,
        val newGuaranteedPrice: Double,
        val ruling: String?,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class ManagerOverrideGrading(
        val initialGrading: String,
        val newGrading: String,
        val initialGuaranteedPrice: Double,
        val newGuaranteedPrice: Double,
        val ruling: String?,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class TradeinCampaign(
        val brand: String?,
        val deviceModel: String?,
        val capacity: String?,
        val imei: String?,
        val initialOffer: Double?,
        val superValue: Double?,
        val serialNumber: String?,
    ) : BuyBackActivityFeedItem()

    /**
     * deserialize uses the default Json configuration, under which unknown keys, a missing
     * required field or an unregistered type all throw. runCatching turns every such failure into
     * null, so callers cannot tell a malformed payload from an absent one.
     */
    companion object {
        /** Reads an item written as JSON (its kind under "type"); null when the text holds none. */
        fun deserialize(content: String): BuyBackActivityFeedItem? =
            runCatching { Json.decodeFromString(serializer(), content) }.getOrNull()
    }
}
