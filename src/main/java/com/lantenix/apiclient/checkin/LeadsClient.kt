/*
 * Wraps the leads GraphQL queries and mutations behind suspend functions that turn the generated
 * response types into client models such as Lead, Store and LeadsSummary. Each call builds a query
 * or mutation, runs it on the Apollo client taken from GraphileApiClient, and passes the result
 * through lanteNixExecute and then lanteNixData before reading the wanted field. The search
 * methods build each Lead inline and fill missing nested objects with zero and empty-string
 * placeholders. getLead instead goes through the LeadFragment mapper, which keeps nested objects
 * nullable. The summary methods read three totalCount values from one response. No state is kept
 * between calls, so the methods need no particular call order.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.core.toStore
import com.lantenix.apiclient.device.toDeviceBrand
import com.lantenix.apiclient.device.toDeviceModel
import com.lantenix.client.model.checkin.CreateLead
import com.lantenix.client.model.checkin.Lead
import com.lantenix.client.model.checkin.LeadsSummary
import com.lantenix.client.model.checkin.toLeadStatuses
import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.toClientSide
import com.lantenix.client.model.device.toDeviceTypes
import com.lantenix.client.model.leads.LeadStatuses
import com.lantenix.client.model.leads.toClientSide
import com.lantenix.service.graphql.GetBoostLeadsSummaryQuery
import com.lantenix.service.graphql.GetLeadQuery
import com.lantenix.service.graphql.GetLeadRepairStoresQuery
import com.lantenix.service.graphql.GetLeadsSummaryManagerByStoresQuery
import com.lantenix.service.graphql.GetLeadsSummaryManagerQuery
import com.lantenix.service.graphql.GetRepairLeadsSummaryQuery
import com.lantenix.service.graphql.SearchLeadStoresQuery
import com.lantenix.service.graphql.SearchLeadsManagerQuery
import com.lantenix.service.graphql.SearchLeadsQuery
import com.lantenix.service.graphql.SearchLeadsRepairStoreQuery
import com.lantenix.service.graphql.UpdateLeadCheckInMutation
import com.lantenix.service.graphql.fragment.CustomerLeadFragment
import com.lantenix.service.graphql.fragment.LeadFragment
import com.apollographql.apollo.ApolloClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Instant

/**
 * The only state is the wrapped GraphileApiClient, and nothing is cached between calls, so methods
 * may be called in any order and repeated freely.
 */
class LeadsClient(private val graphileApiClient: GraphileApiClient) {

    /**
     * The client is read from graphileApiClient on each access instead of being cached here, so a
     * client replaced there is picked up.
     */
    internal val graphileClient: ApolloClient get() = graphileApiClient.graphileClient

