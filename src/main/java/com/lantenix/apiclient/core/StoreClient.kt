/*
 * Wraps the GraphQL API for stores and their hours, holidays, permissions, invites, printer
 * settings, cash drawers, review info and till expenses. Each StoreClient method builds one
 * generated query or mutation object, sends it through the client held by GraphileApiClient, calls
 * lanteNixExecute and then usually lanteNixData on the response, and maps the returned fragments
 * into client model types. The top-level extension functions at the end of the file do that
 * fragment-to-model mapping and are shared by the methods above them. The three review getters
 * page through results 500 rows at a time; every other method sends a single request. The class
 * holds no state besides the injected GraphileApiClient, so its methods can be called in any
 * order.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.client.model.core.FeaturePermission
import com.lantenix.client.model.core.StoreHolidayHour
import com.lantenix.client.model.core.StoreHour
import com.lantenix.client.model.core.StorePermission
import com.lantenix.client.model.core.StorePrinterSettings
import com.lantenix.client.model.core.StoreReviewInfo
import com.lantenix.client.model.core.StoreTillCount
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.core.UserStoreInvite
import com.lantenix.client.model.core.toGraphQl
import com.lantenix.client.model.payment.StoreCashDrawer
import com.lantenix.service.graphql.CreateOrUpdateStorePrinterSettingsMutation
import com.lantenix.service.graphql.CreateStoreHolidayMutation
import com.lantenix.service.graphql.DeleteStoreHolidayMutation
import com.lantenix.service.graphql.DeleteStorePermissionMutation
import com.lantenix.service.graphql.DeleteUserStoreInviteMutation
import com.lantenix.service.graphql.GetFeaturePermissionsBatchQuery
import com.lantenix.service.graphql.GetStoreByExternalIdQuery
import com.lantenix.service.graphql.GetStoreByMysqlQuery
import com.lantenix.service.graphql.GetStoreCashDrawersQuery
import com.lantenix.service.graphql.GetStoreFeaturesQuery
import com.lantenix.service.graphql.GetStoreHolidaysByStoreQuery
import com.lantenix.service.graphql.GetStoreHolidaysQuery
import com.lantenix.service.graphql.GetStoreHoursByStoresQuery
import com.lantenix.service.graphql.GetStoreHoursQuery
import com.lantenix.service.graphql.GetStorePermissionsBatchQuery
import com.lantenix.service.graphql.GetStoreQuery
import com.lantenix.service.graphql.GetStoreReviewByStoreIdQuery
import com.lantenix.service.graphql.GetStoresBatchQuery
import com.lantenix.service.graphql.GetStoresByExternalsIdsQuery
import com.lantenix.service.graphql.GetStoresByIdQuery
import com.lantenix.service.graphql.GetStoresByOrganizationIdQuery
import com.lantenix.service.graphql.GetStoresBySqlIdQuery
import com.lantenix.service.graphql.GetStoresByUserQuery
import com.lantenix.service.graphql.GetStoresQuery
import com.lantenix.service.graphql.GetStoresReviewByOrganizationIdQuery
import com.lantenix.service.graphql.GetStoresReviewByStoresIdsQuery
import com.lantenix.service.graphql.GetStoresReviewQuery
import com.lantenix.service.graphql.GetStoresWithoutTimezoneQuery
import com.lantenix.service.graphql.GetUserStoreInvitesQuery
import com.lantenix.service.graphql.InsertOrUpdateFirebaseStoreMutation
import com.lantenix.service.graphql.InsertOrUpdateStoreHourMutation
import com.lantenix.service.graphql.InsertOrUpdateStoreMutation
import com.lantenix.service.graphql.InsertOrUpdateStorePermissionMutation
import com.lantenix.service.graphql.InsertOrUpdateUserPermissionsMutation
import com.lantenix.service.graphql.SearchStoreExpensesQuery
import com.lantenix.service.graphql.UpdateStoreExternalIdMutation
import com.lantenix.service.graphql.UpdateStoreHolidayMutation
import com.lantenix.service.graphql.UpdateStoreMutation
import com.lantenix.service.graphql.UpdateStoreTaxesMutation
import com.lantenix.service.graphql.UpdateStoreTwilioAccountVerifiedMutation
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import com.lantenix.client.model.core.HourMeridianTypes
import com.lantenix.client.model.core.StoreNote
import com.lantenix.client.model.core.StoreNoteType
import com.lantenix.client.model.core.StoreSocialMediaUrl
import com.lantenix.client.model.core.toClientSide
import com.lantenix.client.model.sites.toClientSide
import com.lantenix.service.graphql.fragment.PaymentCashDrawFragment
import com.lantenix.service.graphql.fragment.SitesSocialMediaUrlFragment
import com.lantenix.service.graphql.fragment.StoreFragment
import com.lantenix.service.graphql.fragment.StoreHolidayFragment
import com.lantenix.service.graphql.fragment.StoreHourFragment
import com.lantenix.service.graphql.fragment.StoreNoteFragment
import com.lantenix.service.graphql.fragment.StorePrinterSettingFragment
import com.lantenix.service.graphql.fragment.StoreReviewInfoFragment
import com.lantenix.service.graphql.fragment.StoreTillCountFragment

/**
 * Stateless facade: the only field is the injected GraphileApiClient, and every method is a
 * suspend function that awaits one or more network round trips.
 */
class StoreClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * A getter rather than a stored value, so each call reads graphileApiClient.graphileClient
     * again and uses whatever client instance it holds at that moment.
     */
    private val graphileClient get() = graphileApiClient.graphileClient

    /**
     * Upserts a store and returns the integer in the insertOrUpdateStore payload. Missing optional
     * fields get defaults before sending: created becomes the current instant, language becomes
     * "en", mysqlId becomes 0 and taxes becomes 0.0. The store must have a country, because
     * country!! throws NullPointerException before any request is made. The trailing integer!!
     * also throws if the payload or its integer is null.
     */
    suspend fun createOrUpdateStore(store: Store): Int {
        return graphileClient.mutation(
            InsertOrUpdateStoreMutation(
                address = store.address,
                address2 = store.address2,
                city_name = store.cityName,
                country_code = store.country!!.code,
                created = store.created ?: Clock.System.now(),
                email = store.email,
                language = store.language ?: "en",
                mysql_id = store.mysqlId ?: 0,
                name = store.name,
                organization_id = store.organizationId,
                phone_number = store.phoneNumber,
                state_name = store.stateName,
                taxes = store.taxes ?: 0.0,
                zip_code = store.postalCode,
                zoneId = store.zoneId,
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateStore?.integer!!
    }

    /**
     * Upserts one permission row from the user, organization and store ids. The result is the
     * payload's boolean, and the !! throws NullPointerException rather than returning false when
     * the payload or the boolean is missing.
     */
    suspend fun createOrUpdateStorePermission(store: StorePermission): Boolean {
        return graphileClient
            .mutation(
                InsertOrUpdateStorePermissionMutation(
                    userId = store.userId,
                    organizationId = store.organizationId,
                    storeId = store.storeId
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateStorePermission
            ?.boolean!!
    }

    /**
     * Every list getter in this class returns an empty list when the connection or its nodes are
     * null. Only errors raised by lanteNixExecute or lanteNixData reach the caller.
     */
    suspend fun getStores(): List<Store> {
        return graphileClient.query(GetStoresQuery()).lanteNixExecute().lanteNixData()
            .stores?.nodes?.map { it.storeFragment.toStore() }
            ?: listOf()
    }

    /**
     * Loads every store whose id is in the list, using GetStoresByIdQuery, and maps each node
     * through StoreFragment.toStore.
     */
    suspend fun getStoresById(ids: List<Int>): List<Store> {
        return graphileClient.query(GetStoresByIdQuery(ids)).lanteNixExecute().lanteNixData()
            .stores?.nodes?.map { it.storeFragment.toStore() }
            ?: listOf()
    }

    /**
     * Returns all stores of one organization, each mapped through StoreFragment.toStore.
     */
    suspend fun getStoresByOrganizationId(organizationId: Int): List<Store> {
        return graphileClient
            .query(GetStoresByOrganizationIdQuery(organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .stores
            ?.nodes
            ?.map { it.storeFragment.toStore() }
            ?: listOf()
    }

    /**
     * Same mapping as getStoresById, but the ids are passed to GetStoresBySqlIdQuery.
     */
    suspend fun getStoresBySqlId(ids: List<Int>): List<Store> {
        return graphileClient.query(GetStoresBySqlIdQuery(ids)).lanteNixExecute().lanteNixData()
            .stores
            ?.nodes
            ?.map { it.storeFragment.toStore() }
            ?: listOf()
    }

    /**
     * Returns null when the store field or its fragment is null; unlike the update methods, it
     * does not throw for a missing store.
     */
    suspend fun getStore(storeId: Int): Store? {
        return graphileClient.query(GetStoreQuery(storeId)).lanteNixExecute().lanteNixData()
            .store?.storeFragment?.toStore()
    }

    /**
     * Lists the store's payment cash drawers, each mapped by
     * PaymentCashDrawFragment.toStoreCashDrawer.
     */
    suspend fun getStoreCashDrawers(storeId: Int): List<StoreCashDrawer> {
        return graphileClient.query(GetStoreCashDrawersQuery(storeId)).lanteNixExecute().lanteNixData()
            .paymentCashDrawers
            ?.nodes
            ?.map { it.paymentCashDrawFragment.toStoreCashDrawer() }
            ?: listOf()
    }

    /**
     * Sends the editable fields of an existing store, keyed by store.id, and returns the store as
     * the server reports it after the update. Unlike createOrUpdateStore, it does not send
     * created, organization, mysqlId or taxes; taxes have their own mutation in updateStoreTaxes.
     * City and state are sent both as names and as ids taken from the nested objects, and the ids
     * are null when those objects are. country!! and the two !! on the response throw
     * NullPointerException when absent.
     */
    suspend fun updateStore(store: Store): Store {
        return graphileClient.mutation(
            UpdateStoreMutation(
                name = store.name,
                address = store.address,
                address2 = store.address2,
                city_name = store.cityName,
                country_code = store.country!!.code,
                email = store.email,
                language = store.language ?: "en",
                phone_number = store.phoneNumber,
                state_name = store.stateName,
                zip_code = store.postalCode,
                zoneId = store.zoneId,
                placeId = store.placeId,
                latitude = store.latitude,
                location = store.location,
                longitude = store.longitude,
                city_id = store.city?.id,
                global_id = store.globalId,
                id = store.id,
                state_id = store.state?.id,
                twilio_account_sid = store.twilioAccountId,
                twilio_auth_token = store.twilioAuthToken,
                twilio_service_sid = store.twilioServiceId,
            )
        ).lanteNixExecute().lanteNixData()
            .updateStore!!.store!!.storeFragment.toStore()
    }

    /**
     * Only lanteNixExecute runs here; lanteNixData is not called and the response is discarded, so
     * the caller gets no value back.
     */
    suspend fun updateStoreTaxes(storeId: Int, taxes: Double) {
        graphileClient.mutation(UpdateStoreTaxesMutation(storeId = storeId, taxes = taxes))
            .lanteNixExecute()
    }

    /**
     * Upserts a store keyed by store.firebaseId, sent as uid, and returns the payload's integer.
     * No defaults are filled in here, unlike createOrUpdateStore, and neither created, language,
     * mysqlId nor taxes is sent. country!! and integer!! throw NullPointerException when null.
     */
    suspend fun createOrUpdateStoreFromFirebase(store: Store): Int {
        return graphileClient.mutation(
            InsertOrUpdateFirebaseStoreMutation(
                address = store.address,
                address2 = store.address2,
                city_name = store.cityName,
                country_code = store.country!!.code,
                email = store.email,
                name = store.name,
                organization_id = store.organizationId,
                phone_number = store.phoneNumber,
                state_name = store.stateName,
                zip_code = store.postalCode,
                zoneId = store.zoneId,
                uid = store.firebaseId,
                city_id = store.city?.id,
                state_id = store.state?.id,
                placeId = store.placeId,
                latitude = store.latitude,
                longitude = store.longitude
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateFirebaseStore?.integer!!
    }

    /**
     * Sets only the external id and returns the updated store; the !! on updateStore and store
     * throw NullPointerException if either is absent in the response.
     */
    suspend fun updateStoreExternalId(storeId: Int, externalId: String): Store {
        return graphileClient.mutation(
            UpdateStoreExternalIdMutation(storeId, externalId)
        ).lanteNixExecute().lanteNixData().updateStore!!.store!!.storeFragment.toStore()
    }

    /**
     * Holidays of all stores, each mapped by StoreHolidayFragment.toStoreHolidayHour.
     */
    suspend fun getStoreHolidays(): List<StoreHolidayHour> {
        return graphileClient.query(GetStoreHolidaysQuery()).lanteNixExecute().lanteNixData()
            .storeHolidays?.nodes?.map { it.storeHolidayFragment.toStoreHolidayHour() }
            ?: listOf()
    }

    /**
     * Same mapping as getStoreHolidays, limited to one store.
     */
    suspend fun getStoreHolidaysByStore(storeId: Int): List<StoreHolidayHour> {
        return graphileClient.query(GetStoreHolidaysByStoreQuery(storeId)).lanteNixExecute().lanteNixData()
            .storeHolidays?.nodes?.map { it.storeHolidayFragment.toStoreHolidayHour() }
            ?: listOf()
    }

    /**
     * Maps the client enums to their GraphQL counterparts with toGraphQl and passes every other
     * field as is; week becomes week_nth, day becomes week_day_nth and weekDay becomes day_name.
     * Returns the created holiday read back from the response, throwing NullPointerException if
     * createStoreHoliday or storeHoliday is null.
     */
    suspend fun createStoreHoliday(holidayHour: StoreHolidayHour): StoreHolidayHour {
        return graphileClient.mutation(
            CreateStoreHolidayMutation(
                month = holidayHour.month,
                name = holidayHour.name,
                store_id = holidayHour.storeId,
                type = holidayHour.type.toGraphQl(),
                week_nth = holidayHour.week,
                week_day_nth = holidayHour.day,
                day_name = holidayHour.weekDay,
                hours_type = holidayHour.hoursType.toGraphQl(),
                opens_at_hour = holidayHour.opensAtHour,
                opens_at_meridian = holidayHour.opensAtMeridian.toGraphQl(),
                opens_at_minutes = holidayHour.opensAtMinutes,
                closes_at_hour = holidayHour.closesAtHour,
                closes_at_meridian = holidayHour.closesAtMeridian.toGraphQl(),
                closes_at_minutes = holidayHour.closesAtMinutes
            )
        ).lanteNixExecute().lanteNixData().createStoreHoliday!!.storeHoliday!!.storeHolidayFragment.toStoreHolidayHour()
    }

    /**
     * Same field mapping as createStoreHoliday, keyed by holidayHour.id; store_id is not sent, so
     * this mutation cannot move a holiday to another store.
     */
    suspend fun updateStoreHoliday(holidayHour: StoreHolidayHour): StoreHolidayHour {
        return graphileClient.mutation(
            UpdateStoreHolidayMutation(
                id = holidayHour.id,
                month = holidayHour.month,
                name = holidayHour.name,
                type = holidayHour.type.toGraphQl(),
                week_nth = holidayHour.week,
                week_day_nth = holidayHour.day,
                day_name = holidayHour.weekDay,
                hours_type = holidayHour.hoursType.toGraphQl(),
                opens_at_hour = holidayHour.opensAtHour,
                opens_at_meridian = holidayHour.opensAtMeridian.toGraphQl(),
                opens_at_minutes = holidayHour.opensAtMinutes,
                closes_at_hour = holidayHour.closesAtHour,
                closes_at_meridian = holidayHour.closesAtMeridian.toGraphQl(),
                closes_at_minutes = holidayHour.closesAtMinutes
            )
        ).lanteNixExecute().lanteNixData().updateStoreHoliday!!.storeHoliday!!.storeHolidayFragment.toStoreHolidayHour()
    }

    /**
     * The response is only passed through lanteNixExecute and then dropped.
     */
    suspend fun deleteStoreHoliday(id: Int) {
        graphileClient.mutation(DeleteStoreHolidayMutation(id)).lanteNixExecute()
    }

    /**
     * Returns the first matching node, or null when none match; any further matches are ignored.
     */
    suspend fun getStoreByMysqlId(id: Int): Store? {
        return graphileClient.query(GetStoreByMysqlQuery(id)).lanteNixExecute().lanteNixData()
            .stores?.nodes?.firstOrNull()
            ?.storeFragment?.toStore()
    }

    /**
     * All four time fields must be non-null, even when isOpen is false, because each !! throws
     * NullPointerException before the request. Meridians are sent as the enum constant name
     * string, not through toGraphQl as the holiday mutations do. The insertOrUpdateStoreHour value
     * is read and then discarded, so the method returns Unit.
     */
    suspend fun createOrUpdateStoreHour(storeHour: StoreHour) {
        graphileClient.mutation(
            InsertOrUpdateStoreHourMutation(
                store_id = storeHour.storeId,
                day = storeHour.day,
                is_open = storeHour.isOpen,
                opens_at_hour = storeHour.opensAtHour!!,
                opens_at_minutes = storeHour.opensAtMinutes!!,
                opens_at_period = storeHour.opensAtMeridian.name,
                closes_at_hour = storeHour.closesAtHour!!,
                closes_at_minutes = storeHour.closesAtMinutes!!,
                closes_at_period = storeHour.closesAtMeridian.name
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateStoreHour
    }

    /**
     * Weekly hours for one store, mapped by StoreHourFragment.toStoreHour.
     */
    suspend fun getStoreHours(storeId: Int): List<StoreHour> {
        return graphileClient.query(GetStoreHoursQuery(storeId)).lanteNixExecute().lanteNixData()
            .storeHours?.nodes?.map { it.storeHourFragment.toStoreHour() } ?: listOf()
    }

    /**
     * Same mapping as getStoreHours for several stores in one request; the results come back as
     * one flat list, and each item carries its storeId so callers can group it.
     */
    suspend fun getStoreHoursByStores(ids: List<Int>): List<StoreHour> {
        return graphileClient.query(GetStoreHoursByStoresQuery(ids)).lanteNixExecute().lanteNixData()
            .storeHours?.nodes?.map { it.storeHourFragment.toStoreHour() } ?: listOf()
    }

    /**
     * Returns the stores selected by GetStoresWithoutTimezoneQuery, mapped the usual way.
     */
    suspend fun getStoresWithoutTimezone(): List<Store> {
        return graphileClient.query(GetStoresWithoutTimezoneQuery()).lanteNixExecute().lanteNixData()
            .stores?.nodes?.map { it.storeFragment.toStore() } ?: listOf()
    }

    /**
     * Walks the user's storePermissions rows and maps each linked store; mapNotNull drops rows
     * whose store or fragment is null, so the result can be shorter than the number of permission
     * rows.
     */
    suspend fun getStoresByUser(userId: String): List<Store> {
        return graphileClient.query(GetStoresByUserQuery(userId)).lanteNixExecute()
            .lanteNixData().storePermissions?.nodes?.mapNotNull { it.store?.storeFragment?.toStore() }
            ?: listOf()
    }

    /**
     * Sends GetStoresByUserQuery and maps its rows exactly as getStoresByUser does, returning
     * Store objects rather than StorePermission rows.
     */
    suspend fun getStorePermissions(userId: String): List<Store> {
        return graphileClient.query(GetStoresByUserQuery(userId)).lanteNixExecute()
            .lanteNixData().storePermissions?.nodes?.mapNotNull { it.store?.storeFragment?.toStore() }
            ?: listOf()
    }

    /**
     * One page of a text search: search, limit and offset go to the server unchanged, and callers
     * page by raising offset themselves.
     */
    suspend fun getStoresBatch(search: String, limit: Int, offset: Int): List<Store> {
        return graphileClient.query(GetStoresBatchQuery(search, limit, offset)).lanteNixExecute().lanteNixData()
            .searchStoresBatch?.nodes?.map { it.storeFragment.toStore() } ?: listOf()
    }

    /**
     * External ids are looked up within one organization; the first match is returned, or null
     * when there is none.
     */
    suspend fun getStoreByExternalId(organizationId: Int, externalId: String): Store? {
        return graphileClient.query(
            GetStoreByExternalIdQuery(
                external_id = externalId,
                organization_id = organizationId
            )
        ).lanteNixExecute().lanteNixData()
            .stores?.nodes?.firstOrNull()?.storeFragment?.toStore()
    }

    /**
     * Bulk form of getStoreByExternalId; ids with no match are simply missing from the result, so
     * its size can differ from externalsIds.
     */
    suspend fun getStoresByExternalIds(organizationId: Int, externalsIds: List<String>): List<Store> {
        return graphileClient.query(
            GetStoresByExternalsIdsQuery(
                external_ids = externalsIds,
                organization_id = organizationId
            )
        ).lanteNixExecute().lanteNixData()
            .stores?.nodes?.map { it.storeFragment.toStore() } ?: listOf()
    }

    /**
     * Maps through StoreReviewInfoFragment.toStore, which throws NullPointerException when the
     * store's country or that country's zoneId is null.
     */
    suspend fun getStoreReviewInfoById(storeId: Int): StoreReviewInfo? {
        return graphileClient.query(GetStoreReviewByStoreIdQuery(storeId)).lanteNixExecute().lanteNixData()
            .store?.storeReviewInfoFragment?.toStore()
    }

    /**
     * Collects every store's review info by paging until the server returns an empty page. For
     * example, 1,200 rows are fetched at offsets 0, 500 and 1000 (500, 500 and 200 rows), and a
     * fourth query at offset 1500 returns nothing and ends the loop.
     */
    suspend fun getAllStoresReview(): List<StoreReviewInfo> {
        // Page size for this loop. offset grows by this fixed amount, not by the number of rows
        // actually returned.
        val batchSize = 500
        var offset = 0
        val entities = mutableListOf<StoreReviewInfo>()

        // A short page does not stop the loop, so one extra request is always made after the last
        // row. A null connection counts as empty and ends the loop.
        while (true) {
            val batch = graphileClient.query(
                GetStoresReviewQuery(
                    limit = batchSize,
                    offset = offset
                )
            ).lanteNixExecute().lanteNixData()
                .stores?.nodes?.map { it.storeReviewInfoFragment.toStore() }
                ?: listOf()

            // This is the only exit from the loop; if the server kept returning rows at any
            // offset, the loop would not end.
            if (batch.isEmpty()) break

            entities.addAll(batch)
            // Advances past the rows just read. Rows inserted or deleted between requests can
            // shift the pages, so a row may be skipped or returned twice.
            offset += batchSize
        }

        return entities
    }

    /**
     * Same 500-row paging as getAllStoresReview, limited to one organization; it ends on the first
     * empty page.
     */
    suspend fun getStoresReviewByOrganizationId(organizationId: Int): List<StoreReviewInfo> {
        val batchSize = 500
        var offset = 0
        val entities = mutableListOf<StoreReviewInfo>()

        while (true) {
            val batch = graphileClient.query(
                GetStoresReviewByOrganizationIdQuery(
                    organization_id = organizationId,
                    limit = batchSize,
                    offset = offset,
                )
            ).lanteNixExecute().lanteNixData()
                .stores?.nodes?.map { it.storeReviewInfoFragment.toStore() }
                ?: listOf()

            if (batch.isEmpty()) break

            entities.addAll(batch)
            offset += batchSize
        }

        return entities
    }

    /**
     * Same paging as getAllStoresReview, limited to the given store ids; an empty id list still
     * sends at least one query.
     */
    suspend fun getStoresReviewByStoreIds(storeIds: List<Int>): List<StoreReviewInfo> {
        val batchSize = 500
        var offset = 0
        val entities = mutableListOf<StoreReviewInfo>()

        while (true) {
            val batch = graphileClient.query(
                GetStoresReviewByStoresIdsQuery(
                    store_ids = storeIds,
                    limit = batchSize,
                    offset = offset
                )
            ).lanteNixExecute().lanteNixData()
                .stores?.nodes?.map { it.storeReviewInfoFragment.toStore() }
                ?: listOf()

            if (batch.isEmpty()) break

            entities.addAll(batch)
            offset += batchSize
        }

        return entities
    }

    /**
     * Lists the check-in features enabled for the store, converting each GraphQL feature value
     * with toClientSide.
     */
    suspend fun getStoreFeatures(storeId: Int): List<CheckinFeatureTypes> {
        return graphileClient.query(
            GetStoreFeaturesQuery(storeId)
        ).lanteNixExecute().lanteNixData().checkinFeaturePermissions?.nodes?.map { it.feature.toClientSide() } ?: emptyList()
    }

    /**
     * One page of feature permissions across stores; limit and offset are passed through
     * unchanged, and callers page by calling again.
     */
    suspend fun getStoreFeaturePermissionsBatch(limit: Int, offset: Int): List<FeaturePermission> {
        return graphileClient
            .query(GetFeaturePermissionsBatchQuery(limit, offset))
            .lanteNixExecute()
            .lanteNixData()
            .searchCheckinFeatureBatch
            ?.nodes
            ?.map {
                // Pairs each row's storeId with its feature converted to the client enum.
                FeaturePermission(
                    it.storeId,
                    it.feature.toClientSide()
                )
            } ?: emptyList()
    }

    /**
     * One page of store permission rows; paging is left to the caller.
     */
    suspend fun getStorePermissionsBatch(limit: Int, offset: Int): List<StorePermission> {
        return graphileClient.query(
            GetStorePermissionsBatchQuery(
                limit = limit,
                offset = offset
            )
        ).lanteNixExecute().lanteNixData().searchStorePermissionsBatch
            ?.nodes
            ?.map {
                // Arguments are positional, in the order userId, organizationId, storeId.
                StorePermission(
                    it.userId,
                    it.organizationId,
                    it.storeId
                )
            } ?: emptyList()
    }

    /**
     * Sends the whole feature list for one user and store. The result is the payload's boolean,
     * and a missing boolean becomes false rather than an error.
     */
    suspend fun insertOrUpdateUserPermissions(
        userId: String,
        storeId: Int,
        permissions: List<CheckinFeatureTypes>
    ): Boolean {
        // Each feature is converted to its GraphQL enum and then to that value's toString form,
        // because the mutation takes a list of strings.
        return graphileClient.mutation(
            InsertOrUpdateUserPermissionsMutation(
                userId = userId,
                storeId = storeId,
                features = permissions.map { it.toGraphQl().toString() }
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateUserPermissions?.boolean ?: false
    }

    /**
     * Lists the pending invites of one store, each mapped by its fragment's toUserStoreInvite.
     */
    suspend fun getUserStoreInvites(storeId: Int): List<UserStoreInvite> {
        return graphileClient.query(GetUserStoreInvitesQuery(storeId)).lanteNixExecute().lanteNixData()
            .userStoreInvites?.nodes?.map { it.userStoreInviteFragment.toUserStoreInvite() } ?: emptyList()
    }

    /**
     * The row is picked by organizationId, storeId and userId together. The response goes through
     * lanteNixData, but its value is discarded.
     */
    suspend fun deleteStorePermission(storePermission: StorePermission) {
        graphileClient.mutation(
            DeleteStorePermissionMutation(
                organizationId = storePermission.organizationId,
                storeId = storePermission.storeId,
                userId = storePermission.userId,
            )
        ).lanteNixExecute().lanteNixData()
    }

    /**
     * Deletes an invite by its string id. lanteNixData runs and its value is discarded.
     */
    suspend fun deleteStoreInvite(id: String) {
        graphileClient.mutation(
            DeleteUserStoreInviteMutation(id = id)
        ).lanteNixExecute().lanteNixData()
    }

    /**
     * Null policy title or text are sent as empty strings. The integer in the response is read and
     * discarded, so callers get nothing back.
     */
    suspend fun createOrUpdateStorePrinterSettings(printerSettings: StorePrinterSettings) {
        graphileClient.mutation(
            CreateOrUpdateStorePrinterSettingsMutation(
                storeId = printerSettings.storeId,
                policyContentActive = printerSettings.policyContentActive,
                policyTitle = printerSettings.policyTitle ?: "",
                policyText = printerSettings.policyText ?: "",
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateStorePrinterSettings?.integer
    }

    /**
     * One page of till and expense records between since and until; offset and limit pass through
     * unchanged, so callers page it themselves.
     */
    suspend fun getStoreExpenses(storeId: Int, since: Instant, until: Instant, offset: Int, limit: Int): List<StoreTillCount> {
        return graphileClient.query(
            SearchStoreExpensesQuery(
                store_id = storeId,
                since = since,
                until = until,
                offset = offset,
                limit = limit
            )
        ).lanteNixExecute().lanteNixData().searchStoreExpenses?.nodes?.map { it.storeTillCountFragment.toStoreTillCount() } ?: emptyList()
    }

    /**
     * Unlike updateStore, every step here uses a safe call, so a missing payload yields null
     * instead of throwing.
     */
    suspend fun updateStoreTwilioAccountVerified(storeId: Int, verified: Boolean): Store? {
        return graphileClient.mutation(
            UpdateStoreTwilioAccountVerifiedMutation(
                storeId = storeId,
                verified = verified
            )
        ).lanteNixExecute().lanteNixData().updateStore?.store?.storeFragment?.toStore()
    }
}

/**
 * Builds the review view of a store. countryZoneId needs both countryByCountry and its zoneId, and
 * either being null throws NullPointerException. The hour and holiday connections are read without
 * null checks, so their nodes lists must be present.
 */
fun StoreReviewInfoFragment.toStore() = StoreReviewInfo(
    id = id,
    organizationId = organizationId,
    externalId = externalId,
    zoneId = zoneId,
    countryZoneId = countryByCountry!!.zoneId!!,
    storeHours = storeHours.nodes.map { it.storeHourFragment.toStoreHour() },
    name = name,
    email = email,
    language = language,
    storeHolidayHours = storeHolidays.nodes.map { it.storeHolidayFragment.toStoreHolidayHour() },
)

/**
 * Main fragment-to-model mapping for stores. Null address2 and location become "", and
 * externalIdFull is externalId or "" when it is null, while externalId keeps its nullable value.
 * Country, city, state and printer settings stay null when their nested objects are absent. The
 * hour, social media, holiday and cash drawer connections are read without null checks, so their
 * nodes lists must be present. Only the first cash drawer's id is kept, or null when the store has
 * none; for example, drawers with ids 7 and 9 give cashDrawerId 7.
 */
fun StoreFragment.toStore() = Store(
    id = id,
    organizationId = organizationId,
    created = creationDate,
    name = name,
    email = email,
    country = countryByCountry?.countryFragment?.toCountry(),
    phoneNumber = phoneNumber,
    address = address,
    address2 = address2 ?: "",
    postalCode = zipCode,
    city = city?.cityFragment?.toCity(),
    state = state?.stateFragment?.toState(),
    cityName = cityName,
    stateName = stateName,
    zoneId = zoneId,
    language = language,
    placeId = placeId,
    latitude = latitude,
    longitude = longitude,
    mysqlId = mysqlId,
    firebaseId = firebaseId,
    taxes = taxes,
    externalId = externalId,
    status = status.toClientSide(),
    location = location ?: "",
    externalIdFull = externalId ?: "",
    storeHours = storeHours.nodes.map { it.storeHourFragment.toStoreHour() },
    socialMediaUrls = sitesSocialMediaUrls.nodes.map { it.sitesSocialMediaUrlFragment.toSocialMediaUrl() },
    storeHolidayHours = storeHolidays.nodes.map { it.storeHolidayFragment.toStoreHolidayHour() },
    cashDrawerId = if (paymentCashDrawers.nodes.isNotEmpty()) paymentCashDrawers.nodes.first().id else null,
    printerSettings = storePrinterSetting?.storePrinterSettingFragment?.toStorePrinterSettings(),
    remainingInTill = remainingInTill,
    twilioAccountId = twilioAccountId,
    twilioAuthToken = twilioAuthToken,
    twilioServiceId = twilioServiceId,
    enabledTwilioNotifications = enabledTwilioNotifications,
    twilioAccountVerified = twilioAccountVerified,
    active = active,
    disabledAt = disabledAt,
    disabledBy = disabledBy
)

/**
 * Copies the link fields unchanged and converts the type with toClientSide.
 */
private fun SitesSocialMediaUrlFragment.toSocialMediaUrl() = StoreSocialMediaUrl(
    id = id,
    storeId = storeId,
    key = key,
    path = path,
    type = type.toClientSide()
)

/**
 * Copies the fields one to one into the client cash drawer model.
 */
private fun PaymentCashDrawFragment.toStoreCashDrawer() = StoreCashDrawer(
    id = id,
    active = active,
    enabled = enabled,
    name = name,
    description = description,
)

/**
 * The fragment's singular opensAtMinute and closesAtMinute fields fill the model's plural minute
 * fields, and the meridians are converted with toClientSide.
 */
private fun StoreHourFragment.toStoreHour() = StoreHour(
    storeId = storeId,
    day = day,
    isOpen = isOpen,
    opensAtHour = opensAtHour,
    opensAtMinutes = opensAtMinute,
    opensAtMeridian = opensAtMeridian.toClientSide(),
    closesAtHour = closesAtHour,
    closesAtMinutes = closesAtMinute,
    closesAtMeridian = closesAtMeridian.toClientSide(),
)

/**
 * A null opening or closing meridian becomes AM rather than null. The fragment's dayWeek fills
 * weekDay, mirroring how createStoreHoliday sends weekDay as day_name.
 */
private fun StoreHolidayFragment.toStoreHolidayHour() = StoreHolidayHour(
    id = id,
    storeId = storeId,
    hoursType = hoursType.toClientSide(),
    opensAtHour = opensAtHour,
    opensAtMinutes = opensAtMinute,
    opensAtMeridian = opensAtMeridian?.toClientSide() ?: HourMeridianTypes.AM,
    closesAtHour = closesAtHour,
    closesAtMinutes = closesAtMinute,
    closesAtMeridian = closesAtMeridian?.toClientSide() ?: HourMeridianTypes.AM,
    type = type.toClientSide(),
    month = month,
    day = day,
    weekDay = dayWeek,
    week = week,
    name = name
)

/**
 * Null policy title or text become empty strings, matching what createOrUpdateStorePrinterSettings
 * sends for nulls.
 */
fun StorePrinterSettingFragment.toStorePrinterSettings() = StorePrinterSettings(
    storeId = storeId,
    policyContentActive = policyContentActive,
    policyTitle = policyTitle ?: "",
    policyText = policyText ?: ""
)

/**
 * userFullName is the first name and last name joined by one space, or null when there is no user.
 * A null part would be inserted literally as the text null by the string template.
 */
fun StoreTillCountFragment.toStoreTillCount() = StoreTillCount(
    id = id,
    storeId = storeId,
    cashDrawerId = cashDrawerId,
    expectedInTill = expectedInTill,
    countedInTill = countedInTill,
    discrepancy = discrepancy,
    deposited = deposited,
    remainingInTill = remainingInTill,
    createdOn = createdOn,
    moneyInOut = moneyInOut,
    expensesType = expensesType.toClientSide(),
    notes = notes,
    userId = user?.id,
    userFullName = if (user != null) "${user!!.firstName} ${user!!.lastName}" else null
)

/**
 * fullName keeps only the non-null parts of the last updater's first and last name, joined by a
 * space and trimmed. A note with only a first name gives just that name, and a note with no
 * updater gives "". A missing email also becomes "".
 */
fun StoreNoteFragment.toStoreNote() = StoreNote(
    id = id,
    note = note,
    storeId = storeId,
    lastUpdateAt = lastUpdateAt,
    lastUpdateBy = lastUpdateBy,
    email = userByLastUpdateBy?.email ?: "",
    fullName = listOfNotNull(
        userByLastUpdateBy?.firstName,
        userByLastUpdateBy?.lastName
    ).joinToString(" ").trim(),
    // Unknown note types fall back to MANUAL
    noteType = try {
        // valueOf needs an exact, case-sensitive match with a constant name, so a value differing
        // only in letter case also falls back. Catching Throwable also covers a failure from any
        // other cause in this call.
        StoreNoteType.valueOf(noteType)
    } catch (e: Throwable) {
        StoreNoteType.MANUAL
    }
)
