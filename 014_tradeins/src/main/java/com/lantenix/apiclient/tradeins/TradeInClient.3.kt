/*
 * Sends trade-in test results to a GraphQL backend through two suspend methods. Each method first
 * looks up the trade-in record with getBuyBack and builds a mutation from that record's id and the
 * caller's values. It then executes the mutation and unwraps the nested updateTradeinTradein
 * payload. The full-test variant returns only the updated id, while the IMEI variant maps the
 * returned fragment to a BuyBack.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradein.TradeinGradingTypes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.BuyBack
import com.lantenix.service.graphql.UpdateTradeinTestItemsImeiMutation
import com.lantenix.service.graphql.UpdateTradeinTestItemsMutation
import kotlinx.serialization.json.JsonElement

class TradeInClient {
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
    val call = getGraphileClient().mutation(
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
    val call = getGraphileClient().mutation(
        UpdateTradeinTestItemsImeiMutation(
            id = getBuy.id,
            cost = cost,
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
}