    /**
     * The signature takes to before from, while both are forwarded by name; a positional caller
     * that swaps them sends an inverted window without any error here. Statuses are sent as enum
     * names, and first and offset are passed through unchanged for paging.
     */
    suspend fun getLeads(
        storeId: Int,
        search: String,
        statuses: List<LeadStatuses>,
        to: Instant,
        from: Instant,
        first: Int,
        offset: Int
    ): List<Lead> {
        // The property is read through lanteNixExecute and lanteNixData before searchLeads is
        // taken, so any failure those helpers report surfaces from this call and not from the
        // mapping below.
        val response =
            graphileClient.query(
                SearchLeadsQuery(
                    storeId = storeId,
                    search = search,
                    statuses = statuses.map { it.name },
                    to = to,
                    from = from,
                    first = first,
                    offset = offset
                )
            ).lanteNixExecute().lanteNixData().searchLeads

        // A null searchLeads result throws a NullPointerException here rather than returning an
        // empty list; only an empty nodes list yields an empty result.
        return response!!.nodes.map {
            // Nested objects are never null here: a node with no repairStore still yields a Store
            // with id 0 and empty strings, so callers must test id == 0 rather than nullness.
            // Customer.id and storeId come from the node's own customerId and storeId, not from
            // the customer object. A model with no type falls back to DeviceTypes.SMARTPHONE.
            Lead(
                id = it.id,
                uuid = it.uuid,
                storeId = it.storeId,
                organizationId = it.organizationId,
                status = it.status?.toLeadStatuses(),
                customerId = it.customerId,
                repairShopId = it.repairShopId,
                deviceBrandId = it.deviceBrandId,
                deviceModelId = it.deviceModelId,
                deviceType = it.deviceType?.toDeviceTypes(),
                deviceImei = it.deviceImei,
                deviceIssues = it.deviceIssues,
                appointmentDate = it.appointmentDate,
                customer = Customer(
                    id = it.customerId ?: 0,
                    storeId = it.storeId ?: 0,
                    name = it.customer?.fullName ?: "",
                    phoneNumber = it.customer?.phoneNumber ?: "",
                    phoneCode = it.customer?.phoneCode ?: "",
                    email = it.customer?.email
                ),
                repairShop = Store(
                    id = it.repairStore?.id ?: 0,
                    organizationId = it.repairStore?.organizationId ?: 0,
                    name = it.repairStore?.name ?: "",
                    email = it.repairStore?.email ?: "",
                    phoneNumber = it.repairStore?.phoneNumber ?: "",
                    address = it.repairStore?.address ?: "",
                    postalCode = it.repairStore?.zipCode ?: "",
                    cityName = it.repairStore?.cityName ?: "",
                    stateName = it.repairStore?.stateName ?: ""
                ),
                deviceBrand = DeviceBrand(
                    id = it.brand?.id ?: 0,
                    name = it.brand?.name ?: ""
                ),
                deviceModel = DeviceModel(
                    id = it.model?.id ?: 0,
                    brandId = it.model?.brandId ?: 0,
                    name = it.model?.name ?: "",
                    type = it.model?.type?.toClientSide() ?: DeviceTypes.SMARTPHONE,
                    sortOrder = it.model?.sortOrder ?: 0,
                    modelNumbers = it.model?.modelNumbers?.split(",") ?: listOf()
                ),
                creationTime = it.creationTime,
                store = Store(
                    id = it.store?.id ?: 0,
                    organizationId = it.store?.organizationId ?: 0,
                    name = it.store?.name ?: "",
                    email = it.store?.email ?: "",
                    phoneNumber = it.store?.phoneNumber ?: "",
                    address = it.store?.address ?: "",
                    postalCode = it.store?.zipCode ?: "",
                    cityName = it.store?.cityName ?: "",
                    stateName = it.store?.stateName ?: ""
                )
            )
        }
    }

    suspend fun createLead(lead: CreateLead): Lead {
        // The try is an expression, so the closure's Lead is returned directly when no exception
        // escapes.
        return try {
            // Runs the work in a child coroutine scope, so any failure in that work reaches the
            // catch below; the work itself lives in LeadsClientCreateLeadResultLeadClosure.
            coroutineScope(LeadsClientCreateLeadResultLeadClosure(this@LeadsClient, lead))
        }catch (e: CancellationException){
            // CancellationException is itself an Exception, so it must be caught first and
            // rethrown. Otherwise the next clause would turn a cancelled coroutine into an
            // IllegalArgumentException and cancellation would not propagate to the parent scope.
            throw e
        }catch (e: Exception){
            e.printStackTrace()
            e.printStackTrace()
            // Whatever the cause but cancellation, callers only ever get an IllegalArgumentException
            // whose message is the text of Unit, so the original exception reaches them only
            // through the printed stack trace.
            throw IllegalArgumentException(Unit.toString())
        }
    }

    /**
     * Takes no arguments: the stores come from the store linked to each checkinFeaturePermissions
     * node the query returns.
     */
    suspend fun getLeadRepairStores(): List<Store> {
        val list = graphileClient.query(
            GetLeadRepairStoresQuery()
        ).lanteNixExecute().lanteNixData().checkinFeaturePermissions?.nodes

        // Permission rows with no store or no store fragment are skipped, and a null node list
        // gives an empty list, so this never throws on missing data.
        return list?.mapNotNull {
            // mapNotNull keeps order and removes nothing else, so a store linked to two permission
            // rows appears twice in the result.
            it.store?.storeFragment?.toStore()
        } ?: listOf()
    }

    /**
     * A null result covers both a missing lead and a lead without a leadFragment. An exception
     * from toLead, such as a null customer, propagates instead of becoming null.
     */
    suspend fun getLead(id: Int): Lead? {
        val response =
            graphileClient.query(GetLeadQuery(leadId = id)).lanteNixExecute().lanteNixData().lead
        // Returns null when the lead is not found; the lead found is mapped through the shared
        // fragment mapper below.
        return response?.leadFragment?.toLead()
    }

