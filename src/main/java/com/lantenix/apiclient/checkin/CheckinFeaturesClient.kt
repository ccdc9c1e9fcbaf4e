/*
 * Sends GraphQL mutations and queries about per-store check-in feature permissions through the
 * Apollo client held by the shared GraphileApiClient. Feature values are converted with toGraphQl
 * before sending and with toClientSide after reading. Mutations that report success return the
 * payload's boolean and fall back to false when it is absent. The only state is the wrapped
 * client, so the methods need no call order.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.client.model.core.FeaturePermission
import com.lantenix.service.graphql.CreateCheckinFeaturePermissionMutation
import com.lantenix.service.graphql.CreateOrUpdateDesktopFeaturePermissionMutation
import com.lantenix.service.graphql.GetFeaturesStoresQuery
import com.lantenix.service.graphql.GetStoresByReviewFeatureQuery
import com.lantenix.service.graphql.InsertAllOrNothingStoresPermissionsMutation
import com.lantenix.service.graphql.InsertOrUpdateStorePermissionsMutation
import com.apollographql.apollo.ApolloClient

class CheckinFeaturesClient(private val graphileApiClient: GraphileApiClient) {

    /**
     * The getter reads graphileApiClient.graphileClient on every access instead of caching it.
     */
    private val graphileClient: ApolloClient
        get() = graphileApiClient.graphileClient

    suspend fun createStorePermission(permission: FeaturePermission) {
        graphileClient.mutation(CreateCheckinFeaturePermissionMutation(permission.storeId, permission.feature.toGraphQl()))
            .lanteNixExecute()
    }

    suspend fun insertAllOrNothingPermissionsStore(storeId: Int, permissions: List<CheckinFeatureTypes>): Boolean {
        // Each feature goes as the string form of its GraphQL value, and an empty list is still
        // sent.
        val featurePermissionsString = permissions.map { it.toGraphQl().toString() }
        val res = graphileClient.mutation(InsertAllOrNothingStoresPermissionsMutation(storeId, featurePermissionsString)).lanteNixExecute()
        // A null result field gives false, not an exception.
        return res.lanteNixData().insertAllOrNothingStorePermissions?.boolean ?: false
    }

    suspend fun insertOrUpdateStorePermissions(storeId: Int, permissions: List<CheckinFeatureTypes>): Boolean {
        val featurePermissionsString = permissions.map { it.toGraphQl().toString() }
        val res = graphileClient.mutation(InsertOrUpdateStorePermissionsMutation(storeId, featurePermissionsString))
            .lanteNixExecute()
        return res.lanteNixData().insertOrUpdateStorePermissions?.boolean ?: false
    }

    suspend fun getAllStoreFeaturesPermissions(): List<FeaturePermission> {
        val limit = 500
        var offset = 0
        var hasNext: Boolean
        val storesPermissions: MutableList<FeaturePermission> = mutableListOf()
        // Page through the results until an empty page comes back
        do {
            // Offsets run 0, 500, 1000 and so on.
            val response = graphileClient.query(GetFeaturesStoresQuery(limit = limit, offset = offset)).lanteNixExecute()
            // A null node list counts as an empty page, which ends the loop.
            val accounts = response.lanteNixData().checkinFeaturePermissions?.nodes?.map { FeaturePermission(it.storeId, it.feature.toClientSide()) } ?: listOf()

            // Only an empty page stops paging, so a short page still costs one more request. With
            // 1200 rows, the pages hold 500, 500 and 200 rows, then an empty page comes back at
            // offset 1500, giving four requests.
            hasNext = accounts.isNotEmpty()
            offset += limit
            storesPermissions.addAll(accounts)

        } while (hasNext)
        return storesPermissions
    }

    suspend fun getAllStoresReviewsFeature(): List<Int> {
        // Uses a single request with no paging, unlike getAllStoreFeaturesPermissions.
        val res = graphileClient.query(GetStoresByReviewFeatureQuery()).lanteNixExecute()
        return res.lanteNixData().checkinFeaturePermissions?.nodes?.map { it.storeId } ?: emptyList()
    }

    suspend fun createOrUpdateDesktopFeaturePermission(storeId: Int, feature: CheckinFeatureTypes): Boolean {
        // Sends the feature's Kotlin constant name rather than its toGraphQl form.
        val res = graphileClient.mutation(CreateOrUpdateDesktopFeaturePermissionMutation(storeId, feature.name)).lanteNixExecute()
        // Reads data directly instead of through lanteNixData, so a missing payload yields false
        // here.
        return res.data?.insertOrUpdateDesktopFeaturePermission?.boolean ?: false
    }
}
