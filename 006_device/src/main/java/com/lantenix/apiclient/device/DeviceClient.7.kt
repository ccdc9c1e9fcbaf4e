package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceReviewAdvertising
import com.lantenix.client.model.device.DeviceReviewAdvertisingAdmin
import com.lantenix.client.model.device.DeviceReviewAdvertisingInsight
import com.lantenix.service.graphql.ActivateDeviceReviewAdvertisingMutation
import com.lantenix.service.graphql.GetAllDeviceReviewsAdvertisingQuery
import com.lantenix.service.graphql.GetDeviceReviewAdvertisingByOrganizationQuery
import com.lantenix.service.graphql.GetDeviceReviewAdvertisingInsightQuery
import com.lantenix.service.graphql.GetDeviceReviewAdvertisingQuery
import com.lantenix.service.graphql.GetDeviceReviewsAdvertisingQuery

/**
 * Suspending calls that fetch and change device review advertising data through the GraphQL client.
 */
class DeviceClient {

    /**
     * Returns null when the mutation's payload, record or fragment is absent, even if the call
     * itself succeeded.
     */
    suspend fun activateDeviceReviewAdvertising(id: Int, active: Boolean): DeviceReviewAdvertising? =
        graphileClient.mutation(ActivateDeviceReviewAdvertisingMutation(id, active)).lanteNixExecute().lanteNixData()
            .updateDeviceReviewAdvertising?.deviceReviewAdvertising?.deviceReviewAdvertisingFragment?.toDeviceReviewAdvertising()

    /**
     * Null means no record matched the id or its fragment was absent.
     */
    suspend fun getDeviceReviewAdvertising(id: Int): DeviceReviewAdvertising? =
        graphileClient.query(GetDeviceReviewAdvertisingQuery(id)).lanteNixExecute().lanteNixData()
            .deviceReviewAdvertising?.deviceReviewAdvertisingFragment?.toDeviceReviewAdvertising()

    /**
     * storeId is not sent with the query; it is only passed to each mapped item to attach that
     * store's insights.
     */
    suspend fun getDeviceReviewsAdvertising(storeId: Int): List<DeviceReviewAdvertising> =
        graphileClient.query(GetDeviceReviewsAdvertisingQuery()).lanteNixExecute().lanteNixData()
            .deviceReviewAdvertisings?.nodes?.map {it.deviceReviewAdvertisingFragment.toDeviceReviewAdvertisingWithInsights(storeId)
        } ?: emptyList()

    /**
     * Missing connection or nodes yields an empty list, so callers cannot tell "no data" from
     * "nothing returned".
     */
    suspend fun getAllDeviceReviewsAdvertising(): List<DeviceReviewAdvertisingAdmin> =
        graphileClient.query(GetAllDeviceReviewsAdvertisingQuery()).lanteNixExecute().lanteNixData().deviceReviewAdvertisings?.nodes?.map {
            it.deviceReviewAdvertisingFragment.toDeviceReviewAdvertisingAdmin()
        } ?: emptyList()

    suspend fun getDeviceReviewAdvertisingByOrganization(organizationId: Int, storeId: Int) =
        graphileClient.query(GetDeviceReviewAdvertisingByOrganizationQuery(organizationId))
            .lanteNixExecute().lanteNixData()
            .deviceReviewAdvertisingPermissions?.nodes?.map {
                // A node whose advertising or fragment is null throws here instead of being
                // skipped, so one incomplete permission fails the whole list.
                it.advertising?.deviceReviewAdvertisingFragment!!.toDeviceReviewAdvertisingWithInsights(storeId)
            } ?: emptyList()

    /**
     * The query takes advertisingId before storeId, the reverse of this method's parameters.
     */
    suspend fun getDeviceReviewAdvertisingInsight(storeId: Int, advertisingId: Int) =
        graphileClient.query(GetDeviceReviewAdvertisingInsightQuery(advertisingId, storeId))
            .lanteNixExecute().lanteNixData().deviceReviewAdvertisingInsightByStoreIdAndAdvertisingId?.deviceReviewAdvertisingInsightFragment?.toDeviceReviewAdvertisingInsight()
}