    /**
     * until comes before from in the signature, and both are forwarded by name. All three counts
     * must be present, or the whole call fails.
     */
    suspend fun getBoostLeadsSummary(storeId: Int, until: Instant, from: Instant): LeadsSummary {
        val res = graphileClient.query(
            GetBoostLeadsSummaryQuery(
                storeId = storeId,
                from = from,
                until = until
            )
        ).lanteNixExecute()
            .lanteNixData()
        // Each !! throws a NullPointerException when its connection is null, so a partial response
        // gives no summary at all. Counts are copied as is with no relation enforced: 10 created,
        // 4 checked in and 3 expired give LeadsSummary(10, 4, 3).
        return LeadsSummary(
            createdLeads = res.createdLeads!!.totalCount,
            checkedInLeads = res.checkedInLeads!!.totalCount,
            expiredLeads = res.expiredLeads!!.totalCount
        )
    }

    /**
     * Same shape as getBoostLeadsSummary but runs GetRepairLeadsSummaryQuery with the same
     * storeId, from and until.
     */
    suspend fun getRepairLeadsSummary(storeId: Int, until: Instant, from: Instant): LeadsSummary {

        val res = graphileClient.query(
            GetRepairLeadsSummaryQuery(
                storeId = storeId,
                from = from,
                until = until
            )
        ).lanteNixExecute()
            .lanteNixData()
        // The same force-unwrapping applies, so a null connection throws a NullPointerException
        // instead of giving a zero count.
        return LeadsSummary(
            createdLeads = res.createdLeads!!.totalCount,
            checkedInLeads = res.checkedInLeads!!.totalCount,
            expiredLeads = res.expiredLeads!!.totalCount
        )
    }

    /**
     * Filters by repairStoreId instead of storeId; the other filters and the to-before-from
     * parameter order match getLeads.
     */
    suspend fun getLeadsRepairStore(
        repairStoreId: Int,
        search: String,
        statuses: List<LeadStatuses>,
        to: Instant,
        from: Instant,
        first: Int,
        offset: Int
    ): List<Lead> {
        // The !! on the result is applied below, so a null searchLeadsRepairStore fails during
        // mapping with a NullPointerException.
        val response =
            graphileClient.query(
                SearchLeadsRepairStoreQuery(
                    repairStoreId = repairStoreId,
                    search = search,
                    statuses = statuses.map { it.name },
                    to = to,
                    from = from,
                    first = first,
                    offset = offset
                )
            ).lanteNixExecute().lanteNixData().searchLeadsRepairStore

        // The same mapping as getLeads, plus the repair store's mysqlId and the lead's checkInId,
        // which the other search mappings leave unset.
        return response!!.nodes.map {
            // mysqlId has no default, unlike the other repair store fields, so it stays null when
            // the node has no repairStore, while id still falls back to 0.
            Lead(
                id = it.id,
                uuid = it.uuid,
                storeId = it.storeId,
                organizationId = it.organizationId,
                status = it.status?.toLeadStatuses(),
                customerId = it.customerId,
                repairShopId = it.repairShopId,
                deviceBrandId = it.deviceBrandId,
                deviceModelId = it.deviceModelId,
                deviceType = it.deviceType?.toDeviceTypes(),
                deviceImei = it.deviceImei,
                deviceIssues = it.deviceIssues,
                appointmentDate = it.appointmentDate,
                customer = Customer(
                    id = it.customerId ?: 0,
                    storeId = it.storeId ?: 0,
                    name = it.customer?.fullName ?: "",
                    phoneNumber = it.customer?.phoneNumber ?: "",
                    phoneCode = it.customer?.phoneCode ?: "",
                    email = it.customer?.email
                ),
                repairShop = Store(
                    id = it.repairStore?.id ?: 0,
                    organizationId = it.repairStore?.organizationId ?: 0,
                    name = it.repairStore?.name ?: "",
                    email = it.repairStore?.email ?: "",
                    phoneNumber = it.repairStore?.phoneNumber ?: "",
                    address = it.repairStore?.address ?: "",
                    postalCode = it.repairStore?.zipCode ?: "",
                    cityName = it.repairStore?.cityName ?: "",
                    stateName = it.repairStore?.stateName ?: "",
                    mysqlId = it.repairStore?.mysqlId
                ),
                deviceBrand = DeviceBrand(
                    id = it.brand?.id ?: 0,
                    name = it.brand?.name ?: ""
                ),
                deviceModel = DeviceModel(
                    id = it.model?.id ?: 0,
                    brandId = it.model?.brandId ?: 0,
                    name = it.model?.name ?: "",
                    type = it.model?.type?.toClientSide() ?: DeviceTypes.SMARTPHONE,
                    sortOrder = it.model?.sortOrder ?: 0,
                    modelNumbers = it.model?.modelNumbers?.split(",") ?: listOf()
                ),
                creationTime = it.creationTime,
                store = Store(
                    id = it.store?.id ?: 0,
                    organizationId = it.store?.organizationId ?: 0,
                    name = it.store?.name ?: "",
                    email = it.store?.email ?: "",
                    phoneNumber = it.store?.phoneNumber ?: "",
                    address = it.store?.address ?: "",
                    postalCode = it.store?.zipCode ?: "",
                    cityName = it.store?.cityName ?: "",
                    stateName = it.store?.stateName ?: ""
                ),
                checkInId = it.checkinId
            )
        }
    }

