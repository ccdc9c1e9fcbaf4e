/*
 * Sends GraphQL queries and mutations through an Apollo client and turns the generated fragments
 * into the client-side Organization, Store and User models. Each method builds one operation, runs
 * it with lanteNixExecute and reads the result with lanteNixData. It then picks nodes out of the
 * response and converts them with toOrganization, toStore or toUser. The only state is the
 * injected GraphileApiClient, so no call order is required. Absent results are handled in
 * different ways: some methods return null or an empty list, and others use !! and throw.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.core.Organization
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.core.User
import com.lantenix.service.graphql.CreateOrganizationMutation
import com.lantenix.service.graphql.CreateStoreMutation
import com.lantenix.service.graphql.GetOrganizationByFirestoreIdQuery
import com.lantenix.service.graphql.GetOrganizationByPermissionQuery
import com.lantenix.service.graphql.GetOrganizationByUuidQuery
import com.lantenix.service.graphql.GetOrganizationQuery
import com.lantenix.service.graphql.GetOrganizationsByUserQuery
import com.lantenix.service.graphql.GetOrganizationsQuery
import com.lantenix.service.graphql.GetPartnerOrganizationQuery
import com.lantenix.service.graphql.GetPartnerOrganizationsQuery
import com.lantenix.service.graphql.GetStorePermissionsByUserQuery
import com.lantenix.service.graphql.GetStoresByOrganizationIdQuery
import com.lantenix.service.graphql.GetStoresByOrganizationQuery
import com.lantenix.service.graphql.GetStoresByOrganizationWithParamsQuery
import com.lantenix.service.graphql.GetStoresByPermissionQuery
import com.lantenix.service.graphql.GetStoresByUserAndOrganizationQuery
import com.lantenix.service.graphql.GetStoresByUserQuery
import com.lantenix.service.graphql.GetUserByOrganizationQuery
import com.lantenix.service.graphql.InsertOrUpdateOrganizationMutation
import com.lantenix.service.graphql.UpdateOrganizationLogoFileMutation
import com.apollographql.apollo.ApolloClient
import com.lantenix.client.model.core.toClientSide
import com.lantenix.client.model.tradein.toClientSide
import com.lantenix.service.graphql.fragment.OrganizationFragment

class OrganizationClient(private val graphileApiClient: GraphileApiClient) {

    /**
     * No backing field, so every access reads graphileClient from the wrapper again instead of
     * keeping its own reference.
     */
    private val graphileClient: ApolloClient
        get() = graphileApiClient.graphileClient

    /**
     * Returns only the first node when several organizations match the key, and null when the
     * organizations connection is absent or has no nodes.
     */
    suspend fun getOrganizationByFirestoreId(key: String): Organization? {
        val organizationsData = graphileClient
            .query(GetOrganizationByFirestoreIdQuery(key))
            .lanteNixExecute()
            .lanteNixData()
            .organizations

        // isNullOrEmpty covers both the missing connection and an empty node list, which is what
        // makes the !! on the next statement hold.
        if (organizationsData?.nodes.isNullOrEmpty())
            return null

        return organizationsData!!.nodes[0].organizationFragment.toOrganization()
    }

    /**
     * Same lookup shape as the Firestore one, keyed by uuid; the first node wins and an empty or
     * missing result gives null.
     */
    suspend fun getOrganizationByUuid(uuid: String): Organization? {
        val organizationsData = graphileClient
            .query(GetOrganizationByUuidQuery(uuid))
            .lanteNixExecute()
            .lanteNixData()
            .organizations

        if (organizationsData?.nodes.isNullOrEmpty())
            return null

        return organizationsData!!.nodes[0].organizationFragment.toOrganization()
    }

    /**
     * Throws NullPointerException when fCreateOrganization or its organizations list is null, and
     * IndexOutOfBoundsException when that list is empty; otherwise the first created row is
     * returned.
     */
    suspend fun createOrganization(name: String): Organization {
        return graphileClient.mutation(CreateOrganizationMutation(name))
            .lanteNixExecute()
            .lanteNixData()
            .fCreateOrganization!!
            .organizations!![0].organizationFragment.toOrganization()
    }

    /**
     * Sends the organization type as its enum constant name, so a type of PARTNER goes out as the
     * string "PARTNER". Returns the integer the mutation reports, and throws if either the payload
     * or its integer is null.
     */
    suspend fun createOrUpdateOrganization(
        organization: Organization,
    ): Int {
        val insertOrUpdateOrganization: Int =
            graphileClient.mutation(
                InsertOrUpdateOrganizationMutation(
                    organization.name,
                    organization.type.name,
                    organization.mysqlId,
                    organization.lastUsed,
                )
            ).lanteNixExecute().lanteNixData().insertOrUpdateOrganization?.integer!!
        return insertOrUpdateOrganization
    }

    suspend fun getOrganizations(): List<Organization> {

        val organizationsData = graphileClient
            .query(GetOrganizationsQuery())
            .lanteNixExecute()
            .lanteNixData()
            .organizations

        // Callers get an empty list instead of null when nothing comes back, so they can iterate
        // without a null check.
        if (organizationsData?.nodes.isNullOrEmpty())
            return emptyList()

        return organizationsData!!.nodes.map { it.organizationFragment.toOrganization() }
    }

    /**
     * Takes organizationId from the first store permission of the user. When the user holds
     * permissions in several organizations, whichever node the server returns first decides the
     * result. Null when there are no permissions.
     */
    suspend fun getOrganizationId(userId: String): Int? {

        val getOrganizationIdList = graphileClient
            .query(GetStorePermissionsByUserQuery(userId))
            .lanteNixExecute()
            .lanteNixData()
            .storePermissions?.nodes

        val id = getOrganizationIdList?.firstOrNull()?.organizationId

        return id
    }

    /**
     * Builds one Organization per permission node and does no deduplication here. Throws when a
     * node has no organization attached.
     */
    suspend fun getOrganizationsByUser(userId: String): List<Organization> {

        val organizationIdList = graphileClient
            .query(GetOrganizationsByUserQuery(userId))
            .lanteNixExecute()
            .lanteNixData()
            .storePermissions?.nodes

        if (organizationIdList.isNullOrEmpty())
            return emptyList()

        return organizationIdList.map { it.organization!!.organizationFragment.toOrganization() }
    }

    suspend fun getOrganization(id: Int): Organization? {

        val organization = graphileClient
            .query(GetOrganizationQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .organization?.organizationFragment

        return organization?.toOrganization()
    }

    /**
     * Looks up a partner organization by name and keeps only the first matching node, or returns
     * null when none match.
     */
    suspend fun getPartnerOrganization(name: String)
            : Organization? {

        val organization = graphileClient.query(GetPartnerOrganizationQuery(name))
            .lanteNixExecute()
            .lanteNixData().organizations?.nodes?.firstOrNull()?.organizationFragment

        return organization?.toOrganization()
    }

    suspend fun getPartnerOrganizations(): List<Organization> {

        val organizations = graphileClient.query(GetPartnerOrganizationsQuery())
            .lanteNixExecute()
            .lanteNixData().organizations?.nodes

        // A missing connection falls back to an empty list through the elvis operator instead of
        // throwing.
        return organizations?.map { organization ->
            organization.organizationFragment.toOrganization()
        } ?: emptyList()
    }

    /**
     * Throws when storePermissions itself is null, but an empty node list or a permission without
     * an organization returns null instead.
     */
    suspend fun getOrganizationByPermission(): Organization? {
        val graphileOrganization = graphileClient.query(GetOrganizationByPermissionQuery())
            .lanteNixExecute()
            .lanteNixData()
            .storePermissions!!.nodes.firstOrNull()
            ?.organization ?: return null
        return graphileOrganization.let { it.organizationFragment.toOrganization() }
    }

    /**
     * The !! makes a null activeStorePermissions field fail loudly, while mapNotNull silently
     * skips nodes whose store or fragment is missing.
     */
    suspend fun getStoresByPermission(userId: String): List<Store> {
        val graphileStores = graphileClient.query(GetStoresByPermissionQuery(userId))
            .lanteNixExecute()
            .lanteNixData()
            .activeStorePermissions!!.nodes
        return graphileStores.mapNotNull { it.store?.storeFragment?.toStore() }
    }

    /**
     * Same handling as the permission-based lookup: throws on a null connection and drops nodes
     * without a store.
     */
    suspend fun getStoresByUser(userId: String): List<Store> {
        val graphileStores = graphileClient.query(GetStoresByUserQuery(userId))
            .lanteNixExecute()
            .lanteNixData()
            .storePermissions!!.nodes
        return graphileStores.mapNotNull { it.store?.storeFragment?.toStore() }
    }

    /**
     * Unlike the neighbouring store lookups, a null connection here yields an empty list rather
     * than an exception.
     */
    suspend fun getStoresByUserAndOrganization(
        userId: String,
        organizationId: Int,
    ): List<Store> {
        return graphileClient.query(GetStoresByUserAndOrganizationQuery(userId, organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .storePermissions?.nodes?.mapNotNull { storeData ->
                storeData.store?.storeFragment?.toStore()
            } ?: emptyList()
    }

    /**
     * Stores are reached through permissions, and no deduplication is done here.
     */
    suspend fun getStoresByOrganization(organizationId: Int): List<Store> {
        val graphileStores = graphileClient.query(GetStoresByOrganizationQuery(organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .storePermissions!!.nodes
        return graphileStores.mapNotNull { it.store?.storeFragment?.toStore() }
    }

    /**
     * Reads the stores connection directly instead of going through permissions, and assumes every
     * node carries a fragment. The return type is inferred as List<Store>, and a null connection
     * gives an empty list.
     */
    suspend fun getAllStoresByOrganization(organizationId: Int) =
            graphileClient.query(GetStoresByOrganizationIdQuery(organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .stores?.nodes?.map { it.storeFragment.toStore() } ?: emptyList()

    /**
     * first and offset are passed unchanged into the query for paging. As with the other
     * permission lookups, a null storePermissions throws and nodes without a store are dropped.
     */
    suspend fun getStoresByOrganizationWithParams(organizationId: Int, first: Int, offset: Int) : List<Store> {
        val graphileStores =
            graphileClient.query(
                GetStoresByOrganizationWithParamsQuery(
                    organizationId,
                    first,
                    offset
                )
            )
                .lanteNixExecute()
                .lanteNixData()
                .storePermissions!!.nodes
        return graphileStores.mapNotNull { it.store?.storeFragment?.toStore() }
    }

    /**
     * store.country!! throws before any request is sent when the country is unset, and a null
     * language is sent as "en". The first store in the mutation payload is returned, and a null
     * payload or list throws.
     */
    suspend fun createStore(store: Store): Store {
        return graphileClient.mutation(
            CreateStoreMutation(
                store.organizationId,
                store.name,
                store.address,
                store.address2,
                store.cityName,
                store.country!!.code,
                store.email,
                store.language ?: "en",
                store.phoneNumber,
                store.stateName,
                store.taxes,
                store.postalCode,
                store.zoneId,
                store.placeId,
                store.latitude,
                store.longitude,
            )
        ).lanteNixExecute()
            .lanteNixData().fCreateStore!!.stores!![0].storeFragment.toStore()
    }

    /**
     * Returns the user from the first permission node of the organization. It returns null when
     * the connection, the node or its user fragment is missing.
     */
    suspend fun getUserByOrganization(organizationId: Int): User? {
        val graphileUser = graphileClient.query(GetUserByOrganizationQuery(organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .storePermissions?.nodes?.firstOrNull()?.user?.userFragment ?: return null
        return graphileUser.toUser()
    }

    /**
     * Returns null rather than throwing when the update payload or its organization is absent.
     */
    suspend fun updateOrganizationLogoFile(organizationId: Int, fileName: String): Organization? {
        val organizationFragment =
            graphileClient.mutation(UpdateOrganizationLogoFileMutation(organizationId, fileName))
            .lanteNixExecute().lanteNixData().updateOrganization?.organization?.organizationFragment ?: return null
        return organizationFragment.toOrganization()
    }
}

/**
 * Copies the fragment field by field into the client model. Nullable flags get fixed defaults:
 * allowNameInTitle and checkinSkipInitialForm fall back to false, and allowUpdateSettings falls
 * back to true. The other flags pass through as they are. The uuid is turned into a string, and
 * the three enum-like fields go through the toClientSide extensions imported from the core and
 * tradein model packages.
 */
internal fun OrganizationFragment.toOrganization(): Organization{
    return Organization(
        id=this.id,
        uuid=this.uuid.toString(),
        name=this.name,
        logo=this.logo,
        logoFile = this.logoFile,
        allowNameInTitle = this.allowNameInTitle ?: false,
        allowUpdateSettings = this.allowUpdateSettings ?: true,
        allowEditTradeinPricing = this.allowEditTradeinPricing,
        type= this.type.toClientSide(),
        tradeinMode = this.tradeinMode.toClientSide(),
        tradeinGradingMode = this.tradeinGradingMode.toClientSide(),
        checkinSkipInitialForm = this.checkinSkipInitialForm ?: false,
        firestoreId= this.firestoreId,
        mysqlId = this.mysqlId,
        enableVoucherGeneration = this.enableVoucherGeneration,
        allowCampaigns = this.allowCampaigns,
        allowSms = this.allowSms,
        allowSkipTradeInValidations = this.allowSkipTradeInValidations
    )
}
