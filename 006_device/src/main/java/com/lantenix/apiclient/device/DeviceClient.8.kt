package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceReviewAdvertising
import com.lantenix.client.model.device.DeviceReviewAdvertisingInsight
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.CreateDeviceReviewAdvertisingMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceReviewAdvertisingInsightsMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceReviewAdvertisingMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceReviewAdvertisingPermissionMutation
import com.lantenix.service.graphql.GetLastDeviceModelQuery

/**
 * Each call builds its request on getGraphileClient() and maps the returned fragments to client
 * models.
 */
class DeviceClient {


    /**
     * Creates a new advertising record without sending an id; returns null when the response
     * carries no created record.
     */
    suspend fun createDeviceReviewAdvertising(deviceReviewAdvertising: DeviceReviewAdvertising): DeviceReviewAdvertising? {
        return getGraphileClient().mutation(
            CreateDeviceReviewAdvertisingMutation(
                assetHoverPath = deviceReviewAdvertising.assetHoverPath,
                assetPath = deviceReviewAdvertising.assetPath,
                backgroundPath = deviceReviewAdvertising.backgroundPath,
                name = deviceReviewAdvertising.name,
                type = deviceReviewAdvertising.type.toGraphQl(),
                transitionTime = deviceReviewAdvertising.transitionTime,
                url = deviceReviewAdvertising.url
            ),
        )
            .lanteNixExecute()
            .lanteNixData()
            ?.createDeviceReviewAdvertising?.deviceReviewAdvertising?.deviceReviewAdvertisingFragment?.toDeviceReviewAdvertising()
    }

    /**
     * Unlike createDeviceReviewAdvertising, this sends the type as its enum name string rather
     * than through toGraphQl(), and passes the id so the server can pick between insert and
     * update.
     */
    suspend fun createOrUpdateDeviceReviewAdvertising(deviceReviewAdvertising: DeviceReviewAdvertising): DeviceReviewAdvertising? {
        return getGraphileClient().mutation(
            CreateOrUpdateDeviceReviewAdvertisingMutation(
                id = deviceReviewAdvertising.id,
                type = deviceReviewAdvertising.type.name,
                backgroundPath = deviceReviewAdvertising.backgroundPath,
                name = deviceReviewAdvertising.name,
                transitionTime = deviceReviewAdvertising.transitionTime,
                url = deviceReviewAdvertising.url,
                assetHoverPath = deviceReviewAdvertising.assetHoverPath,
                assetPath = deviceReviewAdvertising.assetPath
            ),
        )
            .lanteNixExecute()
            .lanteNixData()
            ?.insertOrUpdateDeviceReviewAdvertising?.deviceReviewAdvertisings?.map { it.deviceReviewAdvertisingFragment.toDeviceReviewAdvertising() }?.firstOrNull()
    }

    /**
     * Keyed by storeId and advertisingId; views and clicks are sent as given, so the caller
     * supplies the totals to store.
     */
    suspend fun createOrUpdateDeviceReviewAdvertisingInsight(deviceReviewAdvertisingInsight: DeviceReviewAdvertisingInsight): DeviceReviewAdvertisingInsight? {

        return getGraphileClient().mutation(
            CreateOrUpdateDeviceReviewAdvertisingInsightsMutation(
                storeId = deviceReviewAdvertisingInsight.storeId,
                advertisingId = deviceReviewAdvertisingInsight.advertisingId,
                views = deviceReviewAdvertisingInsight.views,
                clicks = deviceReviewAdvertisingInsight.clicks
            ),
        )
            .lanteNixExecute()
            .lanteNixData()
            ?.insertOrUpdateDeviceReviewAdvertisingInsights?.deviceReviewAdvertisingInsights?.map {
                it.deviceReviewAdvertisingInsightFragment.toDeviceReviewAdvertisingInsight()
            }?.firstOrNull()
    }

    suspend fun createOrUpdateDeviceReviewAdvertisingPermission(advertisingId: Int, organizationId: Int): Boolean {
        return getGraphileClient().mutation(
            CreateOrUpdateDeviceReviewAdvertisingPermissionMutation(
                organizationId = organizationId,
                advertisingId = advertisingId
            ),
        )
            .lanteNixExecute()
            .lanteNixData()
            ?.insertOrUpdateDeviceReviewAdvertisingPermission?.boolean ?: false
    }

    /**
     * Returns the first node of the query result, or null when there are no device models or no
     * data came back.
     */
    suspend fun getLastDeviceModel(): DeviceModel? {

        return getGraphileClient().query(
            GetLastDeviceModelQuery()
        ).lanteNixExecute()
            .lanteNixData()?.deviceModels?.nodes?.firstOrNull()?.deviceModelFragment?.toDeviceModel()
    }


}