    /**
     * The result is read only so that lanteNixData reports a failed mutation; the returned data
     * itself is discarded.
     */
    suspend fun createLeadCheckIn(leadId: Int, status: LeadStatuses, checkInId: String) {
        // The status is sent through toString, whereas the searches send name. For an enum these
        // match unless LeadStatuses overrides toString.
        graphileClient.mutation(
            UpdateLeadCheckInMutation(
                leadId = leadId,
                status = status.toString(),
                checkinId = checkInId
            )
        ).lanteNixExecute().lanteNixData()
    }

    /**
     * This mapper keeps nested objects nullable instead of filling placeholders, unlike the inline
     * mapping in the search methods. The exception is customer, which is force-unwrapped, so a
     * lead without a customer throws here.
     */
    private fun LeadFragment.toLead() = Lead(
        id = id,
        uuid = uuid,
        storeId = storeId,
        organizationId = organizationId,
        status = status?.toClientSide(),
        customerId = customerId,
        repairShopId = repairShopId,
        deviceBrandId = deviceBrandId,
        deviceModelId = deviceModelId,
        deviceType = deviceType.toClientSide(),
        deviceImei = deviceImei,
        deviceIssues = deviceIssues,
        appointmentDate = appointmentDate,
        customer = customer!!.customerLeadFragment.toLeadCustomer(),
        store = store?.storeFragment?.toStore(),
        repairShop = repairShop?.storeFragment?.toStore(),
        deviceBrand = deviceBrand?.deviceBrandFragment?.toDeviceBrand(),
        deviceModel = deviceModel?.deviceModelFragment?.toDeviceModel(),
        creationTime = creationTime,
        checkInId = checkinId,
        notes = notes
    )

    /**
     * The customer fields are copied one for one, with no defaults applied.
     */
    fun CustomerLeadFragment.toLeadCustomer() = Customer(
        id = id,
        storeId = storeId,
        name = fullName,
        phoneCode = phoneCode,
        phoneNumber = phoneNumber,
        email = email
    )

