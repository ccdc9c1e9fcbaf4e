/*
 * Reads, pages and searches trade-ins and upserts trade-in pricing through a GraphQL client,
 * turning results into BuyBack models. Each public call builds a generated query or mutation, runs
 * it through lanteNixExecute and then lanteNixData, and force-unwraps the root field it expects.
 * A missing field therefore surfaces as a NullPointerException rather than a null result. Query
 * results arrive as fragments, which toBuyBack converts.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradein.TradeinStatusModes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.BuyBack
import com.lantenix.client.model.tradeins.BuyBacksWithTotal
import com.lantenix.client.model.tradeins.BuybackImageType
import com.lantenix.service.graphql.GetTradeinQuery
import com.lantenix.service.graphql.GetTradeinsQuery
import com.lantenix.service.graphql.InsertOrUpdateTradeinPricingMutation
import com.lantenix.service.graphql.SearchTradeinsQuery
import com.lantenix.service.graphql.type.TradeinImageTypes
import com.apollographql.apollo.ApolloClient
import com.devit.logger.Logger
import kotlinx.datetime.Instant
import com.lantenix.service.graphql.CreateEmptyTradeinMutation
import com.lantenix.service.graphql.GetTradeinsByDatePerOrganizationQuery
import com.lantenix.service.graphql.GetTradeinsByDateQuery
import com.lantenix.service.graphql.UpdateTradeinCustomerMutation
import com.lantenix.service.graphql.UpdateTradeinTestMutation
import java.util.UUID
import com.lantenix.client.model.tradein.TradeinGradingTypes
import com.lantenix.service.graphql.UpdateTradeinTestItemsImeiMutation
import com.lantenix.service.graphql.UpdateTradeinTestItemsMutation
import kotlinx.serialization.json.JsonElement
import com.lantenix.service.graphql.UpdateTradeinTestCheckedMutation
import com.lantenix.service.graphql.UpdateTradeinTestGradeMutation
import com.lantenix.service.graphql.UpdateTradeinTestImeiMutation
import com.lantenix.service.graphql.UpdateTradeinTestMadeMutation
import com.lantenix.service.graphql.UpdateTradeinTestPriceMutation
import com.lantenix.client.model.tradeins.BuyBackImageFile
import com.lantenix.service.graphql.UpdateTradeinCancelMutation
import com.lantenix.service.graphql.UpdateTradeinContractNotifiedAtMutation
import com.lantenix.service.graphql.UpdateTradeinOfferAcceptedMutation
import com.lantenix.service.graphql.UpdateTradeinSoldMutation
import com.lantenix.service.graphql.UpdateTradeinStatusMutation
import com.lantenix.service.graphql.fragment.TradeinImageFileFragment
import kotlinx.datetime.Clock
import com.lantenix.apiclient.core.toUser
import com.lantenix.client.model.tradeins.BuyBackActivityFeed
import com.lantenix.client.model.tradeins.BuyBackActivityFeedItem
import com.lantenix.service.graphql.fragment.TradeinActivityFeedFragment
import com.lantenix.service.graphql.type.TradeinActivityFeedTypes
import com.lantenix.service.graphql.CreateTradeinActivityFeedMutation
import com.lantenix.service.graphql.GetTradeinActivityFeedByIdQuery
import com.lantenix.service.graphql.GetTradeinActivityFeedPhotoIdQuery
import com.lantenix.service.graphql.GetTradeinActivityFeedsQuery
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import timber.log.Timber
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
import com.lantenix.client.model.tradein.TradeinSignatureTypes
import com.lantenix.client.model.tradeins.Contract
import com.lantenix.service.graphql.CreateTradeinContractMutation
import com.lantenix.service.graphql.CreateTradeinImageFileMutation
import com.lantenix.service.graphql.GetActivityFeedPricingsQuery
import com.lantenix.service.graphql.GetTradeinContractQuery
import com.lantenix.service.graphql.GetTradeinImageQuery
import com.lantenix.service.graphql.SetTradeinImageUploadedMutation
import com.lantenix.service.graphql.fragment.TradeinContractFragment
import com.lantenix.client.model.tradeins.ContractFile
import com.lantenix.service.graphql.CreateTradeinContractFileMutation
import com.lantenix.service.graphql.DeleteTradeinContractFileMutation
import com.lantenix.service.graphql.GetTradeinContractFilesByContractIdQuery
import com.lantenix.service.graphql.GetTradeinContractFilesQuery
import com.lantenix.service.graphql.UpdateTradeinContractMutation
import com.lantenix.service.graphql.UpdateUploadedTradeinContractFileMutation
import com.lantenix.service.graphql.fragment.TradeinContractFileFragment
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.device.toClientSide
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.client.model.tradein.toClientSide
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.service.graphql.TradeInSearchDefaultPricingQuery
import com.lantenix.service.graphql.TradeInSearchDefaultPricingsQuery
import com.lantenix.service.graphql.VerifyIfTradeinContractFileExistsQuery
import com.lantenix.service.graphql.GetTradeInPricingByOrganizationOrDefaultQuery
import com.lantenix.service.graphql.GetTradeInPricingsByOrganizationOrDefaultQuery
import com.lantenix.client.model.core.OrganizationTypes
import com.lantenix.client.model.core.toClientSide
import com.lantenix.client.model.tradeins.PricingCheckTradeIn
import com.lantenix.client.model.tradeins.PricingData
import com.lantenix.client.model.tradeins.StaleTradeIns
import com.lantenix.client.model.tradeins.TradeinPrice
import com.lantenix.service.graphql.CancelTradeInsMutation
import com.lantenix.service.graphql.DeleteTradeInsMutation
import com.lantenix.service.graphql.GetPriceCheckTradeInsQuery
import com.lantenix.service.graphql.GetStaleTradeInsQuery
import com.lantenix.service.graphql.UpdateTradeinContractSeenMutation
import com.lantenix.client.model.tradeins.PayoutMethod
import com.lantenix.service.graphql.CreateTradeinPayoutMethodStoreMutation
import com.lantenix.service.graphql.GetTradeInsPricingQuery
import com.lantenix.service.graphql.GetTradeinPayoutMethodStoresQuery
import com.lantenix.service.graphql.UpdateTradeinPayoutMethodStoreMutation
import com.lantenix.client.model.tradeins.TradeInSettings
import com.lantenix.client.model.tradeins.TradeinStoreSettings
import com.lantenix.service.graphql.CreateOrUpdateTradeinStoreSettingsMutation
import com.lantenix.service.graphql.GetTradeinPricingByGradeQuery
import com.lantenix.service.graphql.GetTradeinSettingsQuery
import com.lantenix.service.graphql.GetTradeinStoreSettingsQuery
import com.lantenix.service.graphql.GetTradeinTopPricingQuery
import com.lantenix.service.graphql.UpdateTradeinCancelStatusMutation
import com.lantenix.client.model.tradein.TradeinQuoteStatuses
import com.lantenix.client.model.tradeins.TradeinQuote
import com.lantenix.client.model.tradeins.TradeinQuoteSmsData
import com.lantenix.service.graphql.CreateTradeinQuoteMutation
import com.lantenix.service.graphql.GetTradeinQuoteSmsDataQuery
import com.lantenix.service.graphql.GetTradeinQuotesQuery
import com.lantenix.service.graphql.RetargetTradeinQuotesQuery
import com.lantenix.service.graphql.SearchTradeinQuotesQuery
import com.lantenix.service.graphql.SetRetargetTradeinQuotesMutation
import kotlin.random.Random
import com.lantenix.apiclient.device.toDeviceTest
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.GetLastTradeInTestQuery
import com.lantenix.service.graphql.GetQuoteByTradeinIdQuery
import com.lantenix.service.graphql.GetQuotesForCustomerQuery
import com.lantenix.service.graphql.SetTradeInQuoteToConvertedMutation
import com.lantenix.service.graphql.UpdateDeviceTestIssuesMutation
import kotlinx.coroutines.coroutineScope
import com.lantenix.service.graphql.CreateOrUpdateTradeinContractTemplateMutation
import com.lantenix.service.graphql.CreateOrUpdateTradeinTermsTemplateMutation
import com.lantenix.service.graphql.CreateOrUpdateTradeinTestRelationshipMutation
import com.lantenix.service.graphql.GetAllTradeInsQuery
import com.lantenix.service.graphql.GetTradeInTestQuery
import com.lantenix.client.model.tradeins.TradeInContractCheck
import com.lantenix.client.model.tradeins.TradeInSettingsContractCheck
import com.lantenix.service.graphql.CreateTradeinContractCheckMutation
import com.lantenix.service.graphql.GetPartnerPricingQuery
import com.lantenix.service.graphql.GetTradeinContractCheckByTradeinQuery
import com.lantenix.service.graphql.GetTradeinSettingsContractChecksQuery
import com.lantenix.client.model.tradein.TradeinPaymentsTransactionTypes
import com.lantenix.client.model.tradeins.TradeinPaymentTransaction
import com.lantenix.service.graphql.CreateTradeinPaymentsTransactionMutation
import com.lantenix.service.graphql.GetTradeinByIdQuery
import com.lantenix.service.graphql.GetTradeinPaymentsTransactionQuery
import com.lantenix.service.graphql.SearchTradeinPricingModelQuery
import com.lantenix.service.graphql.UpdateTradeInTransactionMutation
import com.lantenix.client.model.core.QueryResponse
import com.lantenix.client.model.tradein.TradeinDeviceStatuses
import com.lantenix.client.model.tradein.TradeinPaymentStatus
import com.lantenix.client.model.tradeins.TradeinFiscalCode
import com.lantenix.service.graphql.CreateTradeInFiscalCodeMutation
import com.lantenix.service.graphql.DeletePricingByCapacityMutation
import com.lantenix.service.graphql.GetTradeInFiscalCodeQuery
import com.lantenix.service.graphql.GetTradeinPaymentsTransactionByIdQuery
import com.lantenix.service.graphql.GetTradeinPricingByModelCapacitiesQuery
import com.lantenix.service.graphql.GetTradeinsByOrganizationIdQuery
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.tradeins.TradeinDeviceCampaign
import com.lantenix.service.graphql.CreateOrUpdateTradeInCampaignDeviceMutation
import com.lantenix.service.graphql.SearchDeviceCampaignsQuery
import com.lantenix.service.graphql.UpdateTradeInGradeManagerMutation
import com.lantenix.service.graphql.UpdateTradeinPaymentStatusMutation
import com.lantenix.client.model.tradeins.TradeInCampaign
import com.lantenix.client.model.tradeins.TradeinCampaignDeviceRelationship
import com.lantenix.service.graphql.CreateBulkTradeInCampaignDeviceRelationshipMutation
import com.lantenix.service.graphql.CreateTradeinCampaignMutation
import com.lantenix.service.graphql.GetAllTradeInCampaignRelationshipsQuery
import com.lantenix.service.graphql.GetMissingTradeinDeviceCampaignQuery
import com.lantenix.service.graphql.GetTradeInCampaignQuery
import com.lantenix.service.graphql.RemoveTradeInCampaignRelationshipsMutation
import com.lantenix.service.graphql.RemoveTradeinDeviceCampaignMutation
import com.lantenix.apiclient.device.toDeviceModelCapacity
import com.lantenix.client.model.tradein.TradeinTabletManualTestTypes
import com.lantenix.client.model.tradeins.TradeinManagerReport
import com.lantenix.client.model.tradeins.TradeinTabletManualTest
import com.lantenix.service.graphql.CreateTradeinTabletManualTestMutation
import com.lantenix.service.graphql.DeleteTradeInsPricingByCapacitiesMutation
import com.lantenix.service.graphql.GetAllTradeInPricingByBatchQuery
import com.lantenix.service.graphql.GetContractChecksByOrganizationQuery
import com.lantenix.service.graphql.GetDeviceModelCapacitiesWithPricingQuery
import com.lantenix.service.graphql.GetTradeinsReportQuery
import com.lantenix.service.graphql.UpdateTradeInVendorAddressMutation
import com.lantenix.apiclient.core.toCustomer
import com.lantenix.apiclient.core.toStore
import com.lantenix.apiclient.device.toDeviceModel
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.core.StoreHour
import com.lantenix.client.model.tradeins.TradeinStoreDeviceCampaign
import com.lantenix.service.graphql.fragment.StoreDeviceCampaignFragment
import com.lantenix.service.graphql.fragment.TradeInFragment
import com.lantenix.service.graphql.fragment.TradeInPricingFragment
import com.lantenix.service.graphql.fragment.TradeInQuoteFragment
import com.lantenix.service.graphql.fragment.TradeInQuoteSmsFragment
import com.lantenix.service.graphql.fragment.TradeInSearchFragment
import com.lantenix.service.graphql.fragment.TradeInSettingsFragment
import com.lantenix.service.graphql.fragment.TradeinCampaignDeviceFragment
import com.lantenix.service.graphql.fragment.TradeinCampaignFragment
import com.lantenix.service.graphql.fragment.TradeinCampaignRelationshipFragment
import com.lantenix.service.graphql.fragment.TradeinContractCheckFragment
import com.lantenix.service.graphql.fragment.TradeinFiscalCodeFragment
import com.lantenix.service.graphql.fragment.TradeinPaymentsTransactionFragment
import com.lantenix.service.graphql.fragment.TradeinReportFragment
import com.lantenix.service.graphql.fragment.TradeinSettingsContractCheckFragment
import com.lantenix.service.graphql.fragment.TradeinStoreSettingFragment
import com.lantenix.service.graphql.fragment.TradeinTabletManualTestFragment
class TradeInClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * The getter runs on every access, so each request asks graphileApiClient for its client
     * instead of keeping one.
     */
    private val graphileClient: ApolloClient
        get() {
            return graphileApiClient.graphileClient
        }

    /**
     * Prices and deductions left out are sent as 0.0. The method returns the integer from the
     * mutation result, and both that field and its integer are force-unwrapped, so a null from the
     * server throws.
     */
    suspend fun createOrUpdateTradeinPricingMutation(
        organizationId: Int,
        deviceModelCapacityId: Int,
        country: String,
        grade: String,
        price: Double,
        carrierMode: String,
        damageDeduction: Double = 0.0,
        carrierDeduction: Double = 0.0,
        notWorkingPrice: Double = 0.0,
        publicPrice: Double = 0.0,
        penDeduction: Double = 0.0,
    ) : Int {
        return graphileClient
            .mutation(
                InsertOrUpdateTradeinPricingMutation(
                    organizationId = organizationId,
                    deviceModelCapacityId = deviceModelCapacityId,
                    country = country,
                    grade = grade,
                    price = price,
                    carrierMode = carrierMode,
                    damageDeduction = damageDeduction,
                    carrierDeduction = carrierDeduction,
                    notWorkingPrice = notWorkingPrice,
                    publicPrice = publicPrice,
                    penDeduction = penDeduction,
                ),
            )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateTradeinPricing!!
            .integer!!
    }

    /**
     * first() throws NoSuchElementException when no node matches the id. An unknown id therefore
     * throws rather than returning null.
     */
    suspend fun getBuyBack(id: String): BuyBack {
        val result =
            graphileClient
                .query(GetTradeinQuery(id = id))
                .lanteNixExecute()
                .lanteNixData()
                .tradeinTradeins!!
        return result.nodes.first().tradeInFragment.toBuyBack()
    }

    /**
     * Paging uses offset and limit, and totalCount comes back with the page so callers can count
     * pages. For example, offset 20 with limit 10 asks for items 21 to 30.
     */
    suspend fun getBuyBacks(
        storeId: Int,
        offset: Int,
        limit: Int,
    ): BuyBacksWithTotal {
        val res =
            graphileClient
                .query(
                    GetTradeinsQuery(
                        storeId = storeId,
                        limit = limit,
                        offset = offset,
                    ),
                )
                .lanteNixExecute()
                .lanteNixData()
                .tradeinTradeins!!
        return BuyBacksWithTotal(res.nodes.map { it.tradeInFragment.toBuyBack() }, res.totalCount)
    }

    suspend fun searchBuyBacks(
        storeId: Int,
        offset: Int,
        limit: Int,
        query: String,
        from: Instant,
        until: Instant,
        status: List<TradeinStatusModes>? = null,
        campaignStatus: List<Boolean>? = null,
    ): BuyBacksWithTotal {
        // No status filter means all status modes
        val statusModes = (status ?: TradeinStatusModes.entries).map { it.toGraphQl() }
        // When status is null, every TradeinStatusModes entry is converted and sent by enum name,
        // so no trade-in is filtered out by status. A null campaignStatus is passed through
        // unchanged.
        val res =
            graphileClient
            .query(
                SearchTradeinsQuery(
                    storeId = storeId,
                    limit = limit,
                    offset = offset,
                    query = query,
                    from = from,
                    until = until,
                    status = statusModes.map { it.name },
                    campaignStatus = campaignStatus,
                ),
            )
                .lanteNixExecute()
                .lanteNixData()
                .searchTradeinsClient
        // Nodes for which toBuyBack gives null are dropped. A page can then hold fewer items than
        // limit while totalCount stays the server's count.
        return BuyBacksWithTotal(res!!.nodes.mapNotNull { it.tradeInSearchFragment.toBuyBack() }, res.totalCount)
    }

    /**
     * The when must cover every generated constant, so adding a value to TradeinImageTypes stops
     * compilation until it is mapped. UNKNOWN__ is the slot the generated enum keeps for values
     * the schema did not declare.
     */
    private fun toBuyBackImageType(imageType: TradeinImageTypes): BuybackImageType {
        return when (imageType) {
            TradeinImageTypes.FRONT -> BuybackImageType.FRONT
            TradeinImageTypes.BACK -> BuybackImageType.BACK
            TradeinImageTypes.LEFT -> BuybackImageType.LEFT
            TradeinImageTypes.RIGHT -> BuybackImageType.RIGHT
            TradeinImageTypes.BOTTOM -> BuybackImageType.BOTTOM
            TradeinImageTypes.RECEIPT -> BuybackImageType.RECEIPT
            TradeinImageTypes.UNKNOWN__ -> BuybackImageType.UNKNOWN__
        }
    }

    companion object {
        /**
         * simpleName is non-null for a named class like this one, so the force-unwrap holds.
         */
        private val logger = Logger(TradeInClient::class.simpleName!!)

        /**
         * Fixed JSON text handed to BuyBackActivityFeedItem.deserialize for the UNKNOWN__ feed
         * type, so every unknown type is built from this same input.
         */
        private const val UNKNOWN_ACTIVITY_FEED_ITEM_CONTENT: String = "{}"
    }

    /**
     * The when has no else branch, so adding a BuybackImageType constant without a matching branch
     * here stops compilation.
     */
    private fun BuybackImageType.toBuyBackImageType(): TradeinImageTypes {
        return when (this) {
            BuybackImageType.FRONT -> TradeinImageTypes.FRONT
            BuybackImageType.BACK -> TradeinImageTypes.BACK
            BuybackImageType.LEFT -> TradeinImageTypes.LEFT
            BuybackImageType.RIGHT -> TradeinImageTypes.RIGHT
            BuybackImageType.BOTTOM -> TradeinImageTypes.BOTTOM
            BuybackImageType.RECEIPT -> TradeinImageTypes.RECEIPT
            BuybackImageType.UNKNOWN__ -> TradeinImageTypes.UNKNOWN__
        }
    }

    /** Gets all Buybacks of a store in the given interval */
    suspend fun getBuyBacksByDate(storeId: Int, from: Instant, until: Instant): List<BuyBack> {
        // tradeinTradeins is asserted non-null, so a response without it throws a
        // NullPointerException rather than returning an empty list.
        val data = graphileClient
            .query(GetTradeinsByDateQuery(storeId, from, until))
            .lanteNixExecute()
            .lanteNixData()
            .tradeinTradeins!!
            .nodes
            .map { it.tradeInFragment.toBuyBack() }
        return data
    }

    /** Gets all Buybacks of an organization in the given interval */
    suspend fun getBuyBacksByDatePerOrganization(organizationId: Int, from: Instant, until: Instant): List<BuyBack> {
        // A missing getTradeinsByOrganization result or missing nodes gives an empty list instead
        // of an error.
        val data = graphileClient
            .query(GetTradeinsByDatePerOrganizationQuery(organizationId, from, until))
            .lanteNixExecute()
            .lanteNixData()
            .getTradeinsByOrganization
            ?.nodes
            ?.map { it.tradeInFragment.toBuyBack() } ?: emptyList()
        return data
    }

    /** Create an empty buyback */
    suspend fun createEmptyBuyback(storeId: Int) = runCatching {
        // Short id made of the letters and digits of the first 13 characters of a random UUID
        val id = UUID.randomUUID().toString().substring(0, 13).filter { it.isLetterOrDigit() }
        // The first 13 characters of a UUID are 8 hex digits, a hyphen and 4 more, so the filter
        // leaves 12 characters, e.g. "1b4e28ba-2fa1" becomes "1b4e28ba2fa1". The result is null
        // when any part of the payload is absent, and getOrThrow rethrows any failure.
        graphileClient.mutation(CreateEmptyTradeinMutation(storeId, id)).lanteNixExecute().lanteNixData().createTradeinTradein?.tradeinTradein?.tradeInFragment?.toBuyBack()
    }.getOrThrow()

    /** Update a Buyback with a customer */
    suspend fun updateBuyBackCustomer(id: String, customerId: Int): Int {
        // The given id is used only for the lookup, and the mutation takes the id of the fetched
        // buyback; a null update payload throws.
        val buyback = getBuyBack(id)
        return graphileClient.mutation(
            UpdateTradeinCustomerMutation(
                buyback.id,
                customerId,
            ),
        ).lanteNixExecute().lanteNixData().updateTradeinTradein!!.tradeinTradein!!.id
    }

    /** Update a Buyback with a test request */
    suspend fun updateBuyBackTest(id: String, testId: Int, testAt: Instant): Int {
        // Like updateBuyBackCustomer, this looks up the buyback first and throws if the response
        // has no updated trade-in.
        val buyback = getBuyBack(id)
        return graphileClient.mutation(
            UpdateTradeinTestMutation(
                buyback.id,
                testId,
                testAt,
            ),
        ).lanteNixExecute().lanteNixData().updateTradeinTradein!!.tradeinTradein!!.id
    }

  /**
   * Records the full test outcome: cosmetic and external JSON results, grade, carrier lock and
   * optional condition flags. Nullable Boolean and prolog arguments are passed through unchanged
   * as nulls.
   */
  suspend fun updateBuyBackTestItems(
      id: String,
      testExternal: JsonElement,
      testCosmetics: JsonElement,
      cost: Float,
      deviceId: String,
      deviceManufacturer: String,
      deviceModel: String,
      deviceType: String,
      grade: TradeinGradingTypes,
      imei: String,
      color: String,
      imeiHistory: JsonElement,
      imeiStatus: String,
      carrierStatus: String,
      isCarrierLocked: Boolean,
      isCarrierLockStatusDefinedByUser: Boolean,
      haveAnAfterMarketReplacement: Boolean?,
      isOriginalOemSPencilIncluded: Boolean?,
      isInContactWithLiquid: Boolean?,
      isFinanced: Boolean?,
      prolog: JsonElement?,
      isFrontRearCameraWorking: Boolean?): Int {
    // The mutation sends the id of the looked-up record rather than the id argument, so this
    // lookup runs before anything is sent.
    val getBuy = getBuyBack(id)
    // cost is widened from Float to Double, and grade is sent as the raw value of its GraphQL
    // form.
    val call = graphileClient.mutation(
        UpdateTradeinTestItemsMutation(
            id = getBuy.id,
            testExternalBackCases = testExternal,
            testExternalCosmetics = testCosmetics,
            cost = cost.toDouble(),
            deviceId = deviceId,
            deviceManufacturer = deviceManufacturer,
            deviceModel = deviceModel,
            deviceType = deviceType,
            grade = grade.toGraphQl().rawValue,
            imei = imei,
            color = color,
            imeiHistory = imeiHistory,
            imeiStatus = imeiStatus,
            prolog = prolog,
            carrierStatus = carrierStatus,
            isCarrierLockStatusDefinedByUser = isCarrierLockStatusDefinedByUser,
            isCarrierLocked = isCarrierLocked,
            haveAnAfterMarketReplacement = haveAnAfterMarketReplacement,
            isInContactWithLiquid = isInContactWithLiquid,
            isFinanced = isFinanced,
            isOriginalOemSPencilIncluded = isOriginalOemSPencilIncluded,
            isFrontRearCameraWorking = isFrontRearCameraWorking))
    val res = call.lanteNixExecute()
    // If either level of the response payload is null, the !! operators throw NullPointerException
    // instead of returning.
    return res.lanteNixData().updateTradeinTradein!!.tradeinTradein!!.id
  }

  /**
   * Lighter update for the IMEI step. It sends power-on and broken-device flags instead of grade
   * and carrier fields, and passes cost as a Float.
   */
  suspend fun updateBuyBackTestItemsImei(
      id: String,
      cost: Float,
      deviceId: String,
      deviceManufacturer: String,
      deviceModel: String,
      deviceType: String,
      imei: String,
      color: String,
      imeiHistory: JsonElement,
      imeiStatus: String,
      canDeviceTurnOn: Boolean,
      isDeviceBroken: Boolean,
      prolog: JsonElement?): BuyBack {
    val getBuy = getBuyBack(id)
    val call = graphileClient.mutation(
        UpdateTradeinTestItemsImeiMutation(
            id = getBuy.id,
            cost = cost.toDouble(),
            deviceId = deviceId,
            deviceManufacturer = deviceManufacturer,
            deviceModel = deviceModel,
            deviceType = deviceType,
            imei = imei,
            color = color,
            imeiHistory = imeiHistory,
            imeiStatus = imeiStatus,
            prolog = prolog,
            canDeviceTurnOn = canDeviceTurnOn,
            isDeviceBroken = isDeviceBroken))
    val res = call.lanteNixExecute()
    // Unwraps the payload the same way, then converts tradeInFragment with toBuyBack so callers
    // get the updated record.
    return res.lanteNixData().updateTradeinTradein!!.tradeinTradein!!.tradeInFragment.toBuyBack()
  }

    /**
     *
     * @return Updated tradein id
     */
    suspend fun updateBuyBackTestChecked(
        id: String,
        timeChecked: Instant
    ): Int {

        // The mutation is keyed by the id of the record getBuyBack returns, not by the string the
        // caller passed in.
        val buyBack = getBuyBack(id)

        val res = graphileClient.mutation(
            UpdateTradeinTestCheckedMutation(buyBack.id, timeChecked)
        ).lanteNixExecute()

        // Each !! throws a NullPointerException when the response lacks the updated trade-in, so
        // an empty result surfaces as an exception, never as a null return.
        return res.lanteNixData().updateTradeinTradein!!.tradeinTradein!!.id
    }

    /**
     *
     * @return Updated tradein id
     */
    suspend fun updateBuyBackTestMade(
        id: String,
        deviceId: String,
        deviceManufacturer: String,
        deviceModel: String,
        deviceType: String,
        imei: String,
        color: String
    ): Int {

        val buyBack = getBuyBack(id)

        val res = graphileClient.mutation(
            UpdateTradeinTestMadeMutation(
                buyBack.id,
                deviceId,
                deviceManufacturer,
                deviceModel,
                deviceType,
                imei,
                color
            )
        ).lanteNixExecute()

        return res.lanteNixData().updateTradeinTradein!!.tradeinTradein!!.id
    }

    /**
     *
     * @return Updated tradein id
     */
    suspend fun updateBuyBackTestImei(
        id: String,
        imeiHistory: JsonElement,
        imeiStatus: String,
        prolog: JsonElement?,
        carrierStatus: String,
        isCarrierLocked: Boolean?,
        isFinanced: Boolean?
    ): Int {

        // Nullable prolog, isCarrierLocked and isFinanced are forwarded unchanged into the
        // mutation.
        val buyBack = getBuyBack(id)
        val res = graphileClient.mutation(
            UpdateTradeinTestImeiMutation(
                buyBack.id,
                imeiHistory,
                imeiStatus,
                prolog,
                carrierStatus,
                isCarrierLocked,
                isFinanced
            )
        ).lanteNixExecute()

        return res.lanteNixData().updateTradeinTradein!!.tradeinTradein!!.id
    }

    /**
     * @param cost Cost of tested device
     *
     * @return Updated tradein id
     */
    suspend fun updateBuyBackTestGrade(id: String, cost: Float, grade: TradeinGradingTypes): Int {

        val buyBack = getBuyBack(id)
        // The grade enum is converted with toGraphQl and sent as its rawValue.
        val res = graphileClient.mutation(
            UpdateTradeinTestGradeMutation(buyBack.id, cost.toDouble(), grade.toGraphQl().rawValue)
        ).lanteNixExecute()

        return res.lanteNixData().updateTradeinTradein!!.tradeinTradein!!.id
    }

    /**
     *
     * @param guaranteedPrice Final price of tested device
     *
     * @return Updated tradein id
     */
    suspend fun updateBuyBackTestPrice(id: Int, guaranteedPrice: Float): Int {

        // Unlike the other updates, this takes the numeric trade-in id and sends it directly, with
        // no getBuyBack lookup.
        val res = graphileClient.mutation(
            UpdateTradeinTestPriceMutation(id, guaranteedPrice.toDouble())
        ).lanteNixExecute()

        // The same non-null assertions apply here as in the other updates.
        return res.lanteNixData()
            .updateTradeinTradein!!.tradeinTradein!!.id
    }

    // region BUY-BACKS

    suspend fun updateBuyBackStatus(id: String, status: TradeinStatusModes): Int {
        // The caller's string id is resolved first so the mutation receives the record's own
        // buyBack.id.
        val buyBack = getBuyBack(id)

        // Both !! unwraps throw NullPointerException if the response lacks the updated trade-in,
        // so a missing result surfaces as an exception rather than a null return.
        return graphileClient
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
        return graphileClient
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
        return graphileClient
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

        return graphileClient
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
        return graphileClient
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
        type?.let { toBuyBackImageType(it) },
        uploaded,
        storeId
    )

    // endregion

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

    /**
     * Whatever the mutation result holds, this mapping always sets item to
     * BuyBackActivityFeedItem.Created; user stays null when the response has no user or user
     * fragment.
     */
    private fun CreateTradeinActivityFeedMutation.TradeinActivityFeed.toBuybackActivityFeed(): BuyBackActivityFeed =
        BuyBackActivityFeed(
            id = id,
            tradeInId = tradeinId,
            createdAt = createdAt,
            data = BuyBackActivityFeedItem.Created,
            storeId = storeId,
            user = user?.userFragment?.toUser(),
        )

    /**
     * Makes two round trips: the photo query yields only an activity feed id, which is then
     * fetched by id, and a missing photo or feed id ends in null before the second query.
     */
    suspend fun getBuyBackActivityFeedByPhotoId(id: String): BuyBackActivityFeed? =
        graphileClient
            .query(GetTradeinActivityFeedPhotoIdQuery(id))
            .lanteNixExecute()
            .lanteNixData().tradeinActivityFeedPhoto
            ?.activityFeedId
            ?.let { getBuyBackActivityFeedById(it) }

    /**
     * Returns null when no feed matches the id, because the safe calls stop on a null feed.
     */
    suspend fun getBuyBackActivityFeedById(id: String): BuyBackActivityFeed? =
        graphileClient
            .query(GetTradeinActivityFeedByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData().tradeinActivityFeed
            ?.tradeinActivityFeedFragment
            ?.toBuybackActivityFeed()

    suspend fun getBuyBackActivityFeeds(
        buybackId: Int,
        offset: Int,
        limit: Int,
    ): List<BuyBackActivityFeed> {
        val query = GetTradeinActivityFeedsQuery(buybackId, offset, limit)

        // The !! throws a NullPointerException if the response has no tradeinActivityFeeds, while
        // empty nodes give an empty list and any mapping that yields null is dropped.
        return graphileClient
            .query(query)
            .lanteNixExecute()
            .lanteNixData().tradeinActivityFeeds!!.nodes
            .takeIf { it.isNotEmpty() }
            ?.map { it.tradeinActivityFeedFragment.toBuybackActivityFeed() }
            ?.filterNotNull()
            .orEmpty()
    }

    /**
     * Because storeId follows the defaulted userId, a caller that leaves out userId must pass
     * storeId by name.
     */
    suspend fun createBuyBackActivityFeed(
        buybackId: Int,
        feedItem: BuyBackActivityFeedItem,
        userId: String? = null,
        storeId: Int,
    ): Pair<String, String?> {
        val feed = createBuyBackActivityFeedWithoutItem(buybackId, userId, storeId, feedItem)
        // The item call takes the feed from the previous line, so the two steps must run in this
        // order, and its Pair is returned unchanged.
        return createBuyBackActivityFeedItem(feed, feedItem)
    }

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
        return graphileClient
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
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedCommentMutation(
                            feed.id,
                            feedItem.comment,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedComment?.tradeinActivityFeedComment?.id
            }
            is BuyBackActivityFeedItem.AdminComment -> {
                // Same request and response path as the Comment branch; only the matched item type
                // differs.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedCommentMutation(
                            feed.id,
                            feedItem.comment,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedComment?.tradeinActivityFeedComment?.id
            }
            is BuyBackActivityFeedItem.ManagerComment -> {
                // Same request and response path as the Comment branch; only the matched item type
                // differs.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedCommentMutation(
                            feed.id,
                            feedItem.comment,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedComment?.tradeinActivityFeedComment?.id
            }
            is BuyBackActivityFeedItem.StatusLog -> {
                // Arguments are positional. After the two status names comes the new status color,
                // then the previous status color. Any change to the mutation's constructor order
                // must be mirrored here and in the Admin and Manager branches below.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedStatusLogMutation(
                            feed.id,
                            feedItem.previousStatus,
                            feedItem.currentStatus,
                            feedItem.currentStatusColor,
                            feedItem.previousStatusColor,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedStatusLog?.tradeinActivityFeedStatusLog?.id
            }
            is BuyBackActivityFeedItem.AdminStatusLog -> {
                // Identical to the StatusLog branch, including the new-color-before-previous-color
                // argument order.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedStatusLogMutation(
                            feed.id,
                            feedItem.previousStatus,
                            feedItem.currentStatus,
                            feedItem.currentStatusColor,
                            feedItem.previousStatusColor,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedStatusLog?.tradeinActivityFeedStatusLog?.id
            }
            is BuyBackActivityFeedItem.ManagerStatusLog -> {
                // Identical to the StatusLog branch, including the new-color-before-previous-color
                // argument order.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedStatusLogMutation(
                            feed.id,
                            feedItem.previousStatus,
                            feedItem.currentStatus,
                            feedItem.currentStatusColor,
                            feedItem.previousStatusColor,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedStatusLog?.tradeinActivityFeedStatusLog?.id
            }
            is BuyBackActivityFeedItem.Notification -> {
                // Sends the notification text with its isSuccess flag, so a failed notification is
                // recorded as an entry too rather than skipped.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedNotificationMutation(
                            feed.id,
                            feedItem.message,
                            feedItem.isSuccess,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedNotification?.tradeinActivityFeedNotification?.id
            }
            is BuyBackActivityFeedItem.Customer -> {
                // Customer items carry only a comment string, sent through the customer mutation
                // rather than the comment one, so they land under a different response field.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedCustomerMutation(
                            feed.id,
                            feedItem.comment,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedCustomer?.tradeinActivityFeedCustomer?.id
            }
            is BuyBackActivityFeedItem.Photo -> {
                // Only the photo item's text is sent with the feed and store ids; no image content
                // goes through this mutation.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedPhotoMutation(
                            feed.id,
                            feedItem.text,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedPhoto?.tradeinActivityFeedPhoto?.id
            }
            is BuyBackActivityFeedItem.Contract -> {
                // A null contractId or termsId is replaced by an empty string, so the mutation
                // always gets non-null values. For example, Contract(contractId = null, termsId =
                // "t1") sends "" and "t1".
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedContractMutation(
                            feed.id,
                            feedItem.contractId ?: "",
                            feedItem.termsId ?: "",
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedContract?.tradeinActivityFeedContract?.id
            }
            is BuyBackActivityFeedItem.CustomerInfo -> {
                // CustomerInfo passes its data and message fields as they are, with no null
                // replacement, before the store id.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedCustomerInfoMutation(
                            feed.id,
                            feedItem.data,
                            feedItem.message,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedCustomerInfo?.tradeinActivityFeedCustomerInfo?.id
            }
            is BuyBackActivityFeedItem.ContractFiles -> {
                // first() throws NoSuchElementException on an empty list, so contractFileIds must
                // hold at least one id. With ids [a, b, c], only a is recorded and b and c are not
                // sent. A null data becomes an empty string.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedContractFileMutation(
                            feed.id,
                            feedItem.contractFileIds.first(),
                            feedItem.data ?: "",
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedContractFile?.tradeinActivityFeedContractFile?.id
            }
            is BuyBackActivityFeedItem.PurchaseInfo -> {
                // Sends the public and guaranteed prices in that order; swapping them would store
                // each price under the other's meaning.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedPurchaseInfoMutation(
                            feed.id,
                            feedItem.publicPrice,
                            feedItem.guaranteedPrice,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedPurchaseInfo?.tradeinActivityFeedPurchaseInfo?.id
            }
            is BuyBackActivityFeedItem.ShippingDetails -> {
                // The response field here is the singular createTradeinActivityFeedShippingDetail,
                // unlike the mutation's plural name, so the id chain must use that spelling.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedShippingDetailsMutation(
                            feed.id,
                            feedItem.trackingNumber,
                            feedItem.notes,
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedShippingDetail?.tradeinActivityFeedShippingDetail?.id
            }
            is BuyBackActivityFeedItem.PricingUpdate -> {
                // The trade-in id comes last, after the store id. This links the pricing update to
                // a trade-in as well as to the feed.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedPricingUpdateMutation(
                            feed.id,
                            feedItem.newPrice,
                            feedItem.shipDate,
                            feed.storeId,
                            feedItem.tradeInId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedPricingUpdate?.tradeinActivityFeedPricingUpdate?.id
            }
            is BuyBackActivityFeedItem.AdditionalPhotos -> {
                // AdditionalPhotos reuses the contract file mutation and its response field. It
                // has the same non-empty contractFileIds precondition and the same null-to-empty
                // data rule as ContractFiles, and also sends only the first id.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedContractFileMutation(
                            feed.id,
                            feedItem.contractFileIds.first(),
                            feedItem.data ?: "",
                            feed.storeId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedContractFile?.tradeinActivityFeedContractFile?.id
            }
            // These three are matched by equality, not by type, and send no request, so the
            // returned pair carries a null id for them.
            BuyBackActivityFeedItem.Created -> null
            BuyBackActivityFeedItem.Cancelled -> null
            BuyBackActivityFeedItem.ManagerCancelled -> null
            is BuyBackActivityFeedItem.Quote -> {
                // Like PricingUpdate, the quote is tied to both the feed and the trade-in, with
                // tradeInId placed after the store id.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedQuoteMutation(
                            feed.id,
                            feedItem.quoteId,
                            feed.storeId,
                            feedItem.tradeInId)
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedQuote?.tradeinActivityFeedQuote?.id
            }
            is BuyBackActivityFeedItem.SoldElseWhere -> {
                // The store id comes second here, ahead of where and for how much the item was
                // sold, unlike most branches, which put it last. The trailing comma and blank line
                // do not change the argument list.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedSoldElsewhereMutation(
                            feed.id,
                            feed.storeId,
                            feedItem.whereDidYouSell,
                            feedItem.howMuchDidYouSell,

                            )
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedSoldElsewhere?.tradeinActivityFeedSoldElsewhere?.id
            }
            is BuyBackActivityFeedItem.OverrideGrading -> {
                (
                    graphileClient.mutation(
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
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedOverrideGrading?.tradeinActivityFeedOverrideGrading?.tradeinActivityFeedOverrideGradingFragment?.id
            }
            is BuyBackActivityFeedItem.ManagerOverrideGrading -> {
                // Like the plain OverrideGrading branch above, the manager variant records a
                // grading change. It passes the initial and new grading
                // with their guaranteed prices and the ruling, with the store id second. Its id is
                // read one level deeper, through the response fragment.
                (
                    graphileClient.mutation(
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
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedOverrideGrading?.tradeinActivityFeedOverrideGrading?.tradeinActivityFeedOverrideGradingFragment?.id
            }
            is BuyBackActivityFeedItem.TradeinCampaign -> {
                // Sends the device brand, model, capacity and IMEI, then the initial offer and
                // super value, then the store id, with the serial number last. As with grading
                // overrides, the id is read through a fragment.
                (
                    graphileClient.mutation(
                        CreateTradeinActivityFeedCampaignMutation(
                            feed.id,
                            feedItem.brand,
                            feedItem.deviceModel,
                            feedItem.capacity,
                            feedItem.imei,
                            feedItem.initialOffer,
                            feedItem.superValue,
                            feed.storeId,
                            feedItem.serialNumber,
                        )
                    )
                ).lanteNixExecute().lanteNixData().createTradeinActivityFeedCampaign?.tradeinActivityFeedCampaign?.tradeinActivityFeedCampaignFragment?.id
            }
        }

        // feed.id is returned whichever branch ran, so the first value is never null. The second
        // value is null when no mutation ran or when the response lacked an id at any step.
        return Pair(feed.id,id)
    }

    /**
     * Any feed entry whose fragment conversion returns null is dropped by filterNotNull, so the
     * list can be shorter than nodes. A null tradeinActivityFeeds throws NullPointerException
     * through the !! assertion.
     */
    suspend fun getBuyBackPricingActivityFeeds(buybackId: Int): List<BuyBackActivityFeed> {
        return graphileClient
            .query(
                GetActivityFeedPricingsQuery(
                    buybackId = buybackId
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .tradeinActivityFeeds!!
            .nodes
            .map {
                it.tradeinActivityFeedFragment.toBuybackActivityFeed()
            }
            .filterNotNull()
    }

    suspend fun createBuyBackImageFile(activityFeedId: String, fileName: String, storeId: Int): String {
        val data =
            graphileClient
                .mutation(CreateTradeinImageFileMutation(activityFeedId, fileName, storeId))
                .lanteNixExecute()
                .lanteNixData()
        // Both levels of the payload are asserted non-null, so a response missing either one
        // throws instead of returning an id.
        return data.createTradeinImageFile!!.tradeinImageFile!!.id
    }

    /**
     * The upload is stamped with the current instant from Clock.System.now(). A null type is sent
     * as null rather than converted.
     */
    suspend fun setBuyBackImageUploaded(imageFileId: String, type: BuybackImageType?): String {
        val data =
            graphileClient
                .mutation(SetTradeinImageUploadedMutation(imageFileId, type?.toBuyBackImageType(), Clock.System.now()))
                .lanteNixExecute()
                .lanteNixData()
        return data.updateTradeinImageFile!!.tradeinImageFile!!.id
    }

    suspend fun getBuybackImage(imageFileId: String): BuyBackImageFile {
        return graphileClient
            .query(GetTradeinImageQuery(imageFileId))
            .lanteNixExecute()
            .lanteNixData()
            .tradeinImageFile!!
            .tradeinImageFileFragment.toBuybackImageFile()
    }

    /**
     * The mutation payload carries no file list, so files is left to Contract's default.
     */
    private fun CreateTradeinContractMutation.TradeinContract.toContract() : Contract {
        return Contract(
            id = this.id,
            signature = this.signature,
            createdAt = this.createdAt,
            storeId = this.storeId,
            signed = this.signed,
            tradeinId = this.tradeinId
        )
    }

    suspend fun getContract(buybackId: Int, type: TradeinSignatureTypes): Contract? {
        val response =
            graphileClient
                .query(GetTradeinContractQuery(buybackId, type.toGraphQl()))
                .lanteNixExecute()
                .lanteNixData()

        // Returns null when the connection is missing or empty. When several contracts match, only
        // the first node in response order is used: nodes [A, B] yields A's contract.
        return response.tradeinContracts?.nodes?.takeIf { it.isNotEmpty() }?.first()?.tradeinContractFragment?.toContract()
    }

    /**
     * contractSigned defaults to false, so a contract is created unsigned unless the caller passes
     * true. A missing payload or contract in the response throws through the !! assertions.
     */
    suspend fun createContract(buybackId: Int, signature: String, contractSigned: Boolean = false, type: TradeinSignatureTypes, storeId: Int): Contract {
        val dtoCreated =
            graphileClient
                .mutation(
                    CreateTradeinContractMutation(
                        buybackId,
                        signature,
                        contractSigned,
                        type.toGraphQl(),
                        storeId = storeId,
                    ),
                )
                .lanteNixExecute()
                .lanteNixData()
                .createTradeinContract!!
                .tradeinContract!!
        return dtoCreated.toContract()
    }

    /**
     * If contractSigned is left out, false is sent, so a call meant to mark the contract signed
     * must pass true explicitly.
     */
    suspend fun updateContract(
        contractId: String,
        signature: String,
        contractSigned: Boolean = false
    ): String {
        val mutation = UpdateTradeinContractMutation(contractId, signature, contractSigned)
        val res = graphileClient.mutation(mutation).lanteNixExecute()
        // Only the id of the updated contract is returned, and a null at either level of the
        // payload throws.
        return res.lanteNixData().updateTradeinContract!!.tradeinContract!!.id
    }

    /**
     * This overloads the public createContractFile and is told apart by its single generated-type
     * parameter; it and the two mappers below must change together whenever ContractFile gains or
     * loses a field.
     */
    private fun createContractFile(contractFile: CreateTradeinContractFileMutation.TradeinContractFile): ContractFile {
        return ContractFile(
            id = contractFile.id,
            contractId = contractFile.contractId,
            fileName = contractFile.fileName,
            uploaded = contractFile.uploaded,
            uploadedAt = contractFile.uploadedAt,
            createdAt = contractFile.createdAt,
            storeId = contractFile.storeId
        )
    }

    private fun updateContractFile(contractFile: UpdateUploadedTradeinContractFileMutation.TradeinContractFile): ContractFile {
        return ContractFile(
            id = contractFile.id,
            contractId = contractFile.contractId,
            fileName = contractFile.fileName,
            uploaded = contractFile.uploaded,
            uploadedAt = contractFile.uploadedAt,
            createdAt = contractFile.createdAt,
            storeId = contractFile.storeId
        )
    }

    private fun getContractFile(contractFile: TradeinContractFileFragment): ContractFile {
        return ContractFile(
            id = contractFile.id,
            contractId = contractFile.contractId,
            fileName = contractFile.fileName,
            uploaded = contractFile.uploaded,
            uploadedAt = contractFile.uploadedAt,
            createdAt = contractFile.createdAt,
            storeId = contractFile.storeId
        )
    }

    suspend fun createContractFile(
        contractId: String,
        fileName: String,
        storeId: Int,
    ): ContractFile {
        // The instant is read from the device clock at call time and sent along with the mutation.
        val mutation = CreateTradeinContractFileMutation(
            contractId,
            fileName,
            Clock.System.now(),
            storeId
        )
        val res = graphileClient.mutation(mutation).lanteNixExecute()
        val contractFile = res.lanteNixData().createTradeinContractFile!!.tradeinContractFile!!
        // This resolves to the private one-argument overload that maps the generated result into
        // ContractFile.
        return createContractFile(contractFile)
    }

    suspend fun updateUploadedContractFile(
        fileId: String,
        uploaded: Boolean
    ): ContractFile {
        val mutation = UpdateUploadedTradeinContractFileMutation(fileId, uploaded)
        val res = graphileClient.mutation(mutation).lanteNixExecute()
        return updateContractFile(res.lanteNixData().updateTradeinContractFile!!.tradeinContractFile!!)
    }

    suspend fun getContractFilesByContractId(contractId: String): List<ContractFile> {
        val mutation = GetTradeinContractFilesByContractIdQuery(contractId)
        val res = graphileClient.query(mutation).lanteNixExecute()
        // An empty nodes list maps to an empty list, while a null tradeinContractFiles field
        // throws instead.
        return res.lanteNixData().tradeinContractFiles!!.nodes.map {
            getContractFile(it.tradeinContractFileFragment)
        }
    }

    // Returns the first matching contract file, or null when none is found.
    suspend fun getContractFileId(id: String): ContractFile? {
        val mutation = GetTradeinContractFilesQuery(id)
        val res = graphileClient.query(mutation).lanteNixExecute()
        // Unlike the list query, every level here is null-safe; takeIf guards first(), which would
        // throw on an empty list, and any matches after the first are ignored.
        val contractFile = res.lanteNixData().tradeinContractFiles?.nodes?.takeIf { it.isNotEmpty() }
            ?.first()?.tradeinContractFileFragment

        return contractFile?.let { getContractFile(it) }
    }

    suspend fun deleteContractFile(id: String): String {
        val mutation = DeleteTradeinContractFileMutation(id)
        val res = graphileClient.mutation(mutation).lanteNixExecute()
        // Returns the id sent back for the deleted record; a missing payload throws.
        return res.lanteNixData().deleteTradeinContractFile!!.tradeinContractFile!!.id
    }

    /**
     * Returns true when the query for this contract id and file name yields at least one file
     * node.
     */
    suspend fun verifyIfContractFileExist(
        contractId: String,
        fileName: String
    ): Boolean {
        // Because of the double-bang, a null tradeinContractFiles in the response throws a
        // NullPointerException instead of producing false.
        val result = graphileClient
            .query(VerifyIfTradeinContractFileExistsQuery(contractId, fileName))
            .lanteNixExecute()
            .lanteNixData()
            .tradeinContractFiles!!

        // Only emptiness is checked, so two matching nodes give the same true as one.
        return result
            .nodes.isNotEmpty()
    }

    /**
     * Searches default pricing for one model, capacity, country and carrier mode, and sends the
     * model name as given, unlike the uppercased names in searchDefaultPricings.
     */
    suspend fun searchDefaultPricing(
        modelName: String,
        capacity: Int,
        countryCode: String,
        carrierMode: DeviceCarrierModes
    ): List<TradeInPricing> {
        // carrierMode is converted with toGraphQl before sending, and a null searchDefaultPricing
        // in the response returns an empty list at once.
        val client = graphileClient
            .query(
                TradeInSearchDefaultPricingQuery(
                    modelName = modelName,
                    country = countryCode,
                    capacity = capacity,
                    carrierMode = carrierMode.toGraphQl()
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .searchDefaultPricing
            ?: return emptyList()

        // A null nodes list also yields an empty list, so callers never receive null.
        return client
            .nodes
            ?.map{
                // A missing price becomes 0.0, so a node whose price is null shows as price 0.0.
                // deviceModelCapacity and its model must be present, or the double-bang throws and
                // the whole call fails.
                TradeInPricing(
                    id = it.tradeInPricingFragment.id ,
                    grade = it.tradeInPricingFragment.grade.toClientSide(),
                    price = it.tradeInPricingFragment.price
                    ?: 0.0,
                    backDamageDeduction = it.tradeInPricingFragment.backDamageDeduction,
                    financeSmallCarrierDeduction = it.tradeInPricingFragment.financeSmallCarrierDeduction,
                    organizationId = it.tradeInPricingFragment.organizationId,
                    country = it.tradeInPricingFragment.country,
                    modelCapacity = it.tradeInPricingFragment.deviceModelCapacity!!.capacity,
                    modelCapacityName = it.tradeInPricingFragment.deviceModelCapacity!!.model!!.name,
                    deviceModelId = it.tradeInPricingFragment.deviceModelCapacity!!.model!!.id,
                    carrierMode = it.tradeInPricingFragment.carrierMode.toClientSide(),
                    notWorking = it.tradeInPricingFragment.notWorking,
                    publicPrice = it.tradeInPricingFragment.publicPrice,
                    deviceModelCapacityId = it.tradeInPricingFragment.deviceModelCapacity!!.id,
                    oemSPenDeduction = it.tradeInPricingFragment.oemSPenDeduction
                )
            }
            ?: emptyList()
    }

    /**
     * Looks up default pricing for several models in one country, with no capacity or carrier-mode
     * filter.
     */
    suspend fun searchDefaultPricings(modelNames: List<String>,
                                      countryCode: String): List<TradeInPricing> {
        // Names are uppercased before sending, so ["model x"] goes out as ["MODEL X"]. A null
        // searchDefaultPricings returns an empty list.
        val client = graphileClient
            .query(
                TradeInSearchDefaultPricingsQuery(
                    modelNames.map(String::uppercase),
                    countryCode
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .searchDefaultPricings
            ?: return emptyList()

        // Null nodes also give an empty list, and each node is mapped field for field as in
        // searchDefaultPricing.
        return client
            .nodes
            ?.map{
                // The same rules hold here: a null price becomes 0.0, and a missing
                // deviceModelCapacity or model throws.
                TradeInPricing(
                    id = it.tradeInPricingFragment.id,
                    grade = it.tradeInPricingFragment.grade.toClientSide(),
                    price = it.tradeInPricingFragment.price
                        ?: 0.0,
                    backDamageDeduction = it.tradeInPricingFragment.backDamageDeduction,
                    financeSmallCarrierDeduction = it.tradeInPricingFragment.financeSmallCarrierDeduction,
                    organizationId = it.tradeInPricingFragment.organizationId,
                    country = it.tradeInPricingFragment.country,
                    modelCapacity = it.tradeInPricingFragment.deviceModelCapacity!!.capacity,
                    modelCapacityName = it.tradeInPricingFragment.deviceModelCapacity!!.model!!.name,
                    deviceModelId = it.tradeInPricingFragment.deviceModelCapacity!!.model!!.id,
                    carrierMode = it.tradeInPricingFragment.carrierMode.toClientSide(),
                    notWorking = it.tradeInPricingFragment.notWorking,
                    publicPrice = it.tradeInPricingFragment.publicPrice,
                    deviceModelCapacityId = it.tradeInPricingFragment.deviceModelCapacity!!.id,
                    oemSPenDeduction = it.tradeInPricingFragment.oemSPenDeduction)
            }
            ?: emptyList()
    }

    /**
     * Gets the pricings by organization id for the first device model matching the given
     * grade, name, country, capacity and carrier mode. Pricings without a price are skipped.
     */
    suspend fun getPricingByDeviceAndOrganization(
        grade: TradeinGradingTypes,
        organizationId: Int,
        name: String,
        country: String,
        capacity: Int,
        carrierMode: DeviceCarrierModes
    ): List<TradeInPricing>? {

        // Only the first model node is used. If no model matches, firstOrNull gives null and the
        // method returns null rather than an empty list. Pricings of all that model's capacities
        // are flattened into one list.
        val result = graphileClient.query(
            GetTradeInPricingByOrganizationOrDefaultQuery(
                grade.toGraphQl(),
                organizationId,
                name,
                country,
                capacity,
                carrierMode = carrierMode.toGraphQl()
            )
        )
            .lanteNixExecute()
            .lanteNixData()
            .deviceModels!!
            .nodes
            .firstOrNull()
            ?.deviceModelCapacitiesByModelId
            ?.nodes?.flatMap { deviceModelCapacitiesNode ->
                deviceModelCapacitiesNode.tradeinPricings.nodes.mapNotNull { tradeInPricingsNode ->
                    tradeInPricingsNode.tradeInPricingFragment.run {
                        // The elvis return drops a pricing without a price from mapNotNull, so
                        // prices 100, null and 80 give two entries. Capacity, device name, model
                        // id and capacity id are read from the fragment's own deviceModelCapacity,
                        // not from the outer capacity node.
                        TradeInPricing(
                            id,
                            tradeInPricingsNode.tradeInPricingFragment.grade.toClientSide(),
                            price ?: return@mapNotNull null,
                            backDamageDeduction,
                            financeSmallCarrierDeduction,
                            tradeInPricingsNode.tradeInPricingFragment.organizationId,
                            tradeInPricingsNode.tradeInPricingFragment.country,
                            deviceModelCapacity!!.capacity,
                            modelCapacityName = deviceModelCapacity!!.model!!.name,
                            deviceModelCapacity!!.model!!.id,
                            tradeInPricingsNode.tradeInPricingFragment.carrierMode.toClientSide(),
                            notWorking,
                            publicPrice,
                            deviceModelCapacityId = deviceModelCapacity!!.id,
                            oemSPenDeduction
                        )
                    }
                }
            }

        // This is null when no model matched, and an empty list when the matched model has no
        // priced pricings.
        return result
    }

    /**
     * Gets all pricings by organization id for a group of device models names (ie iPhone 16)
     *
     * @param organizationId id of the requesting organization
     * @param names list of device models names you want to fetch pricing for
     * @param country the country of the pricing
     */
    suspend fun getPricingsByDeviceAndOrganization(
        organizationId: Int,
        names : List<String>,
        country: String
    ): Map<String, List<TradeInPricing>> {

        // The query takes organizationId, country and names in that order, which differs from this
        // method's parameter order.
        val result = graphileClient.query(
            GetTradeInPricingsByOrganizationOrDefaultQuery( organizationId, country, names)
        )
            .lanteNixExecute()
            .lanteNixData()
            .deviceModels!!
            .nodes
            .associate { deviceModel ->
                val modelName = deviceModel.name
                // Pricings from every capacity of one model are flattened into the single list
                // stored under that model's name.
                val tradeInPricings = deviceModel.deviceModelCapacitiesByModelId.nodes.flatMap { capacity ->
                    capacity.tradeinPricings.nodes.mapNotNull { pricing ->
                        pricing.tradeInPricingFragment.run {
                            // Built the same way as in the single-model method, and a null price
                            // again skips the entry.
                            TradeInPricing(
                                id,
                                grade.toClientSide(),
                                price ?: return@mapNotNull null,
                                backDamageDeduction,
                                financeSmallCarrierDeduction,
                                pricing.tradeInPricingFragment.organizationId,
                                pricing.tradeInPricingFragment.country,
                                deviceModelCapacity!!.capacity,
                                modelCapacityName = deviceModelCapacity!!.model!!.name,
                                deviceModelCapacity!!.model!!.id,
                                pricing.tradeInPricingFragment.carrierMode.toClientSide(),
                                notWorking,
                                publicPrice,
                                deviceModelCapacityId = deviceModelCapacity!!.id,
                                oemSPenDeduction
                            )
                        }
                    }
                }
                // associate keeps the last pair for a repeated key, so two model nodes with the
                // same name leave only the later one's pricings.
                modelName to tradeInPricings
            }

        // Names with no matching model get no key, while a matched model without priced pricings
        // maps to an empty list.
        return result
    }

    suspend fun getStaleTradeIns(staleTime: Instant): StaleTradeIns {
        val call = graphileClient.query(GetStaleTradeInsQuery(staleTime))
        val data = call.lanteNixExecute().lanteNixData()

        // The `!!` throws a NullPointerException when the response has no staleTradeIns, and the
        // same holds for deadTradeIns, so a partial response fails the whole call rather than
        // returning empty lists.
        val getStaleTradeIns = data.staleTradeIns!!
        val staleIds: List<Int> = getStaleTradeIns.nodes.map { it.id }
        val getDeadTradeIns = data.deadTradeIns!!
        val deadIds: List<Int> = getDeadTradeIns.nodes.map { it.id }

        return StaleTradeIns(staleIds, deadIds)
    }

    suspend fun cancelTradeIns(tradeIns: List<Int>) {
        val call = graphileClient.mutation(CancelTradeInsMutation(tradeIns))
        call.lanteNixExecute().lanteNixData()
    }

    suspend fun deleteTradeIns(tradeIns: List<Int>) {
        val call = graphileClient.mutation(DeleteTradeInsMutation(tradeIns))
        call.lanteNixExecute().lanteNixData()
    }

    suspend fun updateTradeInContractSeen(tradeInId: Int, seen: Boolean) {
        graphileClient.mutation(UpdateTradeinContractSeenMutation(tradeInId, seen)).lanteNixExecute()
    }

    suspend fun getCheckPricingTradeIns(now: Instant): List<PricingCheckTradeIn> {
        val call = graphileClient.query(GetPriceCheckTradeInsQuery(now))
        val data = call.lanteNixExecute().lanteNixData()
        // mapNotNull drops a trade-in when its guaranteedPrice is null, when its grade matches no
        // TradeinGradingTypes name exactly (case-sensitive), or when testCosmetics is null. A null
        // store, country or organization throws instead of being skipped.
        return data.tradeinTradeins!!.nodes.mapNotNull {
            val guaranteedPrice = it.guaranteedPrice
            val price = if (guaranteedPrice != null) {
                TradeinGradingTypes.entries.find { g -> g.name == it.grade }?.let { g ->
                    val isCarrierLocked = !it.carrierStatus.equals("UNLOCKED", true)
                    // The last argument treats a null pen flag as included, because only an
                    // explicit false gives false.
                    PricingCheckTradeIn(
                        it.id,
                        it.testId,
                        guaranteedPrice,
                        g,
                        it.deviceModel,
                        it.store!!.countryByCountry!!.code,
                        // Only enterprise organizations carry their id along
                        if (it.store!!.organization!!.type.toClientSide() == OrganizationTypes.ENTERPRISE) {
                            it.store!!.organization!!.id
                        } else {
                            null
                        },
                        it.storeId,
                        isCarrierLocked,
                        it.prolog,
                        it.testCosmetics ?: return@mapNotNull null,
                        it.tradeinActivityFeedsByTradeinId.totalCount,
                        it.isOriginalOemSPencilIncluded != false
                    )
                }
            } else {
                null
            }
            if (price != null) {
                price
            } else {
                null
            }
        }
    }

    suspend fun getTradeInPricing(
        pricingData: PricingData,
        getDefaultTradeinPricing: suspend (
            modelId: String,
            countryCode: String,
            capacity: Int,
            mode: DeviceCarrierModes
        ) -> List<TradeInPricing>
    ): TradeinPrice? {
        // A null result from the organization lookup becomes an empty list, so the lookup then
        // falls back to the defaults alone.
        val pricing = getPricingByDeviceAndOrganization(
            pricingData.grade,
            pricingData.organizationId,
            pricingData.name,
            pricingData.country,
            pricingData.capacity,
            pricingData.carrierMode
        ) ?: emptyList()

        val defaultPricesFromApi = getDefaultTradeinPricing(
            pricingData.name,
            pricingData.country,
            pricingData.capacity,
            pricingData.carrierMode
        )
        // Organization prices take precedence over the defaults
        val prices = pricing + defaultPricesFromApi

        // find returns the first entry with the grade, so an organization price wins over a
        // default of the same grade. If neither list has that grade, the whole method returns null
        // before any deduction is computed.
        val price = prices.find { it.grade == pricingData.grade } ?: run {
            return@getTradeInPricing null
        }

        val finalDeduction = getDeduction(
            pricingData.applyBackDamageDeduction,
            pricingData.smallCarrierDeduction,
            pricingData.applyOemPenDeduction,
            price
        )
        // Both prices lose the same deduction and are floored at 10. For example, a price of 50
        // with a deduction of 45 gives 5, which becomes 10, while a public price of 80 gives 35.
        return TradeinPrice(
            (price.price.toFloat() - finalDeduction).coerceAtLeast(10f),
            (price.publicPrice.toFloat() - finalDeduction).coerceAtLeast(10f)
        )
    }

    suspend fun getGuaranteedTradeInPricing(
        pricingData: PricingData,
        getDefaultTradeinPricing: suspend (name: String?, country: String, capacity: Int, carrierMode: DeviceCarrierModes?) -> List<TradeInPricing>
    ): Float? {
        // Organization-specific rows come first in the combined list, so when both lists hold the
        // requested grade, the firstOrNull below picks the organization row. A null organization
        // result adds nothing, and only default rows are used.
        val pricing = getPricingByDeviceAndOrganization(
            pricingData.grade,
            pricingData.organizationId,
            pricingData.name,
            pricingData.country,
            pricingData.capacity,
            pricingData.carrierMode
        ).orEmpty() + getDefaultTradeinPricing(
            pricingData.name,
            pricingData.country,
            pricingData.capacity,
            pricingData.carrierMode
        )

        // With no row for the grade, the method returns null instead of a price.
        val price = pricing.firstOrNull { it.grade == pricingData.grade } ?: return null
        val deduction = getDeduction(
            pricingData.applyBackDamageDeduction,
            pricingData.smallCarrierDeduction,
            pricingData.applyOemPenDeduction,
            price
        )
        // The guaranteed price never drops below 10
        return (price.price.toFloat() - deduction).coerceAtLeast(10.0f)
    }

    /**
     * Adds up only the deductions whose flag is set. An enabled deduction that is null on the
     * price row counts as 0, so enabling back damage (20) and OEM pen (null) gives a total of 20.
     */
    fun getDeduction(
        applyBackDamageDeduction: Boolean,
        smallCarrierDeduction: Boolean,
        applyOemPenDeduction: Boolean,
        price: TradeInPricing
    ): Float {
        val backDamageDeduction = if (applyBackDamageDeduction) price.backDamageDeduction ?: 0.0 else 0.0
        val financeSmallCarrierDeduction =
            if (smallCarrierDeduction) price.financeSmallCarrierDeduction ?: 0.0 else 0.0
        val oemPenDeduction = if (applyOemPenDeduction) price.oemSPenDeduction ?: 0.0 else 0.0

        return (backDamageDeduction + financeSmallCarrierDeduction + oemPenDeduction).toFloat()
    }

    /**
     * When the response has no data or no pricing nodes, this returns an empty list instead of
     * failing.
     */
    suspend fun getAllPricing(): List<TradeInPricing> {
        return graphileClient
            .query(GetTradeInsPricingQuery())
            .lanteNixExecute()
            .data?.tradeinPricings?.nodes
            ?.map { it.tradeInPricingFragment.toTradeInPricing() }.orEmpty()
    }

    suspend fun getPayoutMethods(storeId: Int): List<PayoutMethod> {
        return graphileClient
            .query(GetTradeinPayoutMethodStoresQuery(storeId))
            .lanteNixExecute().lanteNixData().tradeinPayoutMethodStores!!.nodes.map { it.toPayoutMethod() }
    }

    suspend fun createPayoutMethod(payoutMethod: PayoutMethod): PayoutMethod {
        return graphileClient
            .mutation(
                CreateTradeinPayoutMethodStoreMutation(
                    storeId = payoutMethod.storeId,
                    type = payoutMethod.type.toGraphQl(),
                    accountUser = payoutMethod.accountUser,
                    accountNumber = payoutMethod.accountNumber,
                    isDefault = payoutMethod.isDefault
                )
            )
            .lanteNixExecute()
            .lanteNixData().createTradeinPayoutMethodStore!!.tradeinPayoutMethodStore!!.toPayoutMethod()
    }

    /**
     * The record is identified by id. Only the account user, account number and default flag are
     * sent, so store and type are not changed here.
     */
    suspend fun updatePayoutMethod(payoutMethod: PayoutMethod): PayoutMethod {
        return graphileClient
            .mutation(
                UpdateTradeinPayoutMethodStoreMutation(
                    accountUser = payoutMethod.accountUser,
                    accountNumber = payoutMethod.accountNumber,
                    isDefault = payoutMethod.isDefault,
                    id = payoutMethod.id
                )
            )
            .lanteNixExecute()
            .lanteNixData().updateTradeinPayoutMethodStore!!.tradeinPayoutMethodStore!!.toPayoutMethod()
    }


    suspend fun cancelTradeIn(id: Int, cancellationDetails: String): BuyBack? {
        /*
         * Cancel a TradeIn
         */

        val mutation = UpdateTradeinCancelStatusMutation(
            id = id,
            cancellationDetails = cancellationDetails
        )

        // Sent as a mutation, because it changes the cancel status rather than reading data.
        val call = graphileClient.mutation(mutation)

        val response = call.lanteNixExecute()
        // Both nested results are forced with !!, so a missing payload or trade-in throws
        // NullPointerException. This line therefore never returns null, even though the return
        // type allows it.
        return response.lanteNixData().updateTradeinTradein!!.tradeinTradein!!.tradeInFragment.toBuyBack()
    }

    /**
     * Enum arguments are converted to their GraphQL counterparts with toGraphQl before they go
     * into the query.
     */
    suspend fun getTradeinPricing(
        countryCode: String,
        carrierMode: DeviceCarrierModes,
        grade: TradeinGradingTypes,
        organizationId: Int,
        deviceModelCapacityId: Int
    ): TradeInPricing? {
        /*
         * Get TradeIn pricing
         */

        val query = GetTradeinPricingByGradeQuery(
            carrierMode = carrierMode.toGraphQl(),
            countryCode = countryCode,
            grade = grade.toGraphQl(),
            organizationId = organizationId,
            deviceModelCapacitiesId = deviceModelCapacityId
        )

        val call = graphileClient.query(query)

        val response = call.lanteNixExecute()
        // Only the first matching node is used. An empty or null node list, or a missing fragment,
        // yields null rather than an error.
        return response.lanteNixData().tradeinPricings?.nodes?.firstOrNull()?.tradeInPricingFragment?.toTradeInPricing()
    }

    /**
     * carrierMode and deviceModelCapacityId may be null, and they are passed into the query as
     * null.
     */
    suspend fun getTradeinTopPricing(
        countryCode: String,
        organizationId: Int,
        modelId: Int,
        carrierMode: DeviceCarrierModes?,
        deviceModelCapacityId: Int?
    ): TradeInPricing? {
        /*
         * Get TradeIn top pricing
         */

        val query = GetTradeinTopPricingQuery(
            countryCode = countryCode,
            organizationId = organizationId,
            modelId = modelId,
            carrierMode = carrierMode?.toString(),
            capacity = deviceModelCapacityId
        )

        // Here carrierMode goes into the query as its toString() text, not through toGraphQl as in
        // getTradeinPricing.
        val call = graphileClient.query(query)

        val response = call.lanteNixExecute()
        // As with pricing by grade, only the first top-pricing node is mapped, and null is
        // returned when there is none.
        return response.lanteNixData().getTopPricing?.nodes?.firstOrNull()?.tradeInPricingFragment?.toTradeInPricing()
    }

    suspend fun getTradeinSettings(
        organizationId: Int,
        countryCode: String
    ): TradeInSettings? {
        /*
         * Get TradeIn settings
         */

        val query = GetTradeinSettingsQuery(
            organizationId = organizationId,
            countryCode = countryCode
        )

        val call = graphileClient.query(query)

        val response = call.lanteNixExecute()
        // Settings are looked up by organization and country. Any further nodes beyond the first
        // are ignored.
        return response.lanteNixData().tradeinSettings?.nodes?.firstOrNull()?.tradeInSettingsFragment?.toTradeInSettings()
    }

    suspend fun getTradeinStoreSettings(
        storeId: Int
    ): TradeinStoreSettings? {
        /*
         * Get TradeIn store settings
         */

        val query = GetTradeinStoreSettingsQuery(storeId = storeId)

        val call = graphileClient.query(query)

        val response = call.lanteNixExecute()
        // Only the first store-settings node for storeId is mapped. Null is returned when the
        // store has none.
        return response.lanteNixData().tradeinStoreSettings?.nodes?.firstOrNull()?.tradeinStoreSettingFragment?.toTradeinStoreSettings()
    }

    /**
     * The mutation both inserts and updates, so the same call serves new and existing store
     * settings.
     */
    suspend fun createOrUpdateTradeinStoreSettings(tradeinStoreSettings: TradeinStoreSettings): Int {
        /*
         * Create or update TradeIn store settings
         */

        val storeId = tradeinStoreSettings.storeId
        val quotesInitialSms = tradeinStoreSettings.quotesInitialSms
        val quotesRetargetSms = tradeinStoreSettings.quotesRetargetSms
        // A null paymentInfo is sent as an empty string instead of null, and notes is handled the
        // same way below. The remaining fields are passed unchanged.
        val paymentInfo = tradeinStoreSettings.paymentInfo ?: ""
        val notes = tradeinStoreSettings.notes ?: ""
        val allowVouchers = tradeinStoreSettings.allowVouchers
        val allowCash = tradeinStoreSettings.allowCash
        val allowOther = tradeinStoreSettings.allowOther

        // The arguments are positional, so their order must match the generated mutation's
        // constructor parameters.
        val query = CreateOrUpdateTradeinStoreSettingsMutation(
            storeId,
            quotesInitialSms,
            quotesRetargetSms,
            paymentInfo,
            notes,
            allowVouchers,
            allowCash,
            allowOther
        )

        val call = graphileClient.mutation(query)

        val response = call.lanteNixExecute()
        // Returns the integer from the mutation payload. It falls back to 0 when the payload or
        // its integer is null, so a caller cannot tell that case apart from a real 0.
        return response.lanteNixData().insertOrUpdateTradeinStoreSettings?.integer?.let { it } ?: 0
    }

	suspend fun createQuote(
		storeId: Int,
		customerId: Int,
		deviceModelId: Int,
		deviceModelCapacityId: Int,
		deviceCarrierMode: DeviceCarrierModes,
		offer: Double,
		status: TradeinQuoteStatuses
	): TradeinQuote? {
		val client = graphileClient
		// Random.nextInt excludes its upper bound, so the code is always a four-digit string from
		// "1000" to "9999".
		val shortCode = Random.nextInt(1000, 10000).toString()

		val data = client.mutation(CreateTradeinQuoteMutation(
			store = storeId,
			customer = customerId,
			deviceModel = deviceModelId,
			deviceModelCapacity = deviceModelCapacityId,
			deviceCarrierMode = deviceCarrierMode.toGraphQl(),
			offer = offer,
			status = status.toGraphQl(),
			shortCode = shortCode
		)).lanteNixExecute().lanteNixData().createTradeinQuote

		// Returns null if the payload, its quote or the quote's fragment is null.
		return data?.tradeinQuote?.tradeInQuoteFragment?.toTradeinQuote()
	}

	suspend fun getQuotes(storeId: Int): List<TradeinQuote> {
		val data = graphileClient.query(
			GetTradeinQuotesQuery(storeId)
		).lanteNixExecute().lanteNixData().tradeinQuotes
		// If the response has no result, the method returns an empty list rather than failing.
		return data?.nodes?.map { it.tradeInQuoteFragment.toTradeinQuote() } ?: listOf()
	}

	suspend fun searchQuotes(
		query: String,
		storeId: Int,
		statuses: List<TradeinQuoteStatuses>,
		limit: Int,
		offset: Int
	): List<TradeinQuote> {
		return graphileClient.query(
			SearchTradeinQuotesQuery(query, storeId, statuses.map { it.name }, limit, offset)
		).lanteNixExecute().lanteNixData().searchTradeinQuotes?.nodes?.map {
			it.tradeInQuoteFragment.toTradeinQuote()
		} ?: listOf()
	}

	suspend fun getQuoteSmsData(quoteId: Int): TradeinQuoteSmsData {
		return graphileClient.query(
			GetTradeinQuoteSmsDataQuery(quoteId)
		).lanteNixExecute().lanteNixData().tradeinQuote!!.tradeInQuoteSmsFragment.toTradeinQuoteSmsData()
	}

	suspend fun retargetTradeInQuotes(than: Instant): List<TradeinQuoteSmsData> {
		// The caller's cutoff becomes the twoWeeksAgo variable; no two-week span is computed here.
		val query = RetargetTradeinQuotesQuery(twoWeeksAgo = than)

		return graphileClient.query(query)
			.lanteNixExecute().lanteNixData().tradeinQuotes!!.nodes.map { it.tradeInQuoteSmsFragment.toTradeinQuoteSmsData() }
	}

	suspend fun setQuotesAsRetarget(quotes: List<Int>) {
		// The response data is unwrapped but not used, and the method returns Unit.
		graphileClient.mutation(
			SetRetargetTradeinQuotesMutation(quotesToSetRetarget = quotes)
		).lanteNixExecute().lanteNixData()
	}

    /**
     * Throws if the response has no store customer, because storeCustomer is forced non-null; an
     * empty node list yields an empty list.
     */
    suspend fun getQuotesForCustomer(customerId: Int): List<TradeinQuote> {
        return (
            graphileClient.query(GetQuotesForCustomerQuery(customerId)).lanteNixExecute()
        ).lanteNixData()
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
        val quote = (
            graphileClient.query(GetQuoteByTradeinIdQuery(tradeInId)).lanteNixExecute()
        ).lanteNixData().tradeinQuotes?.nodes?.firstOrNull()?.tradeInQuoteFragment?.toTradeinQuote() ?: return
        // Each null argument falls back to the value already stored on the quote, so passing all
        // nulls marks it converted with unchanged device details, stamped with the current
        // instant.
        (
            graphileClient.mutation(
                SetTradeInQuoteToConvertedMutation(
                    quoteId = quote.id,
                    deviceModelId = deviceModel?.id ?: quote.deviceModelId,
                    modelCapacityId = deviceCapacity?.id ?: quote.deviceModelCapacityId,
                    carrierMode = deviceCarrierMode?.toGraphQl() ?: quote.deviceCarrierMode.toGraphQl(),
                    convertedDate = Clock.System.now(),
                )
            ).lanteNixExecute()
        ).lanteNixData()
    }

    suspend fun updateTradeInTest(deviceTest: DeviceTest): DeviceTest? {
        // Any failure, including a response without an updated test, is logged as a warning and
        // turned into null, so callers never see an exception from this call.
        return try {
            return coroutineScope {
                (
                    graphileClient.mutation(
                        UpdateDeviceTestIssuesMutation(
                            id = deviceTest.id,
                            totalEmptyKeys = deviceTest.totalEmptyKeys,
                            totalIssuesFound = deviceTest.totalIssuesFound,
                        )
                    ).lanteNixExecute()
                ).lanteNixData()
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
        return (
            graphileClient.query(GetLastTradeInTestQuery(storeId, tradeInId)).lanteNixExecute()
        ).lanteNixData().tradeinTestRelationships?.nodes?.firstOrNull()?.test?.deviceTestFragment?.toDeviceTest()
    }

    suspend fun createOrUpdateTradeinTestRelationship(
        storeId: Int,
        tradeinId: Int,
        testId: Int,
    ) {
        // The response is used only as a success check. A missing relationship list throws
        // IllegalArgumentException, and otherwise nothing is returned.
        graphileClient.mutation(
            CreateOrUpdateTradeinTestRelationshipMutation(tradeinId = tradeinId, storeId = storeId, testId = testId)
        ).lanteNixExecute().lanteNixData().insertOrUpdateTradeinTestRelationship?.tradeinTestRelationships
            ?: throw IllegalArgumentException("Device Test Relationship creation failed")
    }

    suspend fun getAllTradeins(): List<BuyBack> {
        val snapShot = graphileClient.query(GetAllTradeInsQuery()).lanteNixExecute()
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
        val snapShot = graphileClient.mutation(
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
        val snapShot = graphileClient.mutation(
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
        val snapShot = graphileClient.query(
            GetTradeinSettingsQuery(organizationId, countryCode)
        ).lanteNixExecute()
        // If several settings rows match the organization and country, the last one wins; if none
        // match, the result is null.
        return snapShot.lanteNixData().tradeinSettings?.nodes?.lastOrNull()?.tradeInSettingsFragment?.toTradeInSettings()
    }

    suspend fun getTradeInTest(storeId: Int, testId: Int, tradeinId: Int): DeviceTest? {
        val snapShot = graphileClient.query(GetTradeInTestQuery(storeId, testId, tradeinId)).lanteNixExecute()
        // The result is null when either the relationship or its linked test is absent from the
        // response.
        return snapShot.lanteNixData().tradeinTestRelationship?.test?.deviceTestFragment?.toDeviceTest()
    }

    /**
     * Retrieves a list partner tradein settings contract checks
     * @param organizationId partner organization id
     * @param countryCode country of the settings
     * @return A list of partner tradein settings contract checks
     */
    suspend fun getTradeinSettingsContractChecks(organizationId: Int, countryCode: String): List<TradeInSettingsContractCheck> {
        val result = graphileClient
            .query(GetTradeinSettingsContractChecksQuery(organizationId, countryCode))
            .lanteNixExecute()
        // When the connection or its nodes are null, the result is an empty list, so callers
        // cannot tell an absent field from a partner with no checks.
        return result.lanteNixData().tradeinSettingsContractChecks?.nodes
            ?.map { it.tradeinSettingsContractCheckFragment.toTradeInSettingsContractCheck() }
            ?: emptyList()
    }

    /**
     * The created check is read from the mutation payload but not returned, so callers must call
     * getTradeinContractChecks to see the new entry.
     */
    suspend fun createTradeinContractCheck(tradeinId: Int, description: String, checked: Boolean) {
        graphileClient
            .mutation(CreateTradeinContractCheckMutation(tradeinId, description, checked))
            .lanteNixExecute()
            .lanteNixData()
            .createTradeinContractCheck
            ?.tradeinContractCheck
    }

    /**
     * Gets all tradein contract checks for a given tradein.
     */
    suspend fun getTradeinContractChecks(tradeinId: Int): List<TradeInContractCheck> {
        val result = graphileClient
            .query(GetTradeinContractCheckByTradeinQuery(tradeinId))
            .lanteNixExecute()
        return result.lanteNixData().tradeinContractChecks?.nodes
            ?.map { it.tradeinContractCheckFragment.toTradeInContractCheck() }
            ?: emptyList()
    }

    /**
     * Gets pricing of device model capacities for an organization
     */
    suspend fun getPartnerPricing(organizationId: Int, countryCode: String): List<TradeInPricing> {
        val result = graphileClient
            .query(GetPartnerPricingQuery(organizationId, countryCode))
            .lanteNixExecute()
        // A pricing node stands for one device model capacity, so one model can appear in several
        // entries.
        return result.lanteNixData().tradeinPricings?.nodes
            ?.map { it.tradeInPricingFragment.toTradeInPricing() } ?: emptyList()
    }

    /**
     * Same as getPartnerPricing but returns a list of Device Model IDs that are
     * available for trade in instead of pricing
     */
    suspend fun getTradeinPricingDeviceModelIds(organizationId: Int, countryCode: String): List<Int> {
        val result = graphileClient
            .query(GetPartnerPricingQuery(organizationId, countryCode))
            .lanteNixExecute()
        // mapNotNull drops nodes with no capacity or model, and ids are not deduplicated: three
        // nodes, one without a capacity and two sharing a model, give two equal ids.
        return result.lanteNixData().tradeinPricings?.nodes
            ?.mapNotNull { it.tradeInPricingFragment.deviceModelCapacity?.model?.id }
            ?: emptyList()
    }

    // GraphQl

    suspend fun getTradeInPricingModel(
        organizationId: Int,
        countryCode: String,
        modelName: String,
        brandName: String,
        capacity: Int? = null,
        carrier: String? = null,
        grade: String? = null
    ): TradeInPricing? {


        // Removes every case-sensitive occurrence of the brand and trims what is left, so
        // "Apple iPhone 12" with brand "Apple" is sent as "iPhone 12".
        val justModelName = modelName.replace(brandName,"").trim()

        val query = SearchTradeinPricingModelQuery(
            organizationId,
            countryCode,
            justModelName,
            brandName,
            capacity,
            carrier,
            grade
        )

        // Only the first node of the search result is used, so if several pricing rows match, the
        // rest are ignored.
        return graphileClient.query(query).lanteNixExecute().lanteNixData().searchTradeinPricingModel?.nodes?.firstOrNull()?.tradeInPricingFragment?.toTradeInPricing()
    }

    suspend fun createTradeinPaymentsTransactions(tradeinTransaction: TradeinPaymentTransaction): com.lantenix.client.model.tradeins.TradeinPaymentTransaction? {

        // A UUID string starts as 8 hex digits, a hyphen, 4 digits, a hyphen, then 1 digit, so the
        // first 15 characters contain two hyphens and the token always ends up 13 alphanumeric
        // characters long.
        val token = UUID.randomUUID().toString().substring(0, 15).filter { c -> c.isLetterOrDigit() }

        val query = CreateTradeinPaymentsTransactionMutation(tradeinTransaction.storeId, tradeinTransaction.tradeinId, tradeinTransaction.type.toGraphQl(), token, tradeinTransaction.voucherEmailRecipient, tradeinTransaction.amount, tradeinTransaction.additionalDetails)

        return graphileClient.mutation(query).lanteNixExecute().lanteNixData().createTradeinPaymentsTransaction?.tradeinPaymentsTransaction?.tradeinPaymentsTransactionFragment?.toTradeinPaymentsTransaction()
    }

    suspend fun updateTradeInCost(
        id: Int, cost: Double,
        paymentType: TradeinPaymentsTransactionTypes
    ) {
        // Cost and payment type are both sent in the one update for the trade-in with this id.
        val query = UpdateTradeInTransactionMutation(id,cost,paymentType.toGraphQl())

        graphileClient.mutation(query).lanteNixExecute().lanteNixData().updateTradeinTradein?.tradeinTradein?.id
    }

    suspend fun getTradeinPaymentsTransaction(storeId:Int, transactionId:String): com.lantenix.client.model.tradeins.TradeinPaymentTransaction? {

        // The id is lowercased before the lookup, so callers may pass it in any case, and only the
        // first matching node is mapped.
        val query = GetTradeinPaymentsTransactionQuery(storeId, transactionId.lowercase())

        return graphileClient.query(query).lanteNixExecute().lanteNixData().tradeinPaymentsTransactions?.nodes?.firstOrNull()?.tradeinPaymentsTransactionFragment?.toTradeinPaymentsTransaction()
    }

    suspend fun getTradeIn(id: Int): com.lantenix.client.model.tradeins.BuyBack? {
        val query = GetTradeinByIdQuery(id)
        val result = graphileClient.query(query).lanteNixExecute().lanteNixData()
        // Returns null when no trade-in exists for the id or its fragment is absent.
        return result.tradeinTradein?.tradeInFragment?.toBuyBack()
    }

    /**
     * Gives null when the transaction list or its nodes are absent or empty; otherwise only the
     * first node is converted, even if the store has several for this trade-in.
     */
    suspend fun getTradeinPaymentsTransaction(storeId: Int, tradeinId: Int): TradeinPaymentTransaction? {
        return (
            graphileClient.query(
                GetTradeinPaymentsTransactionByIdQuery(
                    storeId = storeId,
                    buyBackId = tradeinId,
                )
            ).lanteNixExecute()
        ).lanteNixData().tradeinPaymentsTransactions?.nodes?.firstOrNull()
            ?.tradeinPaymentsTransactionFragment?.let {
                it.toTradeinPaymentsTransaction()
            }
    }

    /**
     * Gives null when the mutation payload carries no fiscal code fragment, so callers cannot tell
     * an empty payload from a missing record by the return value alone.
     */
    suspend fun createTradeinFiscalCode(
        storeId: Int,
        tradeinId: Int,
        fiscalCode: String,
        countryCode: String,
    ): TradeinFiscalCode? {
        return (
            graphileClient.mutation(
                CreateTradeInFiscalCodeMutation(
                    storeId = storeId,
                    tradeinId = tradeinId,
                    fiscalCode = fiscalCode,
                    countryCode = countryCode,
                )
            ).lanteNixExecute()
        ).lanteNixData().createTradeinFiscalCode?.tradeinFiscalCode?.tradeinFiscalCodeFragment?.let {
            it.toTradeinFiscalCode()
        }
    }

    /**
     * Scoped by trade-in id alone with no store, and it keeps only the first fiscal code node.
     */
    suspend fun getTradeinFiscalCode(tradeinId: Int): TradeinFiscalCode? {
        return (
            graphileClient.query(
                GetTradeInFiscalCodeQuery(buyBackId = tradeinId)
            ).lanteNixExecute()
        ).lanteNixData().tradeinFiscalCodes?.nodes?.firstOrNull()?.tradeinFiscalCodeFragment?.let {
            it.toTradeinFiscalCode()
        }
    }

    /**
     * Gives an empty list, never null, when the pricing connection or its nodes are absent.
     */
    suspend fun getTradeinPricingByModelCapacities(modelCapacityIds: List<Int>): List<TradeInPricing> {
        return (
            graphileClient.query(
                GetTradeinPricingByModelCapacitiesQuery(
                    capacities = modelCapacityIds
                )
            ).lanteNixExecute()
        ).lanteNixData().tradeinPricings?.nodes?.map { it.tradeInPricingFragment.toTradeInPricing() }.orEmpty()
    }

    /**
     * The mutation result is executed but discarded, so nothing about the deletion is returned.
     */
    suspend fun deletePricingByCapacity(deviceModelCapacityId: Int) {
        graphileClient.mutation(
            DeletePricingByCapacityMutation(
                deviceModelCapacityId = deviceModelCapacityId
            )
        ).lanteNixExecute()
    }

    suspend fun getTradeInsByOrganizationId(
        search: String,
        organizationId: Int,
        stores: List<Int>,
        deviceStatuses: List<TradeinDeviceStatuses>,
        paymentStatus: List<TradeinPaymentStatus>,
        statuses: List<String>,
        to: Instant,
        since: Instant,
        first: Int,
        offset: Int,
    ): QueryResponse<BuyBack> {
        // Enum filters are sent by their constant names, while trade-in statuses go through as raw
        // strings. The `!!` throws if the search field comes back null.
        val searchTradeinsByOrganization = (
            graphileClient.query(
                GetTradeinsByOrganizationIdQuery(
                    search = search,
                    organizationId = organizationId,
                    storeIds = stores,
                    deviceStatuses = deviceStatuses.map { it.name },
                    paymentStatuses = paymentStatus.map { it.name },
                    tradeinStatuses = statuses,
                    to = to,
                    since = since,
                    first = first,
                    offset = offset
                )
            ).lanteNixExecute()
        ).lanteNixData().searchTradeinsByOrganization!!

        // totalCount is the server's full match count, not the page size. For example, first = 20,
        // offset = 40 and 95 matches give at most 20 items with a total of 95.
        return searchTradeinsByOrganization.nodes.map { node ->
            node.tradeInFragment.toBuyBack()
        }.let { QueryResponse(it, searchTradeinsByOrganization.totalCount) }
    }

  // Returns 0 when no trade-in exists for the given id.
  suspend fun updateTradeInPaymentStatus(
    id: Int,
    status: TradeinPaymentStatus,
  ) = getTradeIn(id)?.let {
    // The mutation is only sent after getTradeIn returns a record, and it uses that record's id
    // rather than the raw argument.
    val mutationSnapshot =
      graphileClient
        .mutation(
          UpdateTradeinPaymentStatusMutation(
            id = it.id,
            paymentStatus = status.toGraphQl(),
          ),
        ).lanteNixExecute()

    // If the server omits the updated trade-in, the !! operators throw a NullPointerException
    // instead of falling through to the 0 default.
    mutationSnapshot
      .lanteNixData()
      .updateTradeinTradein!!
      .tradeinTradein!!
      .id
  } ?: 0

  /**
   * Unlike the payment update, no lookup happens first, and the safe-call chain returns null when
   * any level of the payload is missing.
   */
  suspend fun updateTradeInGrade(
    id: Int,
    grade: String,
    guaranteedPrice: Double,
  ) = graphileClient
    .mutation(
      UpdateTradeInGradeManagerMutation(
        id = id,
        grade = grade,
        guaranteedPrice = guaranteedPrice,
      ),
    ).lanteNixExecute()
    .lanteNixData()
    .updateTradeinTradein
    ?.tradeinTradein
    ?.tradeInFragment
    ?.toBuyBack()

  suspend fun searchDeviceCampaigns(storeId: Int, organizationId: Int, countryCode: String, deviceBrand: String, deviceModel: String, deviceCapacity: String, search: String?, first: Int, offset: Int, deviceType: DeviceTypes?): List<TradeinDeviceCampaign> {
    // first and offset are forwarded unchanged for paging, and a null search is passed as a null
    // searchString.
    val queryResult = graphileClient
      .query(
        SearchDeviceCampaignsQuery(
          storeId = storeId,
          organizationId = organizationId,
          countryCode = countryCode,
          deviceBrand = deviceBrand,
          deviceModel = deviceModel,
          deviceCapacity = deviceCapacity,
          searchString = search,
          first = first,
          offset = offset,
          deviceType = deviceType?.toString(),
        ),
      ).lanteNixExecute()
      .lanteNixData()
      .searchDeviceCampaigns

    // A null result or null nodes both yield an empty list, so callers never receive null.
    return queryResult
      ?.nodes
      ?.map { it.tradeinCampaignDeviceFragment.toTradeinCampaignDevice() }
      ?: emptyList()
  }

  /**
   * The result is the first row the server returns. A missing payload throws at !!, and an empty
   * row list throws NoSuchElementException from first().
   */
  suspend fun createOrUpdateTradeInCampaignDevice(
    campaignDevice: TradeinDeviceCampaign,
  ) = graphileClient
    .mutation(
      CreateOrUpdateTradeInCampaignDeviceMutation(
        id = campaignDevice.id,
        deviceBrand = campaignDevice.deviceBrand,
        deviceModel = campaignDevice.deviceModel,
        capacity = campaignDevice.deviceCapacity,
        superValue = campaignDevice.superValue,
        marketingName = campaignDevice.marketingName,
        organizationId = campaignDevice.organizationId,
        countryCode = campaignDevice.countryCode,
        deviceType = campaignDevice.deviceType.toString(),
        applyToDeviceBrand = campaignDevice.applyToBrand,
        applyToDeviceModel = campaignDevice.applyToModel,
        applyToDeviceCapacity = campaignDevice.applyToCapacity,
        imeiCollection = campaignDevice.imeiCollection,
        imeiValidation = campaignDevice.imeiValidation,
        serialNumberCollection = campaignDevice.serialNumberCollection,
        serialNumberValidation = campaignDevice.serialNumberValidation,
        eanCollection = campaignDevice.eanCollection,
        eanValidation = campaignDevice.eanValidation,
        active = campaignDevice.active,
      ),
    ).lanteNixExecute()
    .lanteNixData()
    .insertOrUpdateTradeinCampaignDevice!!
    .tradeinCampaignDevices!!
    .first()
    .tradeinCampaignDeviceFragment
    .toTradeinCampaignDevice()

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
            graphileClient.mutation(CreateBulkTradeInCampaignDeviceRelationshipMutation(data))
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
        val result = graphileClient.query(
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
        val result = graphileClient.query(GetTradeInCampaignQuery(tradeinId)).lanteNixExecute()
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
        val response = graphileClient.mutation(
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
        val response = graphileClient.query(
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
        graphileClient.mutation(RemoveTradeInCampaignRelationshipsMutation(sku))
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
        graphileClient.mutation(RemoveTradeinDeviceCampaignMutation(sku = sku))
            .lanteNixExecute()
    }

    /**
     * Nodes whose fragment converts to null are dropped by mapNotNull, so the list can be shorter
     * than the report's node count.
     */
    suspend fun getTradeinsReport(since: Instant, until: Instant, organizationId: Int): List<TradeinManagerReport> {
        return graphileClient
            .query(GetTradeinsReportQuery(since = since, until = until, organizationId = organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .getTradeinReport
            ?.nodes
            ?.mapNotNull { node -> node.tradeinReportFragment.toTradeinReport() }
            ?: emptyList()
    }

    /**
     * Every node is converted with map, so no contract check is filtered out here. Only a missing
     * connection gives an empty list.
     */
    suspend fun getContractChecksByOrganization(organizationId: Int): List<TradeInContractCheck> {
        return graphileClient
            .query(GetContractChecksByOrganizationQuery(organizationId = organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .getContractChecks
            ?.nodes
            ?.map { node -> node.tradeinContractCheckFragment.toTradeInContractCheck() }
            ?: emptyList()
    }

    /**
     * The type is converted with toGraphQl before it is sent.
     */
    suspend fun createTradeinTabletManualTest(
        storeId: Int,
        type: TradeinTabletManualTestTypes,
        tradeinId: Int,
        description: String,
        reduction: Int,
    ): TradeinTabletManualTest? {
        // The arguments are passed by position, so their order must match the mutation's
        // constructor. Any null link in the payload chain makes the result null.
        return this.graphileClient
            .mutation(CreateTradeinTabletManualTestMutation(storeId, type.toGraphQl(), tradeinId, description, reduction))
            .lanteNixExecute()
            .lanteNixData()
            .createTradeinTabletManualTest
            ?.tradeinTabletManualTest
            ?.tradeinTabletManualTestFragment
            ?.toTradeinTabletManualTest()
    }

    /**
     * The vendor address may be null and is passed on unchanged. The response data is never read.
     */
    suspend fun updateTradeInVendorAddress(tradeinId: Int, vendorAddress: String?) {
        this.graphileClient
            .mutation(
                UpdateTradeInVendorAddressMutation(tradeinId, vendorAddress)
            )
            .lanteNixExecute()
    }

    /**
     * A node is skipped when its fragment is null or when its conversion gives null. orEmpty turns
     * a missing list into an empty one.
     */
    suspend fun getDeviceModelCapacitiesWithPricing(modelId: Int, organizationId: Int): List<DeviceModelCapacity> {
        return this.graphileClient
            .query(GetDeviceModelCapacitiesWithPricingQuery(modelId, organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .deviceModelCapacitiesWithPricing
            ?.nodes
            ?.mapNotNull { it.deviceModelCapacityFragment?.toDeviceModelCapacity() }
            .orEmpty()
    }

    /**
     * The capacity ids go to the mutation in one call together with the organization and country
     * code. The result is discarded.
     */
    suspend fun deletePricingByCapacities(organizationId: Int, countryCode: String, modelCapacitiesId: List<Int>) {
        this.graphileClient
            .mutation(
                DeleteTradeInsPricingByCapacitiesMutation(organizationId, countryCode, modelCapacitiesId)
            )
            .lanteNixExecute()
    }

    /**
     * Fetches one page: offset and limit go straight into the query. An empty result can mean
     * either an empty page or a missing connection.
     */
    suspend fun getAllPricing(offset: Int, limit: Int): List<TradeInPricing> {
        return graphileClient
            .query(GetAllTradeInPricingByBatchQuery(offset, limit))
            .lanteNixExecute()
            .lanteNixData()
            .tradeinPricings
            ?.nodes
            ?.map { it.tradeInPricingFragment.toTradeInPricing() }
            .orEmpty()
    }
}

/**
 * Returns null when the search hit carries no trade-in. The campaign flag comes from the search
 * row's campaignStatus (null counts as false), replacing the flag derived from the trade-in
 * itself.
 */
private fun TradeInSearchFragment.toBuyBack(): BuyBack? {
    return tradein?.tradeInFragment?.toBuyBack()?.copy(hasTradeinCampaign = this.campaignStatus ?: false)
}

/**
 * Builds a BuyBack from the full trade-in fragment. Missing optional numbers and strings become
 * 0.0, false or "" so callers never see null for those fields.
 */
private fun TradeInFragment.toBuyBack(): BuyBack {
    // Only id, organizationId and name are known here. The address, city and zip fields are set to
    // empty strings, so this Store must not be used where an address is shown.
    val store = store?.let {
        Store(
            id = it.id,
            organizationId = it.organizationId,
            name = it.name,
            address = "",
            address2 = "",
            cityName = "",
            postalCode = "",
        )
    }

    // Picks the first contract whose tradeinId equals this trade-in's id. If none matches,
    // contract is null.
    val contract = tradeinContractsByTradeinId.nodes.find { it.tradeinContractFragment.tradeinId == id }?.run {
        tradeinContractFragment.toContract()
    }

    // Produces one manual-test entry per node, in node order. No nodes gives an empty list.
    val checkbox = tradeinTabletManualTestsByTradeinId.nodes.map {
        it.tradeinTabletManualTestFragment.toTradeinTabletManualTest()
    }

    // The grade is matched by exact enum constant name. An unknown or null grade string maps to
    // null rather than throwing. The campaign flag is true only when a campaign row with a
    // non-null tradeinId is attached.
    return BuyBack(
        id = id,
        uuid = uuid,
        color = color,
        cost = cost,
        createdAt = createdAt,
        customerId = customerId,
        deviceId = deviceId,
        deviceManufacturer = deviceManufacturer,
        deviceModel = deviceModel,
        deviceType = deviceType,
        grade = TradeinGradingTypes.entries.firstOrNull { it.name == grade },
        imei = imei,
        status = status.toClientSide(),
        storeId = storeId,
        testId = testId,
        testAt = testAt,
        testManual = testManual,
        testExternal = testExternal,
        testCosmetics = testCosmetics,
        paymentMethod = paymentMethod,
        paymentDetails = paymentDetails,
        contractNotifiedAt = contractNotifiedAt,
        isComplete = isComplete,
        offerAccepted = offerAccepted,
        imeiHistory = imeiHistory,
        imeiStatus = imeiStatus,
        guaranteedPrice = guaranteedPrice ?: 0.0,
        prolog = prolog,
        testCheckedAt = testCheckedAt,
        tested = tested,
        guaranteedPriceUntil = guaranteedPriceUntil,
        phoneNotified = phoneNotified,
        countryPhoneNotified = countryPhoneNotified,
        store = store,
        contractSeen = contractSeen ?: false,
        paymentStatus = paymentStatus.toClientSide(),
        carrierStatus = carrierStatus ?: "",
        cancellationDetails = cancellationDetails ?: "",
        deviceStatus = deviceStatus.toClientSide(),
        contract = contract,
        mode = tradeinMode.toClientSide(),
        canDeviceTurnOn = canDeviceTurnOn,
        isDeviceBroken = isDeviceBroken,
        haveAnAfterMarketReplacement = haveAnAfterMarketReplacement,
        originalOemSPencilIncluded = isOriginalOemSPencilIncluded,
        isFinanced = isFinanced,
        isCarrierLocked = isCarrierLocked,
        isCarrierLockStatusDefinedByUser = isCarrierLockStatusDefinedByUser,
        hasTradeinCampaign = tradeinCampaignByTradeinId?.tradeinId != null,
        tradeinChecks = checkbox,
        vendorAddress = vendorAddress,
        contactWithLiquids = contactWithLiquids,
        isFrontRearCameraWorking = isFrontRearCameraWorking
    )
}

/**
 * The three payout mappers below are field-for-field identical. Each accepts a different generated
 * type, because every operation gets its own class.
 */
private fun CreateTradeinPayoutMethodStoreMutation.TradeinPayoutMethodStore.toPayoutMethod(): PayoutMethod {
    return PayoutMethod(
        id = id,
        storeId = storeId,
        type = type.toClientSide(),
        accountNumber = accountNumber,
        accountUser = accountUser,
        isDefault = isDefault
    )
}

private fun UpdateTradeinPayoutMethodStoreMutation.TradeinPayoutMethodStore.toPayoutMethod(): PayoutMethod {
    return PayoutMethod(
        id = id,
        storeId = storeId,
        type = type.toClientSide(),
        accountNumber = accountNumber,
        accountUser = accountUser,
        isDefault = isDefault
    )
}

private fun GetTradeinPayoutMethodStoresQuery.Node.toPayoutMethod(): PayoutMethod {
    return PayoutMethod(
        id = id,
        storeId = storeId,
        type = type.toClientSide(),
        accountNumber = accountNumber,
        accountUser = accountUser,
        isDefault = isDefault
    )
}

/**
 * A missing model capacity yields capacity 0, name "" and ids 0. A null price becomes 0.0, so a
 * zero price can mean "no price" as well as a real zero.
 */
internal fun TradeInPricingFragment.toTradeInPricing(): TradeInPricing {
    return TradeInPricing(
        id = id,
        grade = grade.toClientSide(),
        price = price ?: 0.0,
        backDamageDeduction = backDamageDeduction,
        financeSmallCarrierDeduction = financeSmallCarrierDeduction,
        organizationId = organizationId,
        country = country,
        modelCapacity = deviceModelCapacity?.capacity ?: 0,
        modelCapacityName = deviceModelCapacity?.model?.name ?: "",
        deviceModelId = deviceModelCapacity?.model?.id ?: 0,
        carrierMode = carrierMode.toClientSide(),
        notWorking = notWorking,
        publicPrice = publicPrice,
        deviceModelCapacityId = deviceModelCapacity?.id ?: 0,
        oemSPenDeduction = oemSPenDeduction
    )
}

/**
 * Null SMS texts, payment info and notes become "", so callers test for emptiness rather than
 * null.
 */
fun TradeinStoreSettingFragment.toTradeinStoreSettings(): TradeinStoreSettings {
    return TradeinStoreSettings(
        id = id,
        storeId = storeId,
        quotesInitialSms = quotesInitialSms ?: "",
        quotesRetargetSms = quotesRetargetSms ?: "",
        paymentInfo = paymentInfo ?: "",
        notes = notes ?: "",
        allowVouchers = allowVouchers,
        allowCash = allowCash,
        allowOther = allowOther
    )
}

/**
 * Nested customer, model and capacity are converted only when present. Otherwise each stays null.
 */
internal fun TradeInQuoteFragment.toTradeinQuote(): TradeinQuote {
    return TradeinQuote(
        id = id,
        storeId = storeId,
        uuid = uuid,
        customerId = customerId,
        deviceModelId = deviceModelId,
        deviceModelCapacityId = deviceModelCapacityId,
        deviceCarrierMode = deviceCarrierMode.toClientSide(),
        offer = offer,
        status = status.toClientSide(),
        tradeinId = tradeinId,
        creationTime = creationTime,
        customer = customer?.customerFragment?.toCustomer(),
        deviceModel = deviceModel?.deviceModelFragment?.toDeviceModel(),
        deviceModelCapacity = deviceModelCapacity?.deviceModelCapacityFragment?.toDeviceModelCapacity()
    )
}

/**
 * Every store, deviceModel and customer access uses !!, so a fragment lacking any of them throws
 * NullPointerException instead of returning partial data. Optional settings such as the SMS
 * templates and currency prefix remain nullable.
 */
internal fun TradeInQuoteSmsFragment.toTradeinQuoteSmsData(): TradeinQuoteSmsData {
    return TradeinQuoteSmsData(
        id = id,
        offer = offer,
        storeName = store!!.name,
        storePhoneNumber = store!!.phoneNumber,
        storeAddress1 = store!!.address,
        storeAddress2 = store!!.address2,
        storeZipCode = store!!.zipCode,
        storeStateCode = store!!.state?.code ?: "",
        storeQuotesInitialSms = store!!.tradeinStoreSetting?.quotesInitialSms,
        storeQuotesRetargetSms = store!!.tradeinStoreSetting?.quotesRetargetSms,
        storeCurrencyPrefix = store!!.countryByCountry?.currencyPrefix,
        deviceModelName = deviceModel!!.name,
        customerName = customer!!.name,
        customerPhoneCode = customer!!.phoneCode,
        customerPhoneNumber = customer!!.phoneNumber,
        zoneId = store!!.zoneId ?: store!!.countryByCountry?.zoneId,
        storeHours = store!!.storeHours.nodes.map { storeHour ->
            StoreHour(
                id = -1,
                day = storeHour.day,
                isOpen = true,
                opensAtHour = storeHour.opensAtHour,
                opensAtMinutes = storeHour.opensAtMinute,
                opensAtMeridian = storeHour.opensAtMeridian.toClientSide(),
                closesAtHour = storeHour.closesAtHour,
                closesAtMinutes = storeHour.closesAtMinute,
                closesAtMeridian = storeHour.closesAtMeridian.toClientSide()
            )
        },
        storeId = store!!.id
    )

}

/**
 * Contract files keep the node order. No files gives an empty list.
 */
fun TradeinContractFragment.toContract(): Contract {
    return Contract(
        id = id,
        tradeinId = tradeinId,
        signature = signature,
        signed = signed,
        createdAt = createdAt,
        storeId = storeId,
        files = tradeinContractFilesByContractId.nodes.map { it.tradeinContractFileFragment.toContractFile() }
    )
}


private fun TradeinContractFileFragment.toContractFile(): ContractFile {
    return ContractFile(
        id = id,
        contractId = contractId,
        fileName = fileName,
        uploaded = uploaded,
        uploadedAt = uploadedAt,
        createdAt = createdAt,
        storeId = storeId
    )
}

/**
 * A null tradeinCost defaults to 2. A null useLantenixServices defaults to false.
 */
fun TradeInSettingsFragment.toTradeInSettings(): TradeInSettings {
    return TradeInSettings(
        organizationId = organizationId,
        countryCode = countryCode,
        tradeinCost = tradeinCost ?: 2,
        contractTemplate = contract,
        contractLastUpdate = contractLastUpdate,
        showContractSignature = showContractSignature,
        termsTemplate = termsTemplate,
        termsTemplateLastUpdate = termsTemplateLastUpdate,
        showTermsSignature = showTermsSignature,
        showCarrierOptions = showCarrierOptions,
        showFiscalCode = showFiscalCode,
        showAftermarketOptions = showAftermarketOptions,
        showAndroidCarrierLockStatus = showCarrierLockStatusAndroid,
        quoteMode = tradeinMode.toClientSide(),
        useLantenixServices = useLantenixServices ?: false,
        showVendorAddress = showVendorAddress,
        showContactWithLiquid = showContactWithLiquid,
        showFrontRearCameraWorking = showFrontRearCameraWorking
    )
}

fun TradeinSettingsContractCheckFragment.toTradeInSettingsContractCheck(): TradeInSettingsContractCheck {
    return TradeInSettingsContractCheck(
        id = id,
        organizationId = organizationId,
        countryCode = countryCode,
        description = description,
        required = isRequired
    )
}


fun TradeinContractCheckFragment.toTradeInContractCheck(): TradeInContractCheck {
    return TradeInContractCheck(
        id = id,
        tradeinId = tradeinId,
        description = description,
        checked = checked
    )
}

fun TradeinPaymentsTransactionFragment.toTradeinPaymentsTransaction(): TradeinPaymentTransaction {
    return TradeinPaymentTransaction(
        id = id,
        storeId = storeId,
        tradeinId = tradeinId,
        type = type.toClientSide(),
        amount = amount,
        uuid = uuid,
        voucherEmailRecipient = voucherEmailRecipient,
        additionalDetails = additionalDetails,
        createdOn = createdOn
    )
}

fun TradeinFiscalCodeFragment.toTradeinFiscalCode(): TradeinFiscalCode {
    return TradeinFiscalCode(
        tradeinId = tradeinId,
        country = country,
        fiscalCode = fiscalCode
    )
}

// TradeinCampaigns

fun TradeinCampaignDeviceFragment.toTradeinCampaignDevice(): TradeinDeviceCampaign {
    // deviceType uses !!, so a campaign device without a type throws NullPointerException.
    return TradeinDeviceCampaign(
        id = id,
        organizationId = organizationId,
        countryCode = countryCode,
        deviceBrand = deviceBrand,
        deviceModel = deviceModel,
        deviceCapacity = deviceCapacity,
        applyToCapacity = applyToCapacity,
        applyToBrand = applyToBrand,
        applyToModel = applyToModel,
        superValue = superValue,
        imeiCollection = imeiCollection,
        imeiValidation = imeiValidation,
        serialNumberCollection = serialNumberCollection,
        serialNumberValidation = serialNumberValidation,
        eanCollection = eanCollection,
        eanValidation = eanValidation,
        marketingName = marketingName,
        active = active,
        deviceType = deviceType!!.toClientSide()
    )
}



fun TradeinCampaignRelationshipFragment.toTradeinCampaignDeviceRelationship(): TradeinCampaignDeviceRelationship {
    return TradeinCampaignDeviceRelationship(
        campaignId = campaignId,
        storeId = storeId
    )
}



/**
 * Copies the campaign row as-is, with serialNumber copied as is. A null imeiSnValidated counts as
 * false.
 */
fun TradeinCampaignFragment.toTradeinCampaign(): TradeInCampaign {
    return TradeInCampaign(
        tradeinId = tradeinId,
        brand = brand,
        deviceModel = deviceModel,
        capacity = capacity,
        imei = imei,
        serialNumber = serialNumber,
        ean = ean,
        initialOffer = initialOffer,
        superValue = superValue,
        storeId = storeId,
        marketingName = marketingName,
        sku = sku,
        imeiSnValidated = imeiSnValidated ?: false
    )
}

/**
 * The elvis return on id exits the whole function, so a row without an id yields null and no
 * object is built. The other missing fields fall back to "" or false.
 */
fun StoreDeviceCampaignFragment.toTradeinStoreDeviceCampaign(): TradeinStoreDeviceCampaign? {
    return TradeinStoreDeviceCampaign(
        modelId = id ?: return null,
        modelName = marketingName ?: "",
        capacity = capacity ?: "",
        isEnabled = active ?: false,
    )
}

/**
 * Converts every nested part first, then decides. The report is null unless the trade-in, store
 * and customer convert and the raw test field is present. deviceTest, fiscalCode and campaign may
 * stay null in the result.
 */
fun TradeinReportFragment.toTradeinReport(): TradeinManagerReport? {
    val buyBack = tradein?.tradeInFragment?.toBuyBack()
    val store = store?.storeFragment?.toStore()
    val customer = customer?.customerFragment?.toCustomer()
    val deviceTest = test?.deviceTestFragment?.toDeviceTest()
    val fiscalCode = fiscalCode?.tradeinFiscalCodeFragment?.toTradeinFiscalCode()
    val campaign = campaign?.tradeinCampaignFragment?.toTradeinCampaign()

    // The check uses the raw test field, not the converted deviceTest. So the report can carry a
    // null deviceTest when test exists but has no deviceTestFragment.
    if (buyBack == null || store == null || customer == null || test == null) return null
    return TradeinManagerReport(
        buyBack = buyBack,
        store = store,
        customer = customer,
        deviceTest = deviceTest,
        fiscalCode = fiscalCode,
        tradeInCampaign = campaign
    )

}

/**
 * The fragment's type field becomes tradeinManualTestType. The reduction is copied without change.
 */
fun TradeinTabletManualTestFragment.toTradeinTabletManualTest(): TradeinTabletManualTest {
    return TradeinTabletManualTest(
        id = id,
        description = description,
        reduction = reduction,
        storeId = storeId,
        tradeinId = tradeinId,
        tradeinManualTestType = type.toClientSide()
    )
}
