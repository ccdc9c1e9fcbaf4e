/*
 * Sends GraphQL mutations that record stages of a trade-in device test: the check time, device
 * details, IMEI and carrier results, grade with cost, and final guaranteed price. Every method
 * builds one mutation, runs it with lanteNixExecute, reads the payload with lanteNixData and
 * returns the id of the updated trade-in. All updates except the price update first pass the
 * caller's string id to getBuyBack and send the id of the returned record instead, so those calls
 * depend on that lookup succeeding.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradein.TradeinGradingTypes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.service.graphql.UpdateTradeinTestCheckedMutation
import com.lantenix.service.graphql.UpdateTradeinTestGradeMutation
import com.lantenix.service.graphql.UpdateTradeinTestImeiMutation
import com.lantenix.service.graphql.UpdateTradeinTestMadeMutation
import com.lantenix.service.graphql.UpdateTradeinTestPriceMutation
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

class TradeInClient {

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

        val res = getGraphileClient().mutation(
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

        val res = getGraphileClient().mutation(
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
        val res = getGraphileClient().mutation(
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
        val res = getGraphileClient().mutation(
            UpdateTradeinTestGradeMutation(buyBack.id, cost, grade.toGraphQl().rawValue)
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
        val res = getGraphileClient().mutation(
            UpdateTradeinTestPriceMutation(id, guaranteedPrice)
        ).lanteNixExecute()

        // The same non-null assertions apply here as in the other updates.
        return res.lanteNixData()
            .updateTradeinTradein!!.tradeinTradein!!.id
    }

}
