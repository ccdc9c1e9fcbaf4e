/*
 * Wraps the trade-in GraphQL operations for one backend host. Each public suspend method builds a
 * generated query or mutation from its arguments, sends it through an Apollo client from
 * getGraphileClient, executes it with lanteNixExecute and unwraps the payload with lanteNixData.
 * The first node of the result is then mapped to a model type through its fragment. The methods
 * share no mutable state beyond the base URI, logger and inherited token access, so they can be
 * called in any order.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.client.model.tradein.TradeinGradingTypes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.BuyBack
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.client.model.tradeins.TradeInSettings
import com.lantenix.client.model.tradeins.TradeinStoreSettings
import com.lantenix.service.graphql.CreateOrUpdateTradeinStoreSettingsMutation
import com.lantenix.service.graphql.GetTradeinPricingByGradeQuery
import com.lantenix.service.graphql.GetTradeinSettingsQuery
import com.lantenix.service.graphql.GetTradeinStoreSettingsQuery
import com.lantenix.service.graphql.GetTradeinTopPricingQuery
import com.lantenix.service.graphql.UpdateTradeinCancelStatusMutation
import com.apollographql.apollo.ApolloClient
import okhttp3.OkHttpClient

/**
 * Runs the trade-in GraphQL calls (cancel, pricing, top pricing, settings and
 * store settings) and maps their results to the model types.
 */

class TradeInClient(
    private val baseUri: String,
    private val logger: AppLogger,
    appRun: AppRun,
    okHttpClient: OkHttpClient? = null,
) : LanteNixAPI(okHttpClient, null, appRun) {

    /**
     * Every request calls this, so each operation gets a client from getGraphileApolloClient for
     * baseUri. The token is passed as a lambda, so getApiToken is read whenever the provider is
     * invoked, not when the client is built.
     */
    private fun getGraphileClient(): ApolloClient =
        getGraphileApolloClient(
            logger = logger,
            host = baseUri,
            tokenProvider = { getApiToken })


    suspend fun cancelTradeIn(id: Int, cancellationDetails: String): BuyBack? {
        /*
         * Cancel a TradeIn
         */

        val mutation = UpdateTradeinCancelStatusMutation(
            id = id,
            cancellationDetails = cancellationDetails
        )

        // Sent as a mutation, because it changes the cancel status rather than reading data.
        val call = getGraphileClient().mutation(mutation)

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

        val call = getGraphileClient().query(query)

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
        val call = getGraphileClient().query(query)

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

        val call = getGraphileClient().query(query)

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

        val call = getGraphileClient().query(query)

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

        val call = getGraphileClient().mutation(query)

        val response = call.lanteNixExecute()
        // Returns the integer from the mutation payload. It falls back to 0 when the payload or
        // its integer is null, so a caller cannot tell that case apart from a real 0.
        return response.lanteNixData().insertOrUpdateTradeinStoreSettings?.integer?.let { it } ?: 0
    }
}