    /**
     * leadStores is sent as storeIds to narrow an organization-wide search; the remaining filters
     * and paging work as in getLeads.
     */
    suspend fun getLeadsManager(
        organizationId: Int,
        search: String,
        leadStores: List<Int>,
        statuses: List<LeadStatuses>,
        to: Instant,
        from: Instant,
        first: Int,
        offset: Int
    ): List<Lead> {
        // The !! is applied right after lanteNixData, so a null searchLeadsManager throws here,
        // before any mapping starts.
        val response =
            graphileClient.query(
                SearchLeadsManagerQuery(
                    organizationId = organizationId,
                    search = search,
                    storeIds = leadStores,
                    statuses = statuses.map { it.name },
                    to = to,
                    from = from,
                    first = first,
                    offset = offset
                )
            ).lanteNixExecute().lanteNixData().searchLeadsManager!!

        // The mapping matches getLeads, so checkInId and the repair store's mysqlId are not set
        // here, unlike in getLeadsRepairStore.
        return response.nodes.map {
            // modelNumbers is split on bare commas with no trimming: "A1,A2" gives ["A1", "A2"],
            // "A1, A2" keeps the leading space in " A2", and an empty string gives one empty
            // element, not an empty list.
            Lead(
                id = it.id,
                uuid = it.uuid,
                storeId = it.storeId,
                organizationId = it.organizationId,
                status = it.status?.toLeadStatuses(),
                customerId = it.customerId,
                repairShopId = it.repairShopId,
                deviceBrandId = it.deviceBrandId,
                deviceModelId = it.deviceModelId,
                deviceType = it.deviceType?.toDeviceTypes(),
                deviceImei = it.deviceImei,
                deviceIssues = it.deviceIssues,
                appointmentDate = it.appointmentDate,
                customer = Customer(
                    id = it.customerId ?: 0,
                    storeId = it.storeId ?: 0,
                    name = it.customer?.fullName ?: "",
                    phoneNumber = it.customer?.phoneNumber ?: "",
                    phoneCode = it.customer?.phoneCode ?: "",
                    email = it.customer?.email
                ),
                repairShop = Store(
                    id = it.repairStore?.id ?: 0,
                    organizationId = it.repairStore?.organizationId ?: 0,
                    name = it.repairStore?.name ?: "",
                    email = it.repairStore?.email ?: "",
                    phoneNumber = it.repairStore?.phoneNumber ?: "",
                    address = it.repairStore?.address ?: "",
                    postalCode = it.repairStore?.zipCode ?: "",
                    cityName = it.repairStore?.cityName ?: "",
                    stateName = it.repairStore?.stateName ?: ""
                ),
                deviceBrand = DeviceBrand(
                    id = it.brand?.id ?: 0,
                    name = it.brand?.name ?: ""
                ),
                deviceModel = DeviceModel(
                    id = it.model?.id ?: 0,
                    brandId = it.model?.brandId ?: 0,
                    name = it.model?.name ?: "",
                    type = it.model?.type?.toClientSide() ?: DeviceTypes.SMARTPHONE,
                    sortOrder = it.model?.sortOrder ?: 0,
                    modelNumbers = it.model?.modelNumbers?.split(",") ?: listOf()
                ),
                creationTime = it.creationTime,
                store = Store(
                    id = it.store?.id ?: 0,
                    organizationId = it.store?.organizationId ?: 0,
                    name = it.store?.name ?: "",
                    email = it.store?.email ?: "",
                    phoneNumber = it.store?.phoneNumber ?: "",
                    address = it.store?.address ?: "",
                    postalCode = it.store?.zipCode ?: "",
                    cityName = it.store?.cityName ?: "",
                    stateName = it.store?.stateName ?: ""
                )
            )
        }
    }

    /**
     * Covers the whole organization with no store filter; until comes before from, as in the other
     * summary methods.
     */
    suspend fun getLeadsSummaryManager(
        organizationId: Int,
        until: Instant,
        from: Instant
    ): LeadsSummary {
        // from and until are passed by name, so their order in the signature does not reach the
        // query.
        val res = graphileClient.query(
            GetLeadsSummaryManagerQuery(
                organizationId = organizationId,
                from = from,
                until = until
            )
        ).lanteNixExecute()
            .lanteNixData()
        // A missing count throws a NullPointerException rather than being read as zero.
        return LeadsSummary(
            createdLeads = res.createdLeads!!.totalCount,
            checkedInLeads = res.checkedInLeads!!.totalCount,
            expiredLeads = res.expiredLeads!!.totalCount
        )

    }

    /**
     * This overload narrows the summary to the given stores, sending only their ids. The other
     * overload covers the whole organization.
     */
    suspend fun getLeadsSummaryManager(
        organizationId: Int,
        until: Instant,
        from: Instant,
        stores: List<Store>
    ): LeadsSummary {
        // Only each Store's id is sent; for stores with ids 3 and 7, storesId is [3, 7], and the
        // remaining Store fields are ignored.
        val res = graphileClient.query(
            GetLeadsSummaryManagerByStoresQuery(
                organizationId = organizationId,
                from = from,
                until = until,
                storesId = stores.map { it.id }
            )
        ).lanteNixExecute()
            .lanteNixData()
        // The three counts are force-unwrapped as in the organization-wide overload.
        return LeadsSummary(
            createdLeads = res.createdLeads!!.totalCount,
            checkedInLeads = res.checkedInLeads!!.totalCount,
            expiredLeads = res.expiredLeads!!.totalCount
        )
    }

    /**
     * Paged store search within one organization; first and offset are passed through unchanged.
     */
    suspend fun searchLeadStores(
        organizationId: Int,
        search: String,
        first: Int,
        offset: Int
    ): List<Store> {
        // The arguments are passed by name, so their order in the query constructor differs from
        // the method's parameter order without effect.
        val res = graphileClient.query(
            SearchLeadStoresQuery(
                search = search,
                organizationId = organizationId,
                first = first,
                offset = offset
            )
        ).lanteNixExecute().lanteNixData().searchLeadStores
        // A null result or a null node list gives an empty list, unlike the lead searches, which
        // throw on a null result.
        return res?.nodes?.map {
            // storeFragment is read without a safe call, so each returned node is expected to
            // carry one.
            it.storeFragment.toStore()
        } ?: emptyList()
    }
}
