package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.BookingDbDeviceBrand
import com.lantenix.client.model.device.DeviceInfo
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.service.graphql.AddTestsRlsPoliciesMutation
import com.lantenix.service.graphql.GetDeviceBrandsByTypesQuery
import com.lantenix.service.graphql.GetDeviceInfoByCapacityIdMutation
import com.lantenix.service.graphql.GetDeviceModelCapacityQuery
import com.lantenix.service.graphql.GetDeviceModelsByTypeAndBrandsQuery
import com.lantenix.service.graphql.RemoveTestsRlsPoliciesMutation

class DeviceClient {

    suspend fun getDeviceBrandsByDeviceTypes(deviceTypes: List<DeviceTypes>): List<BookingDbDeviceBrand> {
        val response = getGraphileClient().query(
            query = GetDeviceBrandsByTypesQuery(deviceTypes = deviceTypes.map { it.name })
        ).lanteNixExecute()
        // A missing data, list or nodes field yields an empty list rather than an error; callers
        // cannot tell "no brands" from "no data".
        return response.data?.getDeviceBrandsByTypes?.nodes?.map {
            it.bookingDeviceBrand.toUsableModel()
        } ?: emptyList()
    }

    suspend fun removeTestsRlsPolicies(): Boolean {
        val response = getGraphileClient().mutation(
            RemoveTestsRlsPoliciesMutation()
        ).lanteNixExecute()

        // Reads through lanteNixData() rather than the nullable data; a null result field is
        // reported as false, so false does not prove the server refused.
        return response.lanteNixData().removeTestsRlsPolicies?.boolean
            ?: false
    }

    suspend fun getDeviceModelsByDeviceTypeAndBrands(
        deviceType: DeviceTypes, brands: List<String>
    ): List<DeviceModel> {
        val response = getGraphileClient().query(
            query = GetDeviceModelsByTypeAndBrandsQuery(
                deviceType = deviceType.name,
                brands = brands
            )
        ).lanteNixExecute()
        // Brand names pass through as given; an empty brands list is still sent, and the server
        // decides what it matches.
        return response.data?.getDeviceModelsByTypeAndBrands?.nodes?.map {
            it.deviceModelFragment.toDeviceModel()
        } ?: emptyList()
    }

    /**
     * Counterpart of removeTestsRlsPolicies; the same null-to-false rule applies.
     */
    suspend fun addTestsRlsPolicies(): Boolean {
        val response = getGraphileClient().mutation(
            AddTestsRlsPoliciesMutation()
        ).lanteNixExecute()

        return response.lanteNixData().addTestsRlsPolicies?.boolean
            ?: false
    }

    suspend fun getDeviceModelCapacity(
        modelName: String,
        brandName: String,
        capacity: Int
    ): DeviceModelCapacity? {
        val response = getGraphileClient().query(
            query = GetDeviceModelCapacityQuery(
                capacity = capacity,
                modelName = modelName,
                brandName = brandName
            )
        ).lanteNixExecute()

        // Only the first matching node is used; if several rows share model, brand and capacity,
        // the rest are ignored.
        return response.lanteNixData().getDeviceModelCapacity
            ?.nodes?.firstOrNull()
            ?.deviceModelCapacityFragment
            ?.toDeviceModelCapacity()
    }

    suspend fun getDeviceInfoByCapacityId(deviceModelCapacityId: Int): DeviceInfo? {
        // Fetched through a mutation, not a query, so it goes through the client's mutation path.
        val response = getGraphileClient().mutation(
            mutation = GetDeviceInfoByCapacityIdMutation(
                modelCapacityId = deviceModelCapacityId
            )
        ).lanteNixExecute()

        // First result that maps to a device info, if any
        return response.lanteNixData().getDeviceInfoByCapacityId
            ?.results
            ?.firstNotNullOfOrNull {
                // Null entries and entries whose mapping yields null are skipped, so a later valid
                // entry can still be returned.
                it?.toDeviceInfo()
            }
    }

}
