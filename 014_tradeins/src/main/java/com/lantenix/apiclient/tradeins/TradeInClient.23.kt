/*
 * Runs trade-in GraphQL operations. Each method builds a generated query or mutation, sends it
 * through the client from getGraphileClient, unwraps the response with lanteNixExecute and
 * lanteNixData, and maps the returned fragment to a client model. The methods share no state and
 * can be called in any order. They handle a missing payload differently: some return null, an
 * empty list or 0, while others throw through !!.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.tradein.TradeinPaymentStatus
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.TradeinDeviceCampaign
import com.lantenix.service.graphql.CreateOrUpdateTradeInCampaignDeviceMutation
import com.lantenix.service.graphql.SearchDeviceCampaignsQuery
import com.lantenix.service.graphql.UpdateTradeInGradeManagerMutation
import com.lantenix.service.graphql.UpdateTradeinPaymentStatusMutation

class TradeInClient {
  // Returns 0 when no trade-in exists for the given id.
  suspend fun updateTradeInPaymentStatus(
    id: Int,
    status: TradeinPaymentStatus,
  ) = getTradeIn(id)?.let {
    // The mutation is only sent after getTradeIn returns a record, and it uses that record's id
    // rather than the raw argument.
    val mutationSnapshot =
      getGraphileClient()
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
  ) = getGraphileClient()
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
    val queryResult = getGraphileClient()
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
          deviceType = deviceType.toString(),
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
  ) = getGraphileClient()
    .mutation(
      CreateOrUpdateTradeInCampaignDeviceMutation(
        id = campaignDevice.id,
        deviceBrand = campaignDevice.deviceBrand,
        deviceModel = campaignDevice.deviceModel,
        capacity = campaignDevice.capacity,
        superValue = campaignDevice.superValue,
        marketingName = campaignDevice.marketingName,
        organizationId = campaignDevice.organizationId,
        countryCode = campaignDevice.countryCode,
        deviceType = campaignDevice.deviceType.toString(),
        applyToDeviceBrand = campaignDevice.applyToDeviceBrand,
        applyToDeviceModel = campaignDevice.applyToDeviceModel,
        applyToDeviceCapacity = campaignDevice.applyToDeviceCapacity,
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
}
