/*
 * Wraps an Apollo GraphQL client, reached through GraphileApiClient, with suspend functions for
 * brands, models, colors, capacities, organization and store links, repair prices, review
 * advertising and device tests. Nearly every method follows the same path: build a generated query
 * or mutation, run it with lanteNixExecute, read the typed payload with lanteNixData, then turn
 * generated fragments into client models through the extension functions at the end of the file. A
 * few methods read the nullable ApolloResponse.data directly instead, and some call nothing after
 * lanteNixExecute. A handful chain calls: createDeviceModel reads the highest id before inserting,
 * createOrUpdateStoreDeviceIssuePrice reads before it creates or updates, and getCheckedModels
 * resolves brand ids before searching. The only state is the injected GraphileApiClient; no
 * results are cached between calls.
 */
package com.lantenix.apiclient.device

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Optional
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.DeviceBrandConfiguration
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.device.BookingDbDeviceBrand
import com.lantenix.client.model.device.DeviceAccountLocksInfo
import com.lantenix.client.model.device.DeviceBasicInfo
import com.lantenix.client.model.device.DeviceBatteryStatusInfo
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceCapabilitiesInfo
import com.lantenix.client.model.device.DeviceDataBookingManager
import com.lantenix.client.model.device.DeviceExternalDiagnosticsInfo
import com.lantenix.client.model.device.DeviceInfo
import com.lantenix.client.model.device.DeviceInternalDiagnosticsInfo
import com.lantenix.client.model.device.DeviceIssue
import com.lantenix.client.model.device.DeviceIssuePricing
import com.lantenix.client.model.device.DeviceManualDiagnosticsInfo
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.device.DeviceModelColor
import com.lantenix.client.model.device.DeviceModelsCount
import com.lantenix.client.model.device.DeviceOptionsInfo
import com.lantenix.client.model.device.DevicePartsVerificationInfo
import com.lantenix.client.model.device.DeviceReviewAdvertising
import com.lantenix.client.model.device.DeviceReviewAdvertisingAdmin
import com.lantenix.client.model.device.DeviceReviewAdvertisingInsight
import com.lantenix.client.model.device.DeviceStatusInfo
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.device.DeviceTestRating
import com.lantenix.client.model.device.DeviceTestTypes
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.OrganizationDeviceIssuePriceModel
import com.lantenix.client.model.device.OrganizationDeviceModel
import com.lantenix.client.model.device.toClientSide
import com.lantenix.client.model.device.toDeviceTypes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.client.model.tradein.TradeinModes
import com.lantenix.service.graphql.ActivateDeviceReviewAdvertisingMutation
import com.lantenix.service.graphql.AddTestsRlsPoliciesMutation
import com.lantenix.service.graphql.CreateBulkDeviceModelCapacitiesMutation
import com.lantenix.service.graphql.CreateBulkDeviceModelColorsMutation
import com.lantenix.service.graphql.CreateBulkDeviceModelsMutation
import com.lantenix.service.graphql.CreateDeviceIssueMutation
import com.lantenix.service.graphql.CreateDeviceModelMutation
import com.lantenix.service.graphql.CreateDeviceReviewAdvertisingMutation
import com.lantenix.service.graphql.CreateOrUpdateCheckinTestRelationshipBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceReviewAdvertisingInsightsMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceReviewAdvertisingMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceReviewAdvertisingPermissionMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestAccountLocksInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestBasicInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestBatteryInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestCapabilitiesInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestExternalDiagnosticInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestInternalDiagnosticInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestManualFormBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestManualInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestOptionsInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestPartsVerificationInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestRatingMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestStatusInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestsBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateTradeinTestRelationshipBulkMutation
import com.lantenix.service.graphql.CreateOrganizationDeviceBrandMutation
import com.lantenix.service.graphql.CreateOrganizationDeviceIssueMutation
import com.lantenix.service.graphql.CreateOrganizationDeviceModelMutation
import com.lantenix.service.graphql.CreateOrganizationDeviceTypeMutation
import com.lantenix.service.graphql.CreateStoreDeviceIssuePriceByModelMutation
import com.lantenix.service.graphql.DeleteBrandConfigurationByBrandMutation
import com.lantenix.service.graphql.DeleteDeviceBrandMutation
import com.lantenix.service.graphql.DeleteDeviceBrandOrganizationMutation
import com.lantenix.service.graphql.DeleteDeviceModelCapacityMutation
import com.lantenix.service.graphql.DeleteDeviceModelColorMutation
import com.lantenix.service.graphql.DeleteDeviceModelMutation
import com.lantenix.service.graphql.DeleteDeviceModelOrganizationMutation
import com.lantenix.service.graphql.GetAllDeviceCapacitiesByBatchQuery
import com.lantenix.service.graphql.GetAllDeviceIssuesQuery
import com.lantenix.service.graphql.GetAllDeviceModelCapacitiesQuery
import com.lantenix.service.graphql.GetAllDeviceModelColorsQuery
import com.lantenix.service.graphql.GetAllDeviceModelsQuery
import com.lantenix.service.graphql.GetAllDeviceReviewsAdvertisingQuery
import com.lantenix.service.graphql.GetBatchOrganizationDeviceModelsByModelIdsQuery
import com.lantenix.service.graphql.GetBrandByNameQuery
import com.lantenix.service.graphql.GetDeviceBrandQuery
import com.lantenix.service.graphql.GetDeviceBrandsByNamesQuery
import com.lantenix.service.graphql.GetDeviceBrandsByTypesQuery
import com.lantenix.service.graphql.GetDeviceBrandsConfigurationsQuery
import com.lantenix.service.graphql.GetDeviceBrandsQuery
import com.lantenix.service.graphql.GetDeviceColorsWithSpacesQuery
import com.lantenix.service.graphql.GetDeviceInfoByCapacityIdMutation
import com.lantenix.service.graphql.GetDeviceModelByModelNumberQuery
import com.lantenix.service.graphql.GetDeviceModelByNameAndBrandMutation
import com.lantenix.service.graphql.GetDeviceModelByNameQuery
import com.lantenix.service.graphql.GetDeviceModelCapacitiesByModelIdsQuery
import com.lantenix.service.graphql.GetDeviceModelCapacitiesQuery
import com.lantenix.service.graphql.GetDeviceModelCapacityQuery
import com.lantenix.service.graphql.GetDeviceModelColorsByModelIdsQuery
import com.lantenix.service.graphql.GetDeviceModelColorsByModelQuery
import com.lantenix.service.graphql.GetDeviceModelQuery
import com.lantenix.service.graphql.GetDeviceModelsByBrandAndTypeQuery
import com.lantenix.service.graphql.GetDeviceModelsByBrandQuery
import com.lantenix.service.graphql.GetDeviceModelsByIdQuery
import com.lantenix.service.graphql.GetDeviceModelsByNamesQuery
import com.lantenix.service.graphql.GetDeviceModelsByTypeAndBrandsQuery
import com.lantenix.service.graphql.GetDeviceModelsByTypeQuery
import com.lantenix.service.graphql.GetDeviceModelsDuplicatedQuery
import com.lantenix.service.graphql.GetDeviceReviewAdvertisingByOrganizationQuery
import com.lantenix.service.graphql.GetDeviceReviewAdvertisingInsightQuery
import com.lantenix.service.graphql.GetDeviceReviewAdvertisingQuery
import com.lantenix.service.graphql.GetDeviceReviewsAdvertisingQuery
import com.lantenix.service.graphql.GetDeviceTestQuery
import com.lantenix.service.graphql.GetLastDeviceModelQuery
import com.lantenix.service.graphql.GetLastDeviceTestIdQuery
import com.lantenix.service.graphql.GetLastDeviceTestQuery
import com.lantenix.service.graphql.GetOrganizationDeviceBrandsByDeviceTypeQuery
import com.lantenix.service.graphql.GetOrganizationDeviceBrandsByIssuePricesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceBrandsQuery
import com.lantenix.service.graphql.GetOrganizationDeviceIssuePricesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceIssuesBatchQuery
import com.lantenix.service.graphql.GetOrganizationDeviceIssuesByDeviceTypeQuery
import com.lantenix.service.graphql.GetOrganizationDeviceIssuesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceModelsBatchQuery
import com.lantenix.service.graphql.GetOrganizationDeviceModelsByDeviceTypeAndBrandQuery
import com.lantenix.service.graphql.GetOrganizationDeviceModelsByIssuePricesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceModelsByModelIdsQuery
import com.lantenix.service.graphql.GetOrganizationDeviceModelsQuery
import com.lantenix.service.graphql.GetOrganizationDeviceTypesByIssuePricesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceTypesQuery
import com.lantenix.service.graphql.GetOrganizationRelationShipDeviceBrandModelIssuesPricesByOrganizationIdQuery
import com.lantenix.service.graphql.GetOrganizationStoreDeviceIssuePriceByModelQuery
import com.lantenix.service.graphql.GetOrganizationStoreDeviceModelsQuery
import com.lantenix.service.graphql.GetOrganizationStoreDevicesDataQuery
import com.lantenix.service.graphql.GetSmartphoneModelsQuery
import com.lantenix.service.graphql.InsertOrSelectDeviceBrandMutation
import com.lantenix.service.graphql.InsertOrSelectDeviceModelCapacityMutation
import com.lantenix.service.graphql.InsertOrSelectDeviceModelMutation
import com.lantenix.service.graphql.InsertOrUpdateDeviceBrandConfigurationMutation
import com.lantenix.service.graphql.InsertOrUpdateDeviceBrandMutation
import com.lantenix.service.graphql.InsertOrUpdateDeviceModelCapacityMutation
import com.lantenix.service.graphql.InsertOrUpdateDeviceModelColorsMutation
import com.lantenix.service.graphql.InsertOrUpdateDeviceModelMutation
import com.lantenix.service.graphql.InsertOrUpdateOrganizationRelationshipIssuesPricesMutation
import com.lantenix.service.graphql.ModelsLastIdQuery
import com.lantenix.service.graphql.RemoveTestsRlsPoliciesMutation
import com.lantenix.service.graphql.SearchDeviceModelsByNameAndTypeQuery
import com.lantenix.service.graphql.SearchDeviceModelsByTypeAndBrandQuery
import com.lantenix.service.graphql.SearchDeviceModelsMutation
import com.lantenix.service.graphql.SearchQueryDeviceModelsMutation
import com.lantenix.service.graphql.UpdateDeviceIdManualFormMutation
import com.lantenix.service.graphql.UpdateDeviceModelBrandMutation
import com.lantenix.service.graphql.UpdateDeviceTestImeiMutation
import com.lantenix.service.graphql.UpdateModelNumbersMutation
import com.lantenix.service.graphql.UpdateStoreDeviceIssuePriceByModelMutation
import com.lantenix.service.graphql.fragment.BookingDeviceBrand
import com.lantenix.service.graphql.fragment.CheckinDeviceConfigurationsFragment
import com.lantenix.service.graphql.fragment.DeviceBrandFragment
import com.lantenix.service.graphql.fragment.DeviceIssueFragment
import com.lantenix.service.graphql.fragment.DeviceModelCapacityFragment
import com.lantenix.service.graphql.fragment.DeviceModelColorFragment
import com.lantenix.service.graphql.fragment.DeviceModelFragment
import com.lantenix.service.graphql.fragment.DeviceModelSearchFragment
import com.lantenix.service.graphql.fragment.DeviceReviewAdvertisingFragment
import com.lantenix.service.graphql.fragment.DeviceReviewAdvertisingInsightFragment
import com.lantenix.service.graphql.fragment.DeviceTestAccountLocksInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestBasicInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestBatteryInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestCapabilitiesInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestExternalDiagnosticInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestFragment
import com.lantenix.service.graphql.fragment.DeviceTestInternalDiagnosticInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestManualInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestOptionsInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestPartsVerificationInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestRatingFragment
import com.lantenix.service.graphql.fragment.DeviceTestStatusInfoFragment
import com.lantenix.service.graphql.fragment.OrganizationDeviceBrandByIssuePrice
import com.lantenix.service.graphql.fragment.OrganizationDeviceModelByIssuePrice
import com.lantenix.service.graphql.fragment.OrganizationRelationShipDeviceBrandModelIssuePrice
import com.lantenix.service.graphql.fragment.OrganizationRelationshipDeviceModelFragment
import com.lantenix.service.graphql.fragment.OrganizationStoreDeviceIssuePriceByModelFragment
import com.lantenix.service.graphql.fragment.OrganizationStoreDeviceModelsFragment
import com.lantenix.service.graphql.fragment.OrganizationStoreDevicesDataFragment
import com.lantenix.service.graphql.type.CreateStoreRelationshipDeviceRepairPriceInput
import com.lantenix.service.graphql.type.IntFilter
import com.lantenix.service.graphql.type.StoreRelationshipDeviceRepairPriceInput
import com.lantenix.service.graphql.type.StoreRelationshipDeviceRepairPricePatch
import com.lantenix.service.graphql.type.UpdateStoreRelationshipDeviceRepairPriceInput
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope

// Creates or updates device brands, models and model colors and fetches devices by id or name
// through the Graphile API.
class DeviceClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * Internal, so code elsewhere in the same module can run its own operations through the
     * GraphileApiClient this class wraps; the getter reads graphileApiClient.graphileClient on
     * each access instead of holding a copy.
     */
    internal val graphileClient get() = graphileApiClient.graphileClient

    /**
     * Returns the integer the upsert mutation reports; the two !! turn a missing payload or a
     * missing integer into a NullPointerException, so this never returns a default id.
     */
    suspend fun createOrUpdateDeviceBrand(id: Int, name: String): Int {
        return graphileClient
            .mutation(InsertOrUpdateDeviceBrandMutation(id, name))
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceBrand!!
            .integer!!
    }

    /**
     * Same upsert shape as createOrUpdateDeviceBrand, with the caller supplying the id, type text,
     * brand id, name and sort order; a missing payload or integer throws rather than returning a
     * default.
     */
    suspend fun createOrUpdateDeviceModel(id: Int, type: String, brandId: Int, name: String, sortOrder: Int): Int {
        return graphileClient
            .mutation(InsertOrUpdateDeviceModelMutation(id, type, brandId, name, sortOrder))
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceModel!!
            .integer!!
    }

    /**
     * Nullable by design: an absent deviceBrand node yields null, so callers can tell an unknown
     * id apart from a failed request, which surfaces from the execute step instead.
     */
    suspend fun getDeviceBrand(id: Int): DeviceBrand? {
        return graphileClient
            .query(GetDeviceBrandQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .deviceBrand
            ?.deviceBrandFragment
            ?.toDeviceBrand()
    }

    /**
     * Same lookup as getDeviceBrand for models; the fragment is converted by toDeviceModel, so the
     * result carries split model numbers, the brand name if loaded and the color names.
     */
    suspend fun getDeviceModel(id: Int): DeviceModel? {
        return graphileClient
            .query(GetDeviceModelQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .deviceModel
            ?.deviceModelFragment
            ?.toDeviceModel()
    }

    /**
     * Takes only the first node, so when several models share the name the one returned depends on
     * the order the query yields; an empty result gives null.
     */
    suspend fun getDeviceModelByName(name: String): DeviceModel? {
        return graphileClient
            .query(GetDeviceModelByNameQuery(name))
            .lanteNixExecute()
            .lanteNixData()
            .deviceModels
            ?.nodes
            ?.firstOrNull()
            ?.deviceModelFragment
            ?.toDeviceModel()
    }

    /**
     * Two round trips: first ModelsLastIdQuery, then the insert with that id plus one. The !! on
     * deviceModels and on firstOrNull() mean an empty model table throws here instead of starting
     * from a default id. Example: if the first node carries id 812, the new model is created with
     * id 813.
     */
    suspend fun createDeviceModel(type: DeviceTypes, brandId: Int, name: String, sortOrder: Int): Int {
        // The id read here is whatever the first node of ModelsLastIdQuery carries; this method
        // relies on that node holding the value to increment.
        val lastId = graphileClient
            .query(ModelsLastIdQuery())
            .lanteNixExecute()
            .lanteNixData()
            .deviceModels!!
            .nodes
            .firstOrNull()!!
            .deviceModelFragment
            .id
        // Returns the id echoed back by the create mutation, not lastId + 1 directly, so the
        // caller sees what the server stored; a missing payload or model throws.
        return graphileClient
            .mutation(CreateDeviceModelMutation(lastId + 1, name, brandId, sortOrder, type.toGraphQl()))
            .lanteNixExecute()
            .lanteNixData()
            .createDeviceModel!!
            .deviceModel!!
            .deviceModelFragment
            .id
    }

    /**
     * Note the mutation takes the arguments in the order sortOrder, name, modelId, unlike this
     * method's own parameter order; swapping them here would send the wrong values.
     */
    suspend fun createOrUpdateDeviceModelColors(modelId: Int, name: String, sortOrder: Int): Int {
        return graphileClient
            .mutation(InsertOrUpdateDeviceModelColorsMutation(sortOrder, name, modelId))
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceModelColors!!
            .integer!!
    }

    // Suspend functions that load device models, brands, model colors and model capacities,
    // create or update a device model capacity, and look up models by brand name or brands by name.
    suspend fun getAllDeviceModels(): List<DeviceModel> {
        // The call is built first and executed on the next line; nothing is sent until
        // lanteNixExecute runs.
        val call = graphileClient.query(GetAllDeviceModelsQuery())
        // The !! on deviceModels throws when the connection is missing, whereas an empty nodes
        // list simply maps to an empty result.
        return call.lanteNixExecute().lanteNixData()
            .deviceModels!!.nodes
            .map { node -> node.deviceModelFragment.toDeviceModel() }
    }

    /**
     * Loads every brand in one request with no paging; a missing deviceBrands connection throws
     * rather than giving an empty list.
     */
    suspend fun getAllDeviceBrands(): List<DeviceBrand> {
        val data = graphileClient.query(GetDeviceBrandsQuery()).lanteNixExecute().lanteNixData()
        return data.deviceBrands!!.nodes.map { node -> node.deviceBrandFragment.toDeviceBrand() }
    }

    /**
     * Every color of every model in one request; each color keeps its modelId, so callers group by
     * that field to attach colors to models.
     */
    suspend fun getAllDeviceModelColors(): List<DeviceModelColor> {
        val data = graphileClient.query(GetAllDeviceModelColorsQuery()).lanteNixExecute().lanteNixData()
        return data
            .deviceModelColors!!.nodes
            .map { node -> node.deviceModelColorFragment.toDeviceModelColor() }
    }

    /**
     * Same shape as getAllDeviceModelColors for capacities; the model name comes from
     * toDeviceModelCapacity and falls back to an empty name when the linked model is absent.
     */
    suspend fun getAllDeviceModelCapacities(): List<DeviceModelCapacity> {
        val data = graphileClient.query(GetAllDeviceModelCapacitiesQuery()).lanteNixExecute().lanteNixData()
        return data.deviceModelCapacities!!.nodes.map { it.deviceModelCapacityFragment.toDeviceModelCapacity() }
    }

    /**
     * Upserts one capacity for the model and returns the integer from the payload; both !! make a
     * missing payload or integer throw.
     */
    suspend fun createOrUpdateDeviceModelCapacity(modelId: Int, capacity: Int): Int {
        val data = graphileClient.mutation(InsertOrUpdateDeviceModelCapacityMutation(modelId, capacity)).lanteNixExecute().lanteNixData()
        return data.insertOrUpdateDeviceModelCapacities!!.integer!!
    }

    /**
     * Matches brands by name and flattens the models under each matching brand, so two brand nodes
     * with models [A, B] and [C] yield [A, B, C]; no matching brand yields an empty list.
     */
    suspend fun getDeviceModelsByBrandName(brandName: String): List<DeviceModel> {
        return graphileClient
            .query(GetDeviceModelsByBrandQuery(brandName))
            .lanteNixExecute().lanteNixData()
            .deviceBrands?.nodes?.flatMap { node ->
                node.deviceModelsByBrandId.nodes.map { it.deviceModelFragment.toDeviceModel() }
            } ?: emptyList()
    }

    /**
     * Sends all names in one query; the result may be shorter than the input when some names match
     * no brand, and a missing connection gives an empty list.
     */
    suspend fun getDeviceBrandsByName(names: List<String>): List<DeviceBrand> {
        return graphileClient.query(GetDeviceBrandsByNamesQuery(names))
            .lanteNixExecute().lanteNixData()
            .deviceBrands?.nodes?.map { node -> node.deviceBrandFragment.toDeviceBrand() }.orEmpty()
    }

    /**
     * Batch lookup by model name; a missing connection returns an empty list instead of throwing,
     * unlike getAllDeviceModels.
     */
    suspend fun getDeviceModelsByName(names: List<String>): List<com.lantenix.client.model.device.DeviceModel> {
        val response = graphileClient.query(GetDeviceModelsByNamesQuery(names)).lanteNixExecute()
        return response.lanteNixData().deviceModels?.nodes?.map {
            it.deviceModelFragment.toDeviceModel()
        } ?: listOf()
    }

    /**
     * Returns the first brand the name query yields, or null when none match.
     */
    suspend fun getDeviceBrandByName(name: String): com.lantenix.client.model.device.DeviceBrand? {
        val response = graphileClient.query(GetBrandByNameQuery(name)).lanteNixExecute()
        return response.lanteNixData().deviceBrands?.nodes?.firstOrNull()?.deviceBrandFragment?.toDeviceBrand()
    }

    /**
     * Capacities of a single model; an absent connection becomes an empty list.
     */
    suspend fun getDeviceModelCapacities(modelId: Int): List<com.lantenix.client.model.device.DeviceModelCapacity> {
        val response = graphileClient.query(GetDeviceModelCapacitiesQuery(modelId)).lanteNixExecute()
        return response.lanteNixData().deviceModelCapacities?.nodes?.map {
            it.deviceModelCapacityFragment.toDeviceModelCapacity()
        } ?: listOf()
    }

    /**
     * Sends the enum's name text, not its GraphQL counterpart; the server side must accept that
     * spelling. Nothing is read back, so only a failure in lanteNixExecute signals a problem.
     */
    suspend fun createOrganizationDeviceType(organizationId: Int, deviceType: com.lantenix.client.model.device.DeviceTypes) {
        graphileClient.mutation(CreateOrganizationDeviceTypeMutation(organizationId, deviceType.name)).lanteNixExecute()
    }

    /**
     * Links a brand to an organization; like the other link helpers here it returns nothing and
     * reads no payload.
     */
    suspend fun createOrganizationDeviceBrand(organizationId: Int, deviceBrandId: Int) {
        graphileClient.mutation(CreateOrganizationDeviceBrandMutation(organizationId, deviceBrandId)).lanteNixExecute()
    }

    suspend fun createOrganizationDeviceModel(organizationId: Int, deviceModelId: Int) {
        graphileClient.mutation(CreateOrganizationDeviceModelMutation(organizationId, deviceModelId)).lanteNixExecute()
    }

    suspend fun createOrganizationDeviceIssue(organizationId: Int, deviceIssueId: Int) {
        graphileClient.mutation(CreateOrganizationDeviceIssueMutation(organizationId, deviceIssueId)).lanteNixExecute()
    }

    /**
     * Creates a global issue with the device type passed as its enum name; the response body is
     * not read.
     */
    suspend fun createDeviceIssue(
        name: String,
        deviceType: com.lantenix.client.model.device.DeviceTypes
    ) {
        graphileClient.mutation(
            CreateDeviceIssueMutation(
                name,
                deviceType.name
            )
        )
            .lanteNixExecute()
    }

    /**
     * Nodes whose brand is null are dropped before mapping, so the list can be shorter than the
     * relationship count; the brand is rebuilt from id and name only.
     */
    suspend fun getOrganizationAllDeviceBrands(organizationId: Int): List<com.lantenix.client.model.device.DeviceBrand> {
        val response = graphileClient.query(GetOrganizationDeviceBrandsQuery(organizationId)).lanteNixExecute()
        // The !! throws when the relationships connection itself is missing, while an empty
        // connection gives an empty list.
        val organizationDeviceBrand = response.lanteNixData().organizationRelationshipDeviceBrands!!
        return organizationDeviceBrand.nodes.mapNotNull { it.brand }.map { com.lantenix.client.model.device.DeviceBrand(it.id, it.name) }
    }

    /**
     * Device type is passed as raw text here, not as the DeviceTypes enum, so the caller controls
     * its spelling.
     */
    suspend fun getOrganizationDeviceBrandsByDeviceType(
        organizationId: Int,
        deviceType: String
    ): List<com.lantenix.client.model.device.DeviceBrand> {
        val response = graphileClient.query(
            GetOrganizationDeviceBrandsByDeviceTypeQuery(
                organizationId,
                deviceType
            )
        ).lanteNixExecute()
        // A missing result set gives an empty list rather than throwing.
        return response.lanteNixData().getOrganizationDeviceBrands?.nodes?.map {
            it.deviceBrandFragment.toDeviceBrand()
        } ?: listOf()
    }

    /**
     * Each call builds its query and runs it through graphileClient and lanteNixExecute(), then
     * reads the payload with lanteNixData().
     */
    suspend fun getOrganizationDeviceModelsByDeviceTypeAndDeviceBrands(
        organizationId: Int,
        deviceType: String,
        deviceBrand: Int
    ): List<DeviceModel> {
        // Named arguments guard against mixing up the organization id and brand id, which are both
        // Int.
        val q = GetOrganizationDeviceModelsByDeviceTypeAndBrandQuery(
            organizationId = organizationId,
            deviceType = deviceType,
            deviceBrand = deviceBrand
        )

        val response = graphileClient.query(q).lanteNixExecute()
        val nodes = response.lanteNixData().getOrganizationDeviceModels?.nodes
        return nodes?.map {
            it.deviceModelFragment.toDeviceModel()
        } ?: listOf()
    }

    /**
     * Issues are converted with DeviceIssueFragment.toUsableModel, which maps the type to its
     * client enum.
     */
    suspend fun getOrganizationDeviceIssuesByDeviceType(
        organizationId: Int,
        deviceType: String
    ): List<DeviceIssue> {
        val q = GetOrganizationDeviceIssuesByDeviceTypeQuery(
            organizationId = organizationId,
            deviceType = deviceType
        )

        val response = graphileClient.query(q).lanteNixExecute()
        val nodes = response.lanteNixData().getOrganizationIssuesByDeviceType?.nodes

        return nodes?.map {
            it.deviceIssueFragment.toUsableModel()
        } ?: listOf()
    }

    /**
     * Each row becomes a DeviceDataBookingManager; that conversion uses !! on most fields, so one
     * row missing a brand, model or issue field makes the whole call throw.
     */
    suspend fun getOrganizationStoreDeviceData(storeId: Int): List<DeviceDataBookingManager> {
        val q = GetOrganizationStoreDevicesDataQuery(storeId = storeId)
        val response = graphileClient.query(q).lanteNixExecute()
        val nodes = response.lanteNixData().getStoreDeviceData?.nodes
        return nodes?.map {
            it.organizationStoreDevicesDataFragment.toUsableModel()
        } ?: listOf()
    }

    /**
     * Returns null when the store has no price row for this model and issue;
     * createOrUpdateStoreDeviceIssuePrice relies on that null to decide to create.
     */
    suspend fun getStoreDeviceIssuePrice(
        modelId: Int,
        issueId: Int,
        storeId: Int
    ): DeviceIssuePricing? {
        val query = GetOrganizationStoreDeviceIssuePriceByModelQuery(
            storeId = storeId,
            deviceModelId = modelId,
            deviceIssueId = issueId
        )

        val response = graphileClient.query(query).lanteNixExecute()
        // The pricing conversion forces ignorePrice to true whenever the stored price is null.
        return response.lanteNixData().storeRelationshipDeviceRepairPrice?.organizationStoreDeviceIssuePriceByModelFragment?.toUsableModel()
    }

    /**
     * Optional.present(price) always sends the field, so a null price is sent as an explicit null
     * rather than being left out of the input.
     */
    suspend fun createStoreDeviceIssuePrice(
        modelId: Int,
        issueId: Int,
        storeId: Int,
        price: Double?,
        ignorePrice: Boolean
    ): DeviceIssuePricing? {
        // The store, issue and model ids form the row's key; price and ignore flag are the only
        // values carried.
        val mutation = CreateStoreDeviceIssuePriceByModelMutation(
            input = CreateStoreRelationshipDeviceRepairPriceInput(
                storeRelationshipDeviceRepairPrice = StoreRelationshipDeviceRepairPriceInput(
                    storeId = storeId,
                    deviceIssueId = issueId,
                    deviceModelId = modelId,
                    storePrice = Optional.present(price),
                    ignorePrice = Optional.present(ignorePrice)
                )
            )
        )

        val response = graphileClient.mutation(mutation).lanteNixExecute()

        // Each link in the chain may be absent, in which case the method returns null without
        // raising an error of its own.
        return response.lanteNixData().createStoreRelationshipDeviceRepairPrice?.storeRelationshipDeviceRepairPrice?.organizationStoreDeviceIssuePriceByModelFragment?.toUsableModel()
    }

    /**
     * Only price and ignore flag go in the patch; the three ids select the row. Because both use
     * Optional.present, passing a null price writes null rather than leaving the stored price
     * unchanged.
     */
    suspend fun updateStoreDeviceIssuePrice(
        modelId: Int,
        issueId: Int,
        storeId: Int,
        price: Double?,
        ignorePrice: Boolean
    ): DeviceIssuePricing? {
        // The patch and the row key travel together in one input object, matching the create
        // mutation's fields.
        val input = UpdateStoreRelationshipDeviceRepairPriceInput(
            patch = StoreRelationshipDeviceRepairPricePatch(
                storePrice = Optional.present(price),
                ignorePrice = Optional.present(ignorePrice),
            ),
            storeId = storeId,
            deviceIssueId = issueId,
            deviceModelId = modelId
        )
        val response = graphileClient.mutation(UpdateStoreDeviceIssuePriceByModelMutation(input)).lanteNixExecute()
        return response.lanteNixData().updateStoreRelationshipDeviceRepairPrice?.storeRelationshipDeviceRepairPrice
            ?.organizationStoreDeviceIssuePriceByModelFragment?.toUsableModel()
    }

    /**
     * Creates the store price for the issue when none exists yet; otherwise updates it only when
     * [shouldUpdate] is set, and returns the existing pricing unchanged when it is not.
     */
    suspend fun createOrUpdateStoreDeviceIssuePrice(
        modelId: Int,
        issueId: Int,
        storeId: Int,
        price: Double,
        ignorePrice: Boolean,
        shouldUpdate: Boolean = false,
    ): DeviceIssuePricing? {
        // Always one read first, then at most one write, so a call makes one or two requests.
        val pricing = getStoreDeviceIssuePrice(modelId, issueId, storeId)
        // Example: with no row the price is created; with a row and shouldUpdate false the stored
        // pricing is returned and the price and ignorePrice arguments are not used.
        return if (pricing == null) {
            createStoreDeviceIssuePrice(modelId, issueId, storeId, price, ignorePrice)
        } else {
            // The default for shouldUpdate is false, so callers must opt in to overwriting an
            // existing store price.
            if (shouldUpdate) {
                updateStoreDeviceIssuePrice(modelId, issueId, storeId, price, ignorePrice)
            } else {
                pricing
            }
        }
    }

    /**
     * Filters relationships by organization id through an IntFilter equalTo; conversion uses !! on
     * the linked model, so a row without a model throws.
     */
    suspend fun getOrganizationModels(organizationId: Int): List<DeviceModel> {
        val response = graphileClient.query(
            GetOrganizationStoreDeviceModelsQuery(
                IntFilter(equalTo = Optional.present(organizationId))
            )
        ).lanteNixExecute()

        return response.lanteNixData().organizationRelationshipDeviceModels?.nodes?.map {
            it.organizationStoreDeviceModelsFragment.toUsableModel()
        } ?: listOf()
    }

    /**
     * Paged variant: offset and limit go to the server. Unlike getOrganizationModels, rows with a
     * null model are skipped, and the model is built inline from its id, brand, name, type, sort
     * order and split model numbers, with no brand name or colors passed.
     */
    suspend fun getOrganizationDeviceModels(organizationId: Int, offset: Int, limit: Int): List<DeviceModel> {
        val response = graphileClient.query(GetOrganizationDeviceModelsBatchQuery(organizationId, offset, limit)).lanteNixExecute()
        // The !! throws when the relationships connection is missing; an empty page returns an
        // empty list.
        return response.lanteNixData().organizationRelationshipDeviceModels!!.nodes
            .mapNotNull { it.model?.let { model ->
                DeviceModel(
                    id = model.id,
                    brandId = model.brandId,
                    name = model.name,
                    type = model.type.toClientSide(),
                    sortOrder = model.sortOrder,
                    modelNumbers = model.modelNumbers.split(","
                    )
                )
            } }
    }

    // Suspend functions that fetch device issues, device types, brands and models through
    // the GraphQL client and convert the responses into client-side values.
  public suspend fun getDeviceIssues(): List<DeviceIssue> =
      graphileClient.query(GetAllDeviceIssuesQuery()).lanteNixExecute().lanteNixData()
      .deviceIssues!!.nodes.map {
        // Issues are built inline rather than through DeviceIssueFragment.toUsableModel, but end
        // with the same three fields.
        DeviceIssue(id = it.id, name = it.name, type = it.type.toClientSide())
      }

  /**
   * Returns only the client-side types linked to the organization; a missing connection throws.
   */
  public suspend fun getOrganizationDeviceTypes(organizationId: Int): List<DeviceTypes>
      = graphileClient.query(GetOrganizationDeviceTypesQuery(orgId = organizationId))
        .lanteNixExecute().lanteNixData().organizationRelationshipDeviceTypes!!.nodes
        .map { it.type.toClientSide() }

  /**
   * Same query as getOrganizationAllDeviceBrands, but only brand names are kept, and rows without
   * a brand are skipped.
   */
  public suspend fun getOrganizationDeviceBrands(organizationId: Int): List<String> =
      graphileClient.query(GetOrganizationDeviceBrandsQuery(orgId = organizationId))
        .lanteNixExecute().lanteNixData().organizationRelationshipDeviceBrands!!
        .nodes.mapNotNull { it.brand?.name }

  /**
   * Names only, with rows lacking a model skipped; the paged overload with offset and limit
   * returns full models instead.
   */
  public suspend fun getOrganizationDeviceModels(organizationId: Int): List<String> =
      graphileClient.query(GetOrganizationDeviceModelsQuery(orgId = organizationId))
        .lanteNixExecute().lanteNixData().organizationRelationshipDeviceModels!!
        .nodes.mapNotNull { it.model?.name }

  /**
   * Unpaged: every linked issue in one request, dropping rows whose issue is null.
   */
  public suspend fun getOrganizationDeviceIssues(organizationId: Int): List<DeviceIssue> =
      graphileClient.query(GetOrganizationDeviceIssuesQuery(orgId = organizationId))
        .lanteNixExecute().lanteNixData().organizationRelationshipDeviceIssues!!
        .nodes.mapNotNull {
            // A relationship row without an issue yields null here and is discarded by mapNotNull.
            it.issue?.let { issue ->
                DeviceIssue(
                  id = issue.id, name = issue.name,
                  type = issue.type.toClientSide()
                )
            }
        }

  /**
   * Paged overload of getOrganizationDeviceIssues; the same null-issue rows are skipped, so a page
   * may hold fewer than limit items.
   */
  public suspend fun getOrganizationDeviceIssues(
    organizationId: Int,
    offset: Int,
    limit: Int
  ): List<DeviceIssue> =
      graphileClient.query(
        GetOrganizationDeviceIssuesBatchQuery(
          orgId = organizationId,
          offset = offset,
          limit = limit
        )
      ).lanteNixExecute().lanteNixData()
        .organizationRelationshipDeviceIssues!!
        .nodes.mapNotNull {
          // Same inline mapping as the unpaged overload.
          it.issue?.let { issue ->
            DeviceIssue(
              id = issue.id,
              name = issue.name,
              type = issue.type.toClientSide()
            )
          }
        }

    /**
     * Suspending calls that fetch and change device review advertising data through the GraphQL client.
     */
    suspend fun activateDeviceReviewAdvertising(id: Int, active: Boolean): DeviceReviewAdvertising? =
        graphileClient.mutation(ActivateDeviceReviewAdvertisingMutation(id, active)).lanteNixExecute().lanteNixData()
            .updateDeviceReviewAdvertising?.deviceReviewAdvertising?.deviceReviewAdvertisingFragment?.toDeviceReviewAdvertising()

    /**
     * Null when the id is unknown; the insights are not attached by this conversion.
     */
    suspend fun getDeviceReviewAdvertising(id: Int): DeviceReviewAdvertising? =
        graphileClient.query(GetDeviceReviewAdvertisingQuery(id)).lanteNixExecute().lanteNixData()
            .deviceReviewAdvertising?.deviceReviewAdvertisingFragment?.toDeviceReviewAdvertising()

    /**
     * The query itself has no store argument; storeId is used only after the fetch to pick each
     * advertisement's insight for that store, so all advertisements are returned.
     */
    suspend fun getDeviceReviewsAdvertising(storeId: Int): List<DeviceReviewAdvertising> =
        graphileClient.query(GetDeviceReviewsAdvertisingQuery()).lanteNixExecute().lanteNixData()
            .deviceReviewAdvertisings?.nodes?.map {it.deviceReviewAdvertisingFragment.toDeviceReviewAdvertisingWithInsights(storeId)
        } ?: emptyList()

    /**
     * Admin form keeps all insights of every store for each advertisement, unlike
     * getDeviceReviewsAdvertising, which keeps one per store.
     */
    suspend fun getAllDeviceReviewsAdvertising(): List<DeviceReviewAdvertisingAdmin> =
        graphileClient.query(GetAllDeviceReviewsAdvertisingQuery()).lanteNixExecute().lanteNixData().deviceReviewAdvertisings?.nodes?.map {
            it.deviceReviewAdvertisingFragment.toDeviceReviewAdvertisingAdmin()
        } ?: emptyList()

    /**
     * The permissions query is keyed by organization only; storeId again only selects which
     * insight is attached.
     */
    suspend fun getDeviceReviewAdvertisingByOrganization(organizationId: Int, storeId: Int) =
        graphileClient.query(GetDeviceReviewAdvertisingByOrganizationQuery(organizationId))
            .lanteNixExecute().lanteNixData()
            .deviceReviewAdvertisingPermissions?.nodes?.map {
                // A permission row whose advertising is null reaches !! and throws, which aborts
                // the whole list.
                it.advertising?.deviceReviewAdvertisingFragment!!.toDeviceReviewAdvertisingWithInsights(storeId)
            } ?: emptyList()

    /**
     * Looks up by the pair of store and advertisement; the query takes them in the order
     * advertisingId, storeId.
     */
    suspend fun getDeviceReviewAdvertisingInsight(storeId: Int, advertisingId: Int) =
        graphileClient.query(GetDeviceReviewAdvertisingInsightQuery(advertisingId, storeId))
            .lanteNixExecute().lanteNixData().deviceReviewAdvertisingInsightByStoreIdAndAdvertisingId?.deviceReviewAdvertisingInsightFragment?.toDeviceReviewAdvertisingInsight()

    /**
     * Each call builds its request on graphileClient and maps the returned fragments to client
     * models.
     */
    suspend fun createDeviceReviewAdvertising(deviceReviewAdvertising: DeviceReviewAdvertising): DeviceReviewAdvertising? {
        // The id of the argument is not sent; the server assigns it, and the returned copy carries
        // the stored id.
        return graphileClient.mutation(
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
     * Unlike createDeviceReviewAdvertising, the type is sent as its enum name and the id is
     * included, so the server can match an existing row; of the returned rows only the first is
     * kept.
     */
    suspend fun createOrUpdateDeviceReviewAdvertising(deviceReviewAdvertising: DeviceReviewAdvertising): DeviceReviewAdvertising? {
        return graphileClient.mutation(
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
     * Upserts the view and click counts for one store and advertisement pair as given; the counts
     * are not added to stored values here, and the first returned row is used.
     */
    suspend fun createOrUpdateDeviceReviewAdvertisingInsight(deviceReviewAdvertisingInsight: DeviceReviewAdvertisingInsight): DeviceReviewAdvertisingInsight? {

        return graphileClient.mutation(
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

    /**
     * A missing payload or null boolean is reported as false, so false can mean either a refusal
     * or an empty reply.
     */
    suspend fun createOrUpdateDeviceReviewAdvertisingPermission(advertisingId: Int, organizationId: Int): Boolean {
        return graphileClient.mutation(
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
     * Returns the first node GetLastDeviceModelQuery yields; which model that is depends on the
     * ordering defined in the query.
     */
    suspend fun getLastDeviceModel(): DeviceModel? {

        return graphileClient.query(
            GetLastDeviceModelQuery()
        ).lanteNixExecute()
            .lanteNixData()?.deviceModels?.nodes?.firstOrNull()?.deviceModelFragment?.toDeviceModel()
    }

    /**
     * Runs the same query as getDeviceModelsByBrandAndType and keeps only its first node, so it
     * shares that query's ordering.
     */
    suspend fun getLastDeviceModelByBrandAndType(
        brandId: Int,
        deviceType: DeviceTypes
    ): DeviceModel? {
        val response = graphileClient.query(
            GetDeviceModelsByBrandAndTypeQuery(
                brandId,
                deviceType.toGraphQl(),
            )
        ).lanteNixExecute()
        return response.lanteNixData().deviceModels?.nodes?.firstOrNull()?.deviceModelFragment?.toDeviceModel()
    }

    /**
     * Resolves brands to ids first, then runs one of two search mutations. The returned count is
     * the size of this page: a call that yields 20 models reports 20, whatever the total number of
     * matches.
     */
    suspend fun searchDeviceModels(
        storeId: Int, query: String,
        deviceTypes: List<DeviceTypes>, brandNames: List<String>,
        limit: Int, offset: Int,
    ): DeviceModelsCount {
        // Brand ids are needed because both search mutations filter by id; an empty brandNames
        // list means every brand.
        val devicesBrands = if (brandNames.isEmpty()) {
            // Fetch all brands
            val response = graphileClient.query(GetDeviceBrandsQuery()).lanteNixExecute()
            response.lanteNixData().deviceBrands?.nodes?.map { it.deviceBrandFragment }
                ?: emptyList()
        } else {
            // Filter brands by names
            val response = graphileClient.query(GetDeviceBrandsByNamesQuery(brandNames)).lanteNixExecute()
            response.lanteNixData().deviceBrands?.nodes?.map { it.deviceBrandFragment }
                ?: emptyList()
        }

        // Fetch devices models
        val types = deviceTypes.ifEmpty { DeviceTypes.entries }
        // Types go to the search mutations as enum names; an empty deviceTypes list is widened to
        // every DeviceTypes entry.
        val deviceTypesNames = types.map { it.name }
        // When none of the given brand names exists, this list is empty and is passed as is.
        val deviceBrandIds = devicesBrands.map { it.id }

        // An empty query text selects the plain search; any other text, even whitespace, takes the
        // text search branch.
        val deviceModels = if (query.isEmpty()) {
            val response = graphileClient.mutation(
                SearchDeviceModelsMutation(
                    storeId,
                    deviceTypesNames,
                    limit, offset, deviceBrandIds
                )
            ).lanteNixExecute()
            response.lanteNixData().searchDeviceModels?.deviceModels?.map { it.deviceModelFragment.toDeviceModel() } ?: emptyList()
        } else {
            val response = graphileClient.mutation(
                SearchQueryDeviceModelsMutation(
                    storeId,
                    deviceTypesNames,
                    limit, offset, query, deviceBrandIds
                )
            ).lanteNixExecute()
            response.lanteNixData().searchQueryDeviceModels?.deviceModels?.map { it.deviceModelFragment.toDeviceModel() } ?: emptyList()
        }

        // Count and list come from the same list, so the two always agree.
        return DeviceModelsCount(deviceModels.size, deviceModels)
    }

    /**
     * Types are sent in their GraphQL enum form here, unlike searchDeviceModels, which sends
     * names.
     */
    suspend fun getDeviceModelsByTypeAndBrand(
        deviceTypes: List<DeviceTypes>,
        brandIds: List<Int>,
    ): List<DeviceModel> {
        val gqlTypes = deviceTypes.map { it.toGraphQl() }
        val response = graphileClient
            .query(SearchDeviceModelsByTypeAndBrandQuery(gqlTypes, brandIds))
            .lanteNixExecute()
        return response.lanteNixData().deviceModels?.nodes?.map { it.deviceModelFragment.toDeviceModel() }
            ?: emptyList()
    }

    /**
     * Wraps the text for a SQL LIKE style match anywhere in the name.
     */
    suspend fun searchDeviceModelsByNameAndType(
        query: String,
        deviceTypes: List<DeviceTypes>,
        brandIds: List<Int>,
    ): List<DeviceModel> {
        // Example: "pro" becomes "%pro%", so "iPhone 15 Pro" matches only if the server's
        // comparison ignores case; this code does not change case.
        val likeQuery = "%$query%"
        val gqlTypes = deviceTypes.map { it.toGraphQl() }
        val response = graphileClient
            .query(SearchDeviceModelsByNameAndTypeQuery(likeQuery, gqlTypes, brandIds))
            .lanteNixExecute()
        return response.lanteNixData().deviceModels?.nodes?.map { it.deviceModelFragment.toDeviceModel() }
            ?: emptyList()
    }

    /**
     * Fetches device models of the given types and brands:
     * - empty [brandNames]: models from all brands
     * - otherwise: models from the brands matching [brandNames]
     * A non-empty [query] additionally searches by model name.
     * @param deviceTypes empty list means across all types
     */
    suspend fun getCheckedModels(
        query: String,
        deviceTypes: List<DeviceTypes>,
        brandNames: List<String>,
    ): List<DeviceModel> {
        // Empty deviceTypes means every type, as in searchDeviceModels, but the types are sent in
        // GraphQL form by the helpers.
        val types = deviceTypes.ifEmpty { DeviceTypes.entries }
        // Empty brandNames costs one extra request to load all brands; otherwise only the named
        // ones are fetched, and unknown names simply drop out.
        val targetBrandIds = if (brandNames.isEmpty()) {
            getAllDeviceBrands().map { it.id }
        } else {
            getDeviceBrandsByName(brandNames).map { it.id }
        }

        // Any non-empty text uses the LIKE search; an empty string lists all models of the chosen
        // types and brands.
        return if (query.isNotEmpty()) {
            searchDeviceModelsByNameAndType(query, types, targetBrandIds)
        } else {
            getDeviceModelsByTypeAndBrand(types, targetBrandIds)
        }
    }

    /**
     * All colors of one model; a missing connection gives an empty list.
     */
    suspend fun getDeviceModelColorsByModel(
        modelId: Int,
    ): List<DeviceModelColor> {
        val response = graphileClient
            .query(GetDeviceModelColorsByModelQuery(modelId))
            .lanteNixExecute()
        return response.lanteNixData().deviceModelColors?.nodes?.map { it.deviceModelColorFragment.toDeviceModelColor() }
            ?: emptyList()
    }

    // Suspending calls that fetch and update device tests through the GraphQL client.
    suspend fun getLastDeviceTest(checkinId: Int): DeviceTest? {
        // Reads the check-in's test relationships and converts the test attached to the first one.
        val querySnapshot = graphileClient.query(GetLastDeviceTestQuery(checkinId)).lanteNixExecute()
        // The map runs over every node but only the first result is kept; when the first
        // relationship has no test the method returns null even if later ones do.
        return querySnapshot.lanteNixData().checkinTestRelationships?.nodes?.map {
            it.test?.deviceTestFragment?.toDeviceTest()
        }?.firstOrNull()
    }

    /**
     * Lighter form of getLastDeviceTest that fetches only the id of the first relationship's test.
     */
    suspend fun getLastDeviceTestId(checkinId: Int): Int? {
        val querySnapshot = graphileClient.query(GetLastDeviceTestIdQuery(checkinId)).lanteNixExecute()
        // Null when there is no relationship or the first relationship has no test.
        return querySnapshot.lanteNixData().checkinTestRelationships?.nodes?.firstOrNull()?.test?.id
    }

    /**
     * Writes the IMEI on the test's basic info row and returns the updated basic info.
     */
    suspend fun updateAutomaticDeviceImei(testId: Int, imei: String): DeviceBasicInfo? {
        val mutationSnapshot = graphileClient.mutation(UpdateDeviceTestImeiMutation(testId, imei)).lanteNixExecute()
        // Both !! throw when the update payload or row is missing, so despite the nullable return
        // type this never returns null.
        return mutationSnapshot.lanteNixData().updateDeviceTestBasicInfo!!
            .deviceTestBasicInfo!!.deviceTestBasicInfoFragment.toDeviceBasicInfo()
    }

    /**
     * Full test with every section; conversion picks Android, IOS or Manual from the test's type.
     */
    suspend fun getDeviceTest(id: Int): DeviceTest? {
        val querySnapshot = graphileClient.query(GetDeviceTestQuery(id)).lanteNixExecute()
        return querySnapshot.lanteNixData().deviceTest?.deviceTestFragment?.toDeviceTest()
    }

    /**
     * The payload is read and discarded; the call completes without a value when the mutation
     * succeeds.
     */
    suspend fun updateManualDeviceSerialNumber(testId: Int, deviceId: String) {
        val mutationSnapshot = graphileClient.mutation(UpdateDeviceIdManualFormMutation(testId, deviceId)).lanteNixExecute()
        mutationSnapshot.lanteNixData()
    }

    /**
     * The block given to coroutineScope receives the test, this client and the test id; the scope
     * does not return until every child coroutine it starts has finished.
     */
    suspend fun createOrUpdateDeviceTestModules(testId: Int, deviceTest: DeviceTest) {
        try {
            // Any Exception thrown inside the scope, including a failure in a child coroutine, is
            // printed and then rethrown, so callers see that saving the modules failed.
            coroutineScope(DeviceClientCreateOrUpdateDeviceTestModulesClosure2(deviceTest, this, testId))
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    // Returns null when saving the test fails.
    suspend fun createOrUpdateDeviceTest(deviceTest: DeviceTest): Int? {
        // CancellationException is rethrown first so coroutine cancellation keeps propagating;
        // only other exceptions are turned into null.
        return try {
            // The scope's result, the Int produced by the block, becomes the method's return
            // value.
            coroutineScope(DeviceClientCreateOrUpdateDeviceTestResultClosure(deviceTest, this))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // Suspending calls that create or update device test ratings and bulk
    // device test data through the GraphQL client.
    suspend fun createOrUpdateTestRating(deviceTestRating: DeviceTestRating): DeviceTestRating? {
        // Null rating fields are sent as false and an empty comment, so the server always receives
        // both values.
        val call = graphileClient.mutation(
            CreateOrUpdateDeviceTestRatingMutation(
                testId = deviceTestRating.testId,
                storeId = deviceTestRating.storeId,
                isGood = deviceTestRating.isGood ?: false,
                comments = deviceTestRating.comments ?: "",
            )
        )
        // A failing request surfaces from lanteNixExecute or lanteNixData, so the rating is only
        // mapped when the call has returned data.
        val snapshot = call.lanteNixExecute()
        return snapshot.lanteNixData().
        insertOrUpdateDeviceTestRating?.deviceTestRatings?.firstOrNull()?.deviceTestRatingFragment?.
        toDeviceTestRating()
    }

    /**
     * The bulk methods return nothing. The result field is read only so that lanteNixData and
     * lanteNixExecute run, letting their failures reach the caller. The payload string is passed
     * through unchecked.
     */
    suspend fun createOrUpdateDeviceTestsBulk(data: String) {
        // The payload string goes to the mutation as is; its format is defined by the server
        // function.
        graphileClient.mutation(
            CreateOrUpdateDeviceTestsBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestsBulk
    }

    suspend fun createOrUpdateDeviceTestBasicInfoBulk(data: String) {
        graphileClient.mutation(
            CreateOrUpdateDeviceTestBasicInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestBasicInfoBulk
    }

    suspend fun createOrUpdateDeviceTestStatusInfoBulk(data: String) {
        graphileClient.mutation(
            CreateOrUpdateDeviceTestStatusInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestStatusInfoBulk
    }

    suspend fun createOrUpdateDeviceTestBatteryInfoBulk(data: String) {
        graphileClient.mutation(
            CreateOrUpdateDeviceTestBatteryInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestBatteryInfoBulk
    }

    suspend fun createOrUpdateDeviceTestAccountLocksInfoBulk(data: String) {
        graphileClient.mutation(
            CreateOrUpdateDeviceTestAccountLocksInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestAccountLocksInfoBulk
    }

    suspend fun createOrUpdateDeviceTestInternalDiagnosticInfoBulk(data: String) {
        graphileClient.mutation(
            CreateOrUpdateDeviceTestInternalDiagnosticInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestInternalDiagnosticInfoBulk
    }

    suspend fun createOrUpdateDeviceTestExternalDiagnosticInfoBulk(data: String) {
        graphileClient.mutation(
            CreateOrUpdateDeviceTestExternalDiagnosticInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestExternalDiagnosticInfoBulk
    }

  /**
   * Unlike the other bulk methods, the name ends in Mutation, but it behaves the same way.
   */
  suspend fun createOrUpdateDeviceTestManualInfoBulkMutation(
    data: String
  ) {
    // A client is fetched on every call and nothing is cached in this class, so each mutation uses
    // whatever graphileClient returns at that moment.
    val mutationCall = graphileClient.mutation(
      CreateOrUpdateDeviceTestManualInfoBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    // The field is read and its value dropped. Reading it still runs lanteNixData on the
    // response, so a reply without data can fail here rather than pass silently.
    response.lanteNixData().insertOrUpdateDeviceTestManualInfoBulk
  }

  suspend fun createOrUpdateDeviceTestPartsVerificationInfoBulk(
    data: String
  ) {
    val mutationCall = graphileClient.mutation(
      CreateOrUpdateDeviceTestPartsVerificationInfoBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateDeviceTestPartsVerificationInfoBulk
  }

  suspend fun createOrUpdateDeviceTestOptionsInfoBulk(
    data: String
  ) {
    val mutationCall = graphileClient.mutation(
      CreateOrUpdateDeviceTestOptionsInfoBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateDeviceTestOptionsInfoBulk
  }

  suspend fun createOrUpdateDeviceTestCapabilitiesInfoBulk(
    data: String
  ) {
    val mutationCall = graphileClient.mutation(
      CreateOrUpdateDeviceTestCapabilitiesInfoBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateDeviceTestCapabilitiesInfoBulk
  }

  suspend fun createOrUpdateDeviceTestManualFormBulk(
    data: String
  ) {
    val mutationCall = graphileClient.mutation(
      CreateOrUpdateDeviceTestManualFormBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateDeviceTestManualFormBulk
  }

  /**
   * Links tests to check-ins in bulk; toDeviceTest later reads such links to label a test as a
   * check-in.
   */
  suspend fun createOrUpdateCheckinTestRelationshipBulk(
    data: String
  ) {
    val mutationCall = graphileClient.mutation(
      CreateOrUpdateCheckinTestRelationshipBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateCheckinTestRelationshipBulk
  }

  /**
   * Links tests to trade-ins in bulk; in toDeviceTest a trade-in link outranks a check-in link.
   */
  suspend fun createOrUpdateTradeinTestRelationshipBulk(
    data: String
  ) {
    val mutationCall = graphileClient.mutation(
      CreateOrUpdateTradeinTestRelationshipBulkMutation(
        data = data
      )
    )
    val response = mutationCall.lanteNixExecute()
    response.lanteNixData().insertOrUpdateTradeinTestRelationshipBulk
  }

    // The smartphone model list, brand, model and capacity lookups and updates,
    // all run as suspending calls against the GraphQL client.
    suspend fun getSmartphoneDeviceModels(
        query: String,
        offset: Int,
        limit: Int,
        countryCode: String,
        organizationId: Int,
        testType: TradeinModes
    ): List<DeviceModel> {
        // The local named query shadows the parameter only after this statement; inside the
        // constructor call query still refers to the search text. The mode is sent as its
        // toString() text.
        val query = graphileClient.query(
            GetSmartphoneModelsQuery(
                query,
                offset,
                limit,
                countryCode,
                organizationId,
                testType.toString()
            )
        )

        // A missing result set gives an empty list.
        return query.lanteNixExecute().lanteNixData().searchSmartphoneDevices?.nodes?.map {
            it.deviceModelFragment.toDeviceModel()
        } ?: emptyList()
    }

    /**
     * Returns the brand with that name, creating it when the server finds none; only the first
     * returned row is used.
     */
    suspend fun insertOrSelectDeviceBrand(brandName: String): DeviceBrand? {

        return graphileClient.mutation(InsertOrSelectDeviceBrandMutation(brandName))
                                  .lanteNixExecute()
                                  .lanteNixData()
                                  .insertOrSelectDeviceBrand
                                  ?.deviceBrands
                                  ?.firstOrNull()
                                  ?.deviceBrandFragment
                                  ?.toDeviceBrand()
    }

    /**
     * sortOrder defaults to null and is passed through as is, leaving the server to decide the
     * order value.
     */
    suspend fun insertOrSelectDeviceModel(
        type: String,
        brandId: Int,
        modelName: String,
        sortOrder: Int? = null
    ) : DeviceModel? {
        return graphileClient.mutation(
            InsertOrSelectDeviceModelMutation(type, brandId, modelName, sortOrder)
        ).lanteNixExecute().lanteNixData().insertOrSelectDeviceModel
            ?.deviceModels?.firstOrNull()?.deviceModelFragment?.toDeviceModel()
    }

    /**
     * Insert-or-select for one capacity of a model; first returned row or null.
     */
    suspend fun insertOrSelectDeviceModelCapacity(modelId: Int, capacity: Int): DeviceModelCapacity? {
        return graphileClient.mutation(InsertOrSelectDeviceModelCapacityMutation(modelId, capacity)).lanteNixExecute().lanteNixData()
            .insertOrSelectDeviceModelCapacities?.deviceModelCapacities?.firstOrNull()?.deviceModelCapacityFragment?.toDeviceModelCapacity()
    }

    /**
     * modelNumbers is a single comma separated string, the same form toDeviceModel splits on read.
     */
    suspend fun updateModelNumbers(modelId: Int, modelNumbers: String): DeviceModel? {
        return graphileClient.mutation(UpdateModelNumbersMutation(modelId, modelNumbers)).lanteNixExecute().lanteNixData()
            .updateDeviceModel?.deviceModel?.deviceModelFragment?.toDeviceModel()
    }

    /**
     * Despite the name it runs a mutation, and it passes brandName before modelName, the reverse
     * of this method's parameter order.
     */
    suspend fun getDeviceModelByNameAndBrand(modelName: String, brandName: String): DeviceModel? {
        return graphileClient.mutation(GetDeviceModelByNameAndBrandMutation(brandName, modelName)).lanteNixExecute().lanteNixData()
            .searchModelByNameAndBrand?.deviceModels?.firstOrNull()?.deviceModelFragment?.toDeviceModel()
    }

    /**
     * The data type is given explicitly to lanteNixData; the first matching model is returned or
     * null.
     */
    suspend fun getDeviceModelByModelNumber(modelNumber: String): DeviceModel? {
        val response = graphileClient
            .query(GetDeviceModelByModelNumberQuery(modelNumber))
            .lanteNixExecute().lanteNixData<GetDeviceModelByModelNumberQuery.Data>()

        return response.searchModelByModelNumbers?.nodes?.firstOrNull()
            ?.deviceModelFragment
            ?.toDeviceModel()
    }

    suspend fun getDeviceModelsByBrandAndType(brandId: Int, type: DeviceTypes): List<DeviceModel> {
        val response = graphileClient
            .query(GetDeviceModelsByBrandAndTypeQuery(brandId, type.toGraphQl()))
            .lanteNixExecute().lanteNixData<GetDeviceModelsByBrandAndTypeQuery.Data>()

        return response.deviceModels?.nodes?.map { it.deviceModelFragment.toDeviceModel() } ?: emptyList()
    }

    /**
     * Each configuration row maps to a brand id, a client-side type and its openField value.
     */
    suspend fun getAllBrandConfigurations(): List<DeviceBrandConfiguration> {
        val response = graphileClient.query(GetDeviceBrandsConfigurationsQuery()).lanteNixExecute()
            .lanteNixData<GetDeviceBrandsConfigurationsQuery.Data>()

        return response.checkinDeviceConfigurations?.nodes?.map { it.checkinDeviceConfigurationsFragment.toDeviceBrandConfiguration() }
            ?: emptyList()
    }

    /**
     * The type is sent as its toString() text.
     */
    suspend fun createOrUpdateDeviceBrandConfiguration(item: DeviceBrandConfiguration): Int {
        val response = graphileClient.mutation(
            InsertOrUpdateDeviceBrandConfigurationMutation(
                item.brandId,
                item.type.toString(),
                item.openField
            )
        )
            .lanteNixExecute().lanteNixData<InsertOrUpdateDeviceBrandConfigurationMutation.Data>()
        // Zero is returned when the payload or its integer is missing, so zero cannot be told
        // apart from a reply without a value.
        return response.insertOrUpdateDeviceBrandConfiguration?.integer ?: 0
    }

    /**
     * Only lanteNixExecute runs; unlike the device test bulk methods, no payload field is read.
     */
    suspend fun createBulkDeviceModels(data: String) {
        graphileClient.mutation(
            CreateBulkDeviceModelsMutation(
                data
            )
        ).lanteNixExecute()
    }

    suspend fun createBulkDeviceModelColors(data: String) {
        graphileClient.mutation(
            CreateBulkDeviceModelColorsMutation(
                data
            )
        ).lanteNixExecute()
    }

    suspend fun createBulkDeviceModelCapacities(data: String) {
        graphileClient.mutation(
            CreateBulkDeviceModelCapacitiesMutation(
                data
            )
        ).lanteNixExecute()
    }

    /**
     * Removes every configuration row of the brand; nothing is returned.
     */
    suspend fun deleteBrandConfigurationsByBrand(brandId: Int) {
        graphileClient.mutation(
            DeleteBrandConfigurationByBrandMutation(
                brandId
            )
        ).lanteNixExecute()
    }

    /**
     * A color is identified by model id and color name, not by color id.
     */
    suspend fun deleteDeviceModelColor(modelId: Int, color: String) {
        graphileClient.mutation(DeleteDeviceModelColorMutation(modelId, color)).lanteNixExecute()
    }

    /**
     * Deletes the model row only; related organization links have their own delete method,
     * deleteDeviceModelOrganization.
     */
    suspend fun deleteDeviceModel(modelId: Int) {
        graphileClient.mutation(DeleteDeviceModelMutation(modelId)).lanteNixExecute()
    }

    suspend fun deleteDeviceBrand(brandId: Int) {
        graphileClient.mutation(DeleteDeviceBrandMutation(brandId)).lanteNixExecute()
    }

    /**
     * Takes a model id and removes its organization relationship rows; the brand counterpart
     * follows.
     */
    suspend fun deleteDeviceModelOrganization(modelId: Int) {
        graphileClient.mutation(DeleteDeviceModelOrganizationMutation(modelId)).lanteNixExecute()
    }

    suspend fun deleteDeviceBrandOrganization(brandId: Int) {
        graphileClient.mutation(DeleteDeviceBrandOrganizationMutation(brandId)).lanteNixExecute()
    }

    /**
     * Moves an existing model under another brand by id; nothing is returned, so success is known
     * only from lanteNixExecute not failing.
     */
    suspend fun updateDeviceModelBrand(modelId: Int, brandId: Int) {
        graphileClient.mutation(UpdateDeviceModelBrandMutation(modelId, brandId)).lanteNixExecute()
    }

    /**
     * Suspending queries that load device models, colours, capacities and organisation
     * links by id, and the mutation that deletes a device model capacity.
     */
    suspend fun getDeviceModelsById(
        modelIds: List<Int>,
    ): List<DeviceModel> = graphileClient.query(
        GetDeviceModelsByIdQuery(modelIds),
    ).lanteNixExecute().lanteNixData().deviceModels
        ?.nodes.orEmpty()
        .map {
            // Ids with no model are simply absent, so the result can be shorter than modelIds and
            // its order follows the server.
            it.deviceModelFragment.toDeviceModel()
        }

    /**
     * Colors the server flags through deviceColorsWithSpaces; the selection rule lives in that
     * query.
     */
    suspend fun getDeviceColorsWithSpaces(): List<DeviceModelColor> = graphileClient.query(
        GetDeviceColorsWithSpacesQuery(),
    ).lanteNixExecute().lanteNixData().deviceColorsWithSpaces
        ?.nodes.orEmpty()
        .map {
            it.deviceModelColorFragment.toDeviceModelColor()
        }

    /**
     * Models flagged by getDeviceModelsDuplicated; the grouping rule lives in that query.
     */
    suspend fun getDeviceModelsDuplicated(): List<DeviceModel> = graphileClient.query(
        GetDeviceModelsDuplicatedQuery(),
    ).lanteNixExecute().lanteNixData().getDeviceModelsDuplicated
        ?.nodes.orEmpty()
        .map {
            it.deviceModelFragment.toDeviceModel()
        }

    /**
     * Batch form of getDeviceModelCapacities for many models in one request.
     */
    suspend fun getDeviceModelCapacitiesByModelIds(
        modelIds: List<Int>,
    ): List<DeviceModelCapacity> = graphileClient.query(
        GetDeviceModelCapacitiesByModelIdsQuery(modelIds),
    ).lanteNixExecute().lanteNixData().deviceModelCapacities
        ?.nodes.orEmpty()
        .map {
            it.deviceModelCapacityFragment.toDeviceModelCapacity()
        }

    /**
     * Unpaged form; the overload with offset and limit below runs a different batch query.
     */
    suspend fun getOrganizationDeviceModelsByModelIds(
        modelIds: List<Int>,
    ): List<OrganizationDeviceModel> = graphileClient.query(
        GetOrganizationDeviceModelsByModelIdsQuery(modelIds),
    ).lanteNixExecute().lanteNixData().organizationRelationshipDeviceModels
        ?.nodes.orEmpty()
        .map {
            it.organizationRelationshipDeviceModelFragment.toOrganizationDeviceModel()
        }

    /**
     * Batch form of getDeviceModelColorsByModel.
     */
    suspend fun getDeviceModelColorsByModelIds(
        modelIds: List<Int>,
    ): List<DeviceModelColor> = graphileClient.query(
        GetDeviceModelColorsByModelIdsQuery(modelIds),
    ).lanteNixExecute().lanteNixData().deviceModelColors
        ?.nodes.orEmpty()
        .map {
            it.deviceModelColorFragment.toDeviceModelColor()
        }

    /**
     * Deletes a capacity by its own id, not by model id and value.
     */
    suspend fun deleteDeviceModelCapacity(
        deviceModelCapacityId: Int,
    ) {
        graphileClient.mutation(
            DeleteDeviceModelCapacityMutation(deviceModelCapacityId),
        ).lanteNixExecute()
    }

    /**
     * Reads response.data directly instead of lanteNixData, so a reply with no data yields an
     * empty list here.
     */
    suspend fun getDeviceBrandsByDeviceTypes(deviceTypes: List<DeviceTypes>): List<BookingDbDeviceBrand> {
        val response = graphileClient.query(
            query = GetDeviceBrandsByTypesQuery(deviceTypes = deviceTypes.map { it.name })
        ).lanteNixExecute()
        // Each brand goes through BookingDeviceBrand.toUsableModel, which uses !! on id, name and
        // device type.
        return response.data?.getDeviceBrandsByTypes?.nodes?.map {
            it.bookingDeviceBrand.toUsableModel()
        } ?: emptyList()
    }

    /**
     * Removes the row level security policies for tests on the server side; the result field is a
     * Boolean wrapper.
     */
    suspend fun removeTestsRlsPolicies(): Boolean {
        val response = graphileClient.mutation(
            RemoveTestsRlsPoliciesMutation()
        ).lanteNixExecute()

        // Reads through lanteNixData() rather than the nullable data; a null result field is
        // reported as false, so false does not prove the server refused.
        return response.lanteNixData().removeTestsRlsPolicies?.boolean
            ?: false
    }

    /**
     * Type sent as its enum name, brands as names; like getDeviceBrandsByDeviceTypes, missing data
     * becomes an empty list.
     */
    suspend fun getDeviceModelsByDeviceTypeAndBrands(
        deviceType: DeviceTypes, brands: List<String>
    ): List<DeviceModel> {
        val response = graphileClient.query(
            query = GetDeviceModelsByTypeAndBrandsQuery(
                deviceType = deviceType.name,
                brands = brands
            )
        ).lanteNixExecute()
        // Reads the nullable data directly, bypassing lanteNixData.
        return response.data?.getDeviceModelsByTypeAndBrands?.nodes?.map {
            it.deviceModelFragment.toDeviceModel()
        } ?: emptyList()
    }

    /**
     * Counterpart of removeTestsRlsPolicies with the same mapping of a null result to false.
     */
    suspend fun addTestsRlsPolicies(): Boolean {
        val response = graphileClient.mutation(
            AddTestsRlsPoliciesMutation()
        ).lanteNixExecute()

        return response.lanteNixData().addTestsRlsPolicies?.boolean
            ?: false
    }

    /**
     * Looks up one capacity by model name, brand name and value; the first match or null.
     */
    suspend fun getDeviceModelCapacity(
        modelName: String,
        brandName: String,
        capacity: Int
    ): DeviceModelCapacity? {
        val response = graphileClient.query(
            query = GetDeviceModelCapacityQuery(
                capacity = capacity,
                modelName = modelName,
                brandName = brandName
            )
        ).lanteNixExecute()

        return response.lanteNixData().getDeviceModelCapacity
            ?.nodes?.firstOrNull()
            ?.deviceModelCapacityFragment
            ?.toDeviceModelCapacity()
    }

    /**
     * A mutation is used for a lookup; its results list may contain null entries.
     */
    suspend fun getDeviceInfoByCapacityId(deviceModelCapacityId: Int): DeviceInfo? {
        // Example: results [null, r] give the info for r, and a list of nulls gives null.
        val response = graphileClient.mutation(
            mutation = GetDeviceInfoByCapacityIdMutation(
                modelCapacityId = deviceModelCapacityId
            )
        ).lanteNixExecute()

        // First result that maps to a device info, if any
        return response.lanteNixData().getDeviceInfoByCapacityId
            ?.results
            ?.firstNotNullOfOrNull {
                it?.toDeviceInfo()
            }
    }

    /**
     * Overload of getAllDeviceModels limited to one type, sent in GraphQL form.
     */
    suspend fun getAllDeviceModels(deviceType: DeviceTypes): List<DeviceModel> {
        val query =
            graphileClient.query(GetDeviceModelsByTypeQuery(deviceModelTypeEnum = deviceType.toGraphQl()))

        val snapshot = query.lanteNixExecute()

        val list =
            snapshot.lanteNixData().deviceModels?.nodes?.map { it.deviceModelFragment.toDeviceModel() }
        return list ?: emptyList()
    }

    /**
     * Paged variant of getOrganizationDeviceModelsByModelIds; a missing connection gives an empty
     * list.
     */
    suspend fun getOrganizationDeviceModelsByModelIds(
        offset: Int,
        limit: Int,
        modelIds: List<Int>,
    ): List<OrganizationDeviceModel> {
        // The explicit ApolloCall type states what lanteNixData will return.
        val query: ApolloCall<GetBatchOrganizationDeviceModelsByModelIdsQuery.Data> =
            graphileClient.query(
                GetBatchOrganizationDeviceModelsByModelIdsQuery(
                    offset = offset,
                    limit = limit,
                    modelIds = modelIds
                )
            )

        val snapshot = query.lanteNixExecute()

        val list =
            snapshot.lanteNixData().organizationRelationshipDeviceModels?.nodes?.map {
                it.organizationRelationshipDeviceModelFragment.toOrganizationDeviceModel()
            }

        return list ?: emptyList()
    }

    /**
     * Pages through all capacities; the offset and limit are passed to the server as given.
     */
    suspend fun getAllCapacities(
        offset: Int, limit: Int
    ): List<DeviceModelCapacity> {
        val snapshot =
            graphileClient.query(GetAllDeviceCapacitiesByBatchQuery(offset = offset, limit = limit))
                .lanteNixExecute()

        val list =
            snapshot.lanteNixData().deviceModelCapacities?.nodes?.map { it.deviceModelCapacityFragment.toDeviceModelCapacity() }
                ?: emptyList()

        return list
    }

    /**
     * Upserts one price row keyed by organization, type, brand, model name and issue text; the
     * type is sent as its enum name.
     */
    suspend fun insertOrUpdateOrganizationRelationshipDeviceIssuePrice(
        organizationId: Int,
        deviceType: DeviceTypes,
        brandId: Int,
        modelName: String,
        issue: String,
        price: Double,
        active: Boolean,
    ): Boolean {
        val call = graphileClient.mutation(
            InsertOrUpdateOrganizationRelationshipIssuesPricesMutation(
                organizationId, deviceType.name, brandId, modelName, issue, price, active
            )
        )

        val response = call.lanteNixExecute()

        // The !! throws when the mutation payload is missing; the inner list itself may be null.
        val result =
            response.lanteNixData().insertOrUpdateOrganizationRelationshipIssuesPrices!!.insertOrUpdateOrganizationRelationshipIssuesPricesPayload.organizationRelationshipDeviceBrandModelIssuesPrices

        // True when at least one row came back; a null or empty list gives false.
        return !result.isNullOrEmpty()
    }

    /**
     * Every price row of the organization, converted with brand!!, so a row without a brand
     * throws.
     */
    suspend fun getOrganizationRelationshipDeviceIssuePricesByOrganizationId(organizationId: Int): List<OrganizationDeviceIssuePriceModel> {
        val query =
            graphileClient.query(
                GetOrganizationRelationShipDeviceBrandModelIssuesPricesByOrganizationIdQuery(
                    organizationId = organizationId
                )
            )

        val response = query.lanteNixExecute()

        return response.lanteNixData().organizationRelationshipDeviceBrandModelIssuesPrices?.nodes?.map { it.organizationRelationShipDeviceBrandModelIssuePrice.toUsableModel() }
            ?: emptyList()
    }

    /**
     * The server returns plain type names here, not enum values.
     */
    suspend fun getOrganizationDeviceTypesByIssuePrices(organizationId: Int): List<String> {
        val apolloResponse = graphileClient.query(
            GetOrganizationDeviceTypesByIssuePricesQuery(
                organizationId = organizationId
            )
        ).lanteNixExecute()


        val list = apolloResponse.lanteNixData().getOrganizationDeviceTypesByIssuePrices?.nodes ?: emptyList()
        return list.map {
            // Null entries become empty strings, so the list keeps its length: [\"PHONE\", null]
            // becomes [\"PHONE\", \"\"].
            it ?: ""
        }
    }

    /**
     * Brands that have issue prices for the type; each item carries type and brand, without model
     * or issue.
     */
    suspend fun getOrganizationDeviceBrandsByIssuePrices(organizationId: Int, deviceType: DeviceTypes):
            List<OrganizationDeviceIssuePriceModel> {
        val apolloResponse = graphileClient.query(
            GetOrganizationDeviceBrandsByIssuePricesQuery(
                organizationId = organizationId,
                deviceType = deviceType.name
            )
        ).lanteNixExecute()

        val list = apolloResponse.lanteNixData().getOrganizationDeviceBrandsByIssuePrices?.nodes ?: emptyList()
        return list.map { it.organizationDeviceBrandByIssuePrice.toUsableModel() }
    }

    /**
     * Same idea one level down: models of a brand that have issue prices.
     */
    suspend fun getOrganizationDeviceModelsByIssuePrices(
        organizationId: Int,
        deviceType: DeviceTypes,
        brandId: Int): List<OrganizationDeviceIssuePriceModel> {

        val apolloResponse = graphileClient.query(
            GetOrganizationDeviceModelsByIssuePricesQuery(
                organizationId = organizationId,
                deviceType = deviceType.name,
                brandId = brandId
            )
        ).lanteNixExecute()

        val list = apolloResponse.lanteNixData().getOrganizationDeviceModelsByIssuePrices?.nodes ?: emptyList()
        return list.map { it.organizationDeviceModelByIssuePrice.toUsableModel() }
    }

    /**
     * Type is sent in GraphQL form here, unlike the three sibling methods that send enum names.
     */
    suspend fun getOrganizationDeviceIssuesPrices(
        organizationId: Int,
        deviceType: DeviceTypes,
        brandId: Int,
        modelName: String): List<OrganizationDeviceIssuePriceModel> {

        val apolloResponse = graphileClient.query(
            GetOrganizationDeviceIssuePricesQuery(
                organizationId = organizationId,
                deviceType = deviceType.toGraphQl(),
                brandId = brandId,
                modelName = modelName
            )
        ).lanteNixExecute()

        val list = apolloResponse.lanteNixData().organizationRelationshipDeviceBrandModelIssuesPrices?.nodes ?: emptyList()
        return list.map { it.organizationRelationShipDeviceBrandModelIssuePrice.toUsableModel() }
    }
}

/**
 * Keeps only id and name of the brand fragment.
 */
fun DeviceBrandFragment.toDeviceBrand() = DeviceBrand(id , name)

/**
 * Reads the nested colors connection, so the query must select it; the brand name is null when the
 * brand is not loaded.
 */
fun DeviceModelFragment.toDeviceModel() : DeviceModel {
    val colorName: List<String> = deviceModelColorsByModelId.nodes.map {
        it.name
    }
    // Example: \"A2482,A2631\" becomes [\"A2482\", \"A2631\"]; spaces are kept, so \"A1, A2\"
    // gives \" A2\" with a leading space.
    val modelsModel = modelNumbers.split(",")
    return DeviceModel(id = id, brandId = brandId, name = name, type = type.toClientSide(), sortOrder= sortOrder, modelNumbers = modelsModel, brandName = brand?.name, colors = colorName)
}

/**
 * Search variant: same splitting as toDeviceModel, but no color names are read and an empty list
 * goes in the last position.
 */
fun DeviceModelSearchFragment.toSearchDeviceModel() = DeviceModel(
    id = id,
    brandId = brandId,
    name = name,
    type = type.toClientSide(),
    sortOrder = sortOrder,
    modelNumbers = modelNumbers.split(","),
    brandName = brand?.name,
    listOf()
)

/**
 * A missing linked model gives an empty model name instead of null.
 */
fun DeviceModelCapacityFragment.toDeviceModelCapacity() = DeviceModelCapacity(
    id,
    modelId,
    model?.name ?: "",
    capacity
)

/**
 * Keeps the model id so colors loaded in bulk can be grouped by model.
 */
fun DeviceModelColorFragment.toDeviceModelColor() = DeviceModelColor(
    id,
    modelId,
    name,
    sortOrder
)

/**
 * Positional arguments: reordering fields in DeviceReviewAdvertising would silently shift values
 * here; insights are not attached.
 */
fun DeviceReviewAdvertisingFragment.toDeviceReviewAdvertising() = DeviceReviewAdvertising(
        this.id,
        this.type.toClientSide(),
        this.name,
        this.transitionTime,
        this.backgroundPath,
        this.assetPath,
        this.assetHoverPath,
        this.url,
        this.active
        )

/**
 * Attaches every insight of every store; see toDeviceReviewAdvertisingWithInsights for the
 * single-store form.
 */
fun DeviceReviewAdvertisingFragment.toDeviceReviewAdvertisingAdmin(): DeviceReviewAdvertisingAdmin {
    val insights = this.deviceReviewAdvertisingInsightsByAdvertisingId.nodes.map {
        it.deviceReviewAdvertisingInsightFragment.toDeviceReviewAdvertisingInsight()
    }
    return DeviceReviewAdvertisingAdmin(
        this.id,
        this.type.toClientSide(),
        this.name,
        this.transitionTime,
        this.backgroundPath,
        this.assetPath,
        this.assetHoverPath,
        this.url,
        this.active,
        insights
    )
}

/**
 * Keeps only one insight, the first for the given store.
 */
fun DeviceReviewAdvertisingFragment.toDeviceReviewAdvertisingWithInsights(storeId: Int): DeviceReviewAdvertising {
    // Example: insights for stores 3 and 7 with storeId 7 attach store 7's insight; storeId 9
    // attaches null.
    val insights = this.deviceReviewAdvertisingInsightsByAdvertisingId.nodes.map {
        it.deviceReviewAdvertisingInsightFragment.toDeviceReviewAdvertisingInsight()
    }.filter { it.storeId == storeId }.firstOrNull()
    return DeviceReviewAdvertising(
        this.id,
        this.type.toClientSide(),
        this.name,
        this.transitionTime,
        this.backgroundPath,
        this.assetPath,
        this.assetHoverPath,
        this.url,
        this.active,
        insights
    )
}

/**
 * Copies the counts as stored; nothing is summed here.
 */
fun DeviceReviewAdvertisingInsightFragment.toDeviceReviewAdvertisingInsight() = DeviceReviewAdvertisingInsight(
    this.id,
    this.storeId,
    this.advertisingId,
    this.views,
    this.clicks)

/**
 * Mostly positional: the order must match DeviceBasicInfo's constructor, while the last three
 * fields are named.
 */
fun DeviceTestBasicInfoFragment.toDeviceBasicInfo() = DeviceBasicInfo(
    udid,
    brand,
    deviceName,
    modelName,
    memory,
    carrier,
    carrierLockStatus,
    carrierLockStatus2,
    carrier2,
    modelNumber,
    variant,
    mpn,
    buildVersion,
    totalMemory,
    availableMemory,
    productionDate,
    imei,
    imei2,
    serialNumber,
    color,
    enclosureColor,
    bands,
    salesRegion = salesRegion,
    osVersion = osVersion,
    carrierLockStatusFromApi = carrierLockStatusFromApi,
)

/**
 * dataWipe and rooted arrive as text; only a case-insensitive \"true\" gives true, so \"TRUE\" is
 * true while null or \"yes\" is false.
 */
fun DeviceTestStatusInfoFragment.toDeviceTestStatusInfo() = DeviceStatusInfo(
    activationState,
    simTray,
    simCard,
    simTray2,
    simCard2,
    dataWipe?.lowercase() == "true",
    rooted?.lowercase() == "true",
    deviceMode
)

/**
 * Positional copy of the battery fields in constructor order.
 */
fun DeviceTestBatteryInfoFragment.toDeviceTestBatteryInfo() = DeviceBatteryStatusInfo(
    temperature,
    batteryLevel,
    chargedTimes,
    lastUpdated,
    chargeMode,
    status,
    batteryHealth
)

/**
 * Positional copy of the lock flags in constructor order.
 */
fun DeviceTestAccountLocksInfoFragment.toDeviceTestAccountLocksInfo() = DeviceAccountLocksInfo(
    MDM,
    profileInstalled,
    passcode,
    activationLock,
    iCloud,
    FMIP,
    google
)

/**
 * Counts plus one field per internal component, in constructor order.
 */
fun DeviceTestInternalDiagnosticInfoFragment.toDeviceTestInternalDiagnosticInfo() =
    DeviceInternalDiagnosticsInfo(
        totalTests,
        totalSucceededTest,
        bluetoothIC,
        wifiIC,
        frontCameraIC,
        backCameraIC,
        accelGyroIC,
        ambientLightIC,
        multiTouchIC,
        nfcIC,
        biometricsIC,
        tristarIC,
        frontIRCameraIC,
        frontIRProjectorIC,
        telephotoCameraIC,
        ultraWideCameraIC,
        gps
    )

/**
 * Counts plus one field per external check, in constructor order.
 */
fun DeviceTestExternalDiagnosticInfoFragment.toDeviceTestExternalDiagnosticInfo() =
    DeviceExternalDiagnosticsInfo(
        totalTests,
        totalSucceededTest,
        volumeUp,
        volumeDown,
        powerButton,
        touchscreen,
        proximity,
        audioJack,
        homeButton,
        ringerOn,
        ringerOff,
        actionButton,
        captureButton,
        faceId,
        faceIdDescription,
        touchId,
        mic,
        accelGyro,
        hallEffect,
        buttonEvent,
        buttonValue,
        wirelessCharge,
        other,
        otherDescription,
        faceUnlock,
        fingerprint,
        lateralButton,
        gps
    )

/**
 * Missing camera results default to the text \"TESTING\"; every other field is copied as is.
 */
fun DeviceTestManualInfoFragment.toDeviceTestManualInfo() = DeviceManualDiagnosticsInfo(
    totalTests,
    totalSucceededTest,
    vibrator,
    speaker,
    lcd,
    wirelessCharging,
    touchscreen,
    ledFlash,
    mic,
    frontCamera ?: "TESTING",
    backCamera ?: "TESTING"
)

/**
 * Each part carries a status, a factory serial and a current serial, in that order.
 */
fun DeviceTestPartsVerificationInfoFragment.toDeviceTestPartsVerificationInfo() =
    DevicePartsVerificationInfo(
        fingerPrint,
        fingerPrintFactorySerialNumber,
        fingerPrintSerialNumber,
        frontCamera,
        frontCameraFactorySerialNumber,
        frontCameraSerialNumber,
        backCamera,
        backCameraFactorySerialNumber,
        backCameraSerialNumber,
        battery,
        batteryFactorySerialNumber,
        batterySerialNumber,
        screen,
        screenFactorySerialNumber,
        screenSerialNumber
    )

/**
 * Four option flags copied in constructor order.
 */
fun DeviceTestOptionsInfoFragment.toDeviceTestOptionsInfo() = DeviceOptionsInfo(
    isActivated,
    isAssistiveTouchEnabled,
    isLanguageSpanish,
    isLanguageEnglish
)

/**
 * Buttons arrive as comma separated text: \"power,volumeUp\" becomes [\"power\", \"volumeUp\"],
 * and null becomes an empty list.
 */
fun DeviceTestCapabilitiesInfoFragment.toDeviceTestCapabilitiesInfo() = DeviceCapabilitiesInfo(
    hasTelephony,
    hasVolumeButtons,
    hasAmbientLightSensor,
    hasVibrator,
    hasMic,
    hasWirelessCharge,
    hasLedFlash,
    hasBattery,
    hasAccelGyro,
    hasProximitySensor,
    hasNfc,
    has3DTouch,
    hasFrontCamera,
    hasBackCamera,
    hasScreen,
    hasSpeaker,
    hasAudioJack,
    isDualSim,
    deviceType,
    hasTouchId,
    hasFaceId,
    hasRingerSwitch,
    hasActionButton,
    hasCaptureButton,
    hasMagneticSensor,
    hasTristar,
    hasFrontIRCamera,
    hasFrontIRProjector,
    hasHomeButton,
    hasTelephotoCamera,
    hasUltraWideCamera,
    buttons?.split(",") ?: listOf(),
    osNotSupported,
    sim1IsEmbedded,
    sim2IsEmbedded,
    hasFingerprint,
    hasFaceUnlock,
    hasLateralButton,
    hasPermissionMonitoring,
    hasUsbDebugSecurity
)

/**
 * testId, storeId, isGood and comments are copied; the last argument is always the literal true.
 */
fun DeviceTestRatingFragment.toDeviceTestRating() = DeviceTestRating(
    testId,
    storeId,
    isGood,
    comments,
    true
)
/**
 * Chooses the feature from the test's relationships, then builds the subtype matching the test
 * type, filling any missing section with a default instance.
 */
fun DeviceTestFragment.toDeviceTest() : DeviceTest {
    // Only the first relationship of each kind is checked; a single link is enough.
    val checkinTests = checkinTestRelationshipsByTestId.nodes.firstOrNull()
    val tradeInTests = tradeinTestRelationshipsByTestId.nodes.firstOrNull()
    // Order matters: a test linked to both a trade-in and a check-in is labelled BUYBACK; with no
    // links it is DIAGNOSTICS.
    val test: CheckinFeatureTypes = when {
        tradeInTests != null -> CheckinFeatureTypes.BUYBACK
        checkinTests != null -> CheckinFeatureTypes.CHECK_INS
        else -> CheckinFeatureTypes.DIAGNOSTICS
    }

    // The when has no else branch, so adding a DeviceTestTypes entry requires a new branch here.
    return when (type.toClientSide()) {
        // Android tests carry no parts verification or options sections.
        DeviceTestTypes.ANDROID -> {
            // Each missing section falls back to its no-argument constructor, so callers never see
            // null sections; only the rating may stay null.
            val basicInfo = deviceTestBasicInfoByTestId?.deviceTestBasicInfoFragment?.toDeviceBasicInfo() ?: DeviceBasicInfo()

            val deviceStatus = deviceTestStatusInfoByTestId?.deviceTestStatusInfoFragment?.toDeviceTestStatusInfo() ?: DeviceStatusInfo()

            val batteryInfo = deviceTestBatteryInfoByTestId?.deviceTestBatteryInfoFragment?.toDeviceTestBatteryInfo() ?: DeviceBatteryStatusInfo()

            val accountLocks = deviceTestAccountLocksInfoByTestId?.deviceTestAccountLocksInfoFragment?.toDeviceTestAccountLocksInfo() ?: DeviceAccountLocksInfo()

            val internalDiagnostics = deviceTestInternalDiagnosticInfoByTestId?.deviceTestInternalDiagnosticInfoFragment?.toDeviceTestInternalDiagnosticInfo() ?: DeviceInternalDiagnosticsInfo()

            val externalDiagnostics = deviceTestExternalDiagnosticInfoByTestId?.deviceTestExternalDiagnosticInfoFragment?.toDeviceTestExternalDiagnosticInfo() ?: DeviceExternalDiagnosticsInfo()

            val manualDiagnostics = deviceTestManualInfoByTestId?.deviceTestManualInfoFragment?.toDeviceTestManualInfo() ?: DeviceManualDiagnosticsInfo()

            val capabilities = deviceTestCapabilitiesInfoByTestId?.deviceTestCapabilitiesInfoFragment?.toDeviceTestCapabilitiesInfo() ?: DeviceCapabilitiesInfo()

            // Rating is the one section left null when absent.
            val rating = deviceTestRatingByTestId?.deviceTestRatingFragment?.toDeviceTestRating()

            DeviceTest.Android(
                id = id,
                storeId = storeId,
                uuid = uuid,
                date = createdOn,
                deviceType = deviceType.toClientSide(),
                testType = type.toClientSide(),
                status = status.toClientSide(),
                totalIssuesFound = totalIssuesFound,
                totalEmptyKeys = totalEmptyKeys,
                test = test,
                rating = rating,
                deviceBasicInfo = basicInfo,
                deviceStatusInfo = deviceStatus,
                deviceBatteryStatusInfo = batteryInfo,
                deviceAccountLocksInfo = accountLocks,
                deviceInternalDiagnosticsInfo = internalDiagnostics,
                deviceExternalDiagnosticsInfo = externalDiagnostics,
                deviceManualDiagnosticsInfo = manualDiagnostics,
                deviceCapabilitiesInfo = capabilities,
            )
        }
        // Same sections as Android plus parts verification and options.
        DeviceTestTypes.IOS -> {
            val basicInfo = deviceTestBasicInfoByTestId?.deviceTestBasicInfoFragment?.toDeviceBasicInfo() ?: DeviceBasicInfo()

            val deviceStatus = deviceTestStatusInfoByTestId?.deviceTestStatusInfoFragment?.toDeviceTestStatusInfo() ?: DeviceStatusInfo()

            val batteryInfo = deviceTestBatteryInfoByTestId?.deviceTestBatteryInfoFragment?.toDeviceTestBatteryInfo() ?: DeviceBatteryStatusInfo()

            val accountLocks = deviceTestAccountLocksInfoByTestId?.deviceTestAccountLocksInfoFragment?.toDeviceTestAccountLocksInfo() ?: DeviceAccountLocksInfo()

            val internalDiagnostics = deviceTestInternalDiagnosticInfoByTestId?.deviceTestInternalDiagnosticInfoFragment?.toDeviceTestInternalDiagnosticInfo() ?: DeviceInternalDiagnosticsInfo()

            val externalDiagnostics = deviceTestExternalDiagnosticInfoByTestId?.deviceTestExternalDiagnosticInfoFragment?.toDeviceTestExternalDiagnosticInfo() ?: DeviceExternalDiagnosticsInfo()

            val manualDiagnostics = deviceTestManualInfoByTestId?.deviceTestManualInfoFragment?.toDeviceTestManualInfo() ?: DeviceManualDiagnosticsInfo()

            val capabilities = deviceTestCapabilitiesInfoByTestId?.deviceTestCapabilitiesInfoFragment?.toDeviceTestCapabilitiesInfo() ?: DeviceCapabilitiesInfo()

            // iOS-only section, defaulted like the others.
            val partsVerification = deviceTestPartsVerificationInfoByTestId?.deviceTestPartsVerificationInfoFragment?.toDeviceTestPartsVerificationInfo() ?: DevicePartsVerificationInfo()

            val options = deviceTestOptionsInfoByTestId?.deviceTestOptionsInfoFragment?.toDeviceTestOptionsInfo() ?: DeviceOptionsInfo()

            val rating = deviceTestRatingByTestId?.deviceTestRatingFragment?.toDeviceTestRating()
            DeviceTest.IOS(
                id = id,
                storeId = storeId,
                uuid = uuid,
                date = createdOn,
                deviceType = deviceType.toClientSide(),
                testType = type.toClientSide(),
                status = status.toClientSide(),
                totalIssuesFound = totalIssuesFound,
                totalEmptyKeys = totalEmptyKeys,
                test = test,
                rating = rating,
                deviceBasicInfo = basicInfo,
                deviceStatusInfo = deviceStatus,
                deviceBatteryStatusInfo = batteryInfo,
                deviceAccountLocksInfo = accountLocks,
                deviceInternalDiagnosticsInfo = internalDiagnostics,
                deviceExternalDiagnosticsInfo = externalDiagnostics,
                deviceManualDiagnosticsInfo = manualDiagnostics,
                deviceCapabilitiesInfo = capabilities,
                devicePartsVerificationInfo = partsVerification,
                deviceOptionsInfo = options
            )
        }
        // Manual tests read only the manual form; every form field is null when the form row is
        // missing.
        DeviceTestTypes.MANUAL -> {
            // No totals or diagnostic sections exist for manual tests.
            DeviceTest.Manual(
                id = id,
                storeId = storeId,
                uuid = uuid,
                date = createdOn,
                deviceType = deviceType.toClientSide(),
                testType = type.toClientSide(),
                status = status.toClientSide(),
                test = test,
                deviceId = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceId,
                deviceBrand = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceBrand,
                deviceModel = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceModel,
                deviceDescription = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceDescription,
                deviceColor = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceColor,
                deviceIssues = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceIssues,
                deviceBatteryRange = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceBatteryRange,
                comments = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.comments,
                devicePhoneCarrier = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.devicePhoneCarrier
            )
        }
    }
}


/**
 * The type maps to its client enum; openField is copied as is.
 */
fun CheckinDeviceConfigurationsFragment.toDeviceBrandConfiguration() = DeviceBrandConfiguration(
    brandId = this.brandId,
    type = this.type.toClientSide(),
    openField = this.openField
)

/**
 * Only the organization and model ids are kept.
 */
fun OrganizationRelationshipDeviceModelFragment.toOrganizationDeviceModel() = OrganizationDeviceModel(
    orgId = organizationId,
    modelId = modelId
)

/**
 * A null price forces ignorePrice to true: price null with ignorePrice false yields true; price
 * 50.0 keeps the stored flag.
 */
fun OrganizationStoreDeviceIssuePriceByModelFragment.toUsableModel() = DeviceIssuePricing(
    storeId = this.storeId,
    modelId = this.modelId,
    modelName = this.model?.name,
    issueId = this.issueId,
    issueName = this.issue?.name,
    price = this.price,
    ignorePrice = if (this.price == null) true else this.ignorePrice
)


/**
 * Every id and name is forced with !!, so one incomplete row throws. ignorePrice is true when
 * price is null, otherwise the stored flag, or true when that is null.
 */
fun OrganizationStoreDevicesDataFragment.toUsableModel() = DeviceDataBookingManager(
    deviceTypeName = this.deviceTypeName!!,
    brandId = this.brandId!!,
    brandName = this.brandName!!,
    modelId = this.modelId!!,
    modelName = this.modelName!!,
    issueId = this.issueId!!,
    issueName = this.issueName!!,
    price = this.price,
    ignorePrice = if (this.price == null) true else this.ignorePrice ?: true,
    sortOrder = this.sortOrder
)


/**
 * Every field reads model through !!, so a relationship without a model throws.
 */
fun OrganizationStoreDeviceModelsFragment.toUsableModel() = DeviceModel(
    id = this.model!!.id,
    brandId = this.model!!.brandId,
    name = this.model!!.name,
    type = this.model!!.type.toClientSide(),
    sortOrder = this.model!!.sortOrder,
    modelNumbers = this.model!!.modelNumbers.split(",")
)

/**
 * Shared conversion for issues read through DeviceIssueFragment.
 */
fun DeviceIssueFragment.toUsableModel() = DeviceIssue(
    id = this.id,
    name = this.name,
    type = this.type.toClientSide()
)


/**
 * Missing names become empty strings, and the capacity is turned into text with toString().
 */
fun GetDeviceInfoByCapacityIdMutation.Result.toDeviceInfo() = DeviceInfo(
    brandName = this.brandName ?: "",
    modelName = this.modelName ?: "",
    capacityName = this.capacity.toString()
)

/**
 * All three fields go through !!, so an incomplete brand row throws.
 */
fun BookingDeviceBrand.toUsableModel() = BookingDbDeviceBrand(
    id = this.id!!,
    name = this.name!!,
    deviceTypes = DeviceTypes.toEnumType(this.deviceType!!)
)

/**
 * brand!! makes a row without a brand throw; the type comes from toClientSide.
 */
fun OrganizationRelationShipDeviceBrandModelIssuePrice.toUsableModel() = OrganizationDeviceIssuePriceModel(
    deviceTypes = this.deviceType.toClientSide(),
    brandId = this.brandId,
    brandName = this.brand!!.name,
    modelName = this.modelName,
    issue = this.issue,
    price = this.price,
    active = this.active
)

/**
 * Brand-level price entry: the type name must be present and convert with toDeviceTypes, and the
 * brand id must be present; the model and issue are not set.
 */
fun OrganizationDeviceBrandByIssuePrice.toUsableModel() = OrganizationDeviceIssuePriceModel(
    deviceTypes = this.deviceTypeName!!.toDeviceTypes(),
    brandId = this.brandId!!,
    brandName = this.brandName
)

/**
 * Same as the brand form plus the model name.
 */
fun OrganizationDeviceModelByIssuePrice.toUsableModel() = OrganizationDeviceIssuePriceModel(
    deviceTypes = this.deviceTypeName!!.toDeviceTypes(),
    brandId = this.brandId!!,
    brandName = this.brandName,
    modelName = this.modelName
)
