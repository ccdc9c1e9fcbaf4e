/*
 * Wraps GraphQL operations on store check-in tickets: creating a ticket, searching active and
 * archived tickets a page at a time, and fetching one ticket by id or by uuid. Each method builds
 * an Apollo query or mutation and runs it on the ApolloClient that GraphileApiClient returns at
 * the time of the call. The reply is unwrapped with lanteNixExecute and lanteNixData. Search and
 * lookup results go through toTicket, while the created ticket is built from the request values.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.DeviceClient
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.CheckinPaymentStatus
import com.lantenix.client.model.checkin.CheckinTicketStatus
import com.lantenix.client.model.core.QueryResponse
import com.lantenix.service.graphql.CreateCheckinTicketMutation
import com.lantenix.service.graphql.GetCheckinTicketByUuidQuery
import com.lantenix.service.graphql.GetCheckinTicketQuery
import com.lantenix.service.graphql.SearchTicketsArchivedQuery
import com.lantenix.service.graphql.SearchTicketsQuery
import com.apollographql.apollo.ApolloClient
import kotlinx.datetime.Instant
import java.util.UUID
import com.lantenix.client.model.checkin.TicketContact
import com.lantenix.client.model.checkin.TicketInventoryItem
import com.lantenix.client.model.checkin.TicketTransactionItem
import com.lantenix.service.graphql.CreateOrUpdateTicketContactMutation
import com.lantenix.service.graphql.DeleteCheckinTicketContactMutation
import com.lantenix.service.graphql.GetAllTicketPaymentsQuery
import com.lantenix.service.graphql.GetInventoryItemsByTicketQuery
import com.lantenix.service.graphql.GetTicketPaymentsQuery
import com.lantenix.service.graphql.InsertOrUpdateTicketInventoryItemMutation
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInCreation
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestRatingMutation
import com.lantenix.service.graphql.GetTicketInventoryItemByIdQuery
import com.lantenix.service.graphql.RemoveTicketInventoryItemMutation
import com.lantenix.service.graphql.UpdateCheckinTagMutation
import com.lantenix.service.graphql.UpdateInventotyItemStockMutation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.atomic.AtomicReference
import kotlinx.datetime.Clock
import com.lantenix.apiclient.device.toDeviceBrand
import com.lantenix.client.model.checkin.CheckInForm
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.GetBrandsByDeviceTypeQuery
import com.lantenix.service.graphql.GetCheckInFormsByIdsQuery
import com.lantenix.service.graphql.GetCheckInQuery
import com.lantenix.service.graphql.GetCheckInsByTicketIdQuery
import com.lantenix.service.graphql.UpdateCheckInStatusDateMutation
import com.lantenix.service.graphql.UpdateCheckinLocationMutation
import com.lantenix.service.graphql.UpdateCheckinStatusMutation
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.device.toClientSide
import com.lantenix.service.graphql.CreateCheckinStatusNotificationMutation
import com.lantenix.service.graphql.GetCheckinsByTicketMutation
import com.lantenix.service.graphql.GetCheckinsMissingNotificationsMutation
import com.lantenix.service.graphql.GetTicketsByCheckinStatusMutation
import com.lantenix.service.graphql.UpdateCheckinEmailNotificationDateMutation
import com.lantenix.service.graphql.UpdateCheckinSmsNotificationDateMutation
import com.lantenix.client.model.checkin.CheckinActivityFeedTypes
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.service.graphql.CreateTicketActivityFeedMutation
import com.lantenix.service.graphql.BulkInsertActivityFeedsMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedAssetLocationMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedCommentMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedDeviceTestMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedNewCheckinMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedPhotosMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedStatusMutation
import com.lantenix.service.graphql.BulkInsertPhotoFilesMutation
import com.lantenix.service.graphql.BulkInsertTicketHashtagsMutation
import com.lantenix.service.graphql.CreateActivityFeedCommentMutation
import com.lantenix.service.graphql.CreateActivityFeedCustomerMutation
import com.lantenix.service.graphql.CreateActivityFeedDeviceTestMutation
import com.lantenix.service.graphql.CreateActivityFeedStatusMutation
import com.lantenix.service.graphql.CreateActivityFeedAssetLocationMutation
import com.lantenix.service.graphql.CreateActivityFeedContactMutation
import com.lantenix.service.graphql.CreateActivityFeedPhotosMutation
import com.lantenix.service.graphql.CreateActivityFeedSerialNumberMutation
import com.lantenix.service.graphql.CreateActivityFeedTagMutation
import com.lantenix.service.graphql.CreateCheckinActivityFeedPaymentMutation
import com.lantenix.service.graphql.CreateActivityFeedLinkSharedMutation
import com.lantenix.service.graphql.CreateActivityFeedNewCheckInMutation
import com.lantenix.service.graphql.CreateActivityFeedPaymentFailedMutation
import com.lantenix.service.graphql.GetTicketActivityFeedQuery
import com.lantenix.service.graphql.SearchActivityFeedsMutation
import com.lantenix.client.model.checkin.CheckInFile
import com.lantenix.service.graphql.GetCheckinRepairsQuery
import com.lantenix.service.graphql.GetTicketCheckinsQuery
import com.lantenix.service.graphql.GetTicketRepairsQuery
import com.lantenix.service.graphql.UpdateActivityFeedCommentMutation
import com.lantenix.service.graphql.UpdateActivityFeedPhotosMutation
import com.lantenix.service.graphql.UpdateFileActivityFeedMutation
import com.lantenix.client.model.checkin.CheckInTicketHashtag
import com.lantenix.service.graphql.CreateOrUpdateTicketMutation
import com.lantenix.service.graphql.CreateTicketHashtagMutation
import com.lantenix.service.graphql.GetTicketHashtagsQuery
import com.lantenix.service.graphql.GetTotalHashtagsQuery
import com.lantenix.service.graphql.UpdateCheckinTicketMutation
import com.lantenix.service.graphql.CreateOrUpdateCheckInsBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateCheckinFormsBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateTicketContactsBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateTicketsBulkMutation
import com.lantenix.service.graphql.GetCheckinsDeviceTestsQuery
import com.lantenix.service.graphql.GetLastActivityFeedQuery
import com.lantenix.service.graphql.UpdateCheckinTicketPaymentStatusMutation
import com.lantenix.client.model.checkin.TicketRepairsTotal
import com.lantenix.service.graphql.CreateCheckinFileMutation
import com.lantenix.service.graphql.DeleteTicketPhotoFileMutation
import com.lantenix.service.graphql.GetLastTicketFileQuery
import com.lantenix.service.graphql.GetLastTicketInventoryItemQuery
import com.lantenix.service.graphql.GetTicketInventoryItemsQuery
import com.lantenix.service.graphql.GetTicketTotalsQuery
import com.lantenix.service.graphql.UpdateTicketsStatusMutation
import com.lantenix.client.model.checkin.DeviceAnalytic
import com.lantenix.client.model.checkin.TicketsAnalytics
import com.lantenix.service.graphql.SearchArchivedTicketsAnalyticsQuery
import com.lantenix.service.graphql.SearchCheckinsAnalyticsQuery
import com.lantenix.service.graphql.SearchDevicesAnalyticsQuery
import com.lantenix.service.graphql.SearchTicketsAnalyticsQuery
import com.lantenix.client.model.checkin.CheckinDiscountTypes
import com.lantenix.service.graphql.ConvertTicketInvoiceToOrderMutation
import com.lantenix.service.graphql.ConvertTicketOrderToInvoiceMutation
import com.lantenix.service.graphql.GetCheckinsByStatusBulkQuery
import com.lantenix.service.graphql.GetCheckinsQuery
import com.lantenix.service.graphql.GetTicketsByStatusQuery
import com.lantenix.service.graphql.UpdateCheckinStatusBulkMutation
import com.lantenix.service.graphql.UpdateCheckinTicketDiscountMutation
import com.lantenix.service.graphql.type.DeviceTestTypes
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.service.graphql.CancelTicketMutation
import com.lantenix.service.graphql.CreateCashPaymentMutation
import com.lantenix.service.graphql.CreateCheckinTicketPaymentRelationshipMutation
import com.lantenix.service.graphql.GetCheckinInventoryItemsBatchQuery
import com.lantenix.service.graphql.GetTicketInventoryItemsBatchQuery
import com.lantenix.service.graphql.GetTicketsBatchQuery
import com.lantenix.service.graphql.UpdateInventoryItemsBulkMutation
import com.lantenix.client.model.checkin.PaymentsSummary
import com.lantenix.client.model.checkin.SalesSummary
import com.lantenix.client.model.core.StoreExpensesTypes
import com.lantenix.service.graphql.CreateCashRefundPaymentMutation
import com.lantenix.service.graphql.CreatePaymentMutation
import com.lantenix.service.graphql.CreateRefundPaymentMutation
import com.lantenix.service.graphql.CreateTillCountMutation
import com.lantenix.service.graphql.GetPaymentsSummaryQuery
import com.lantenix.service.graphql.GetSalesSummaryQuery
import com.lantenix.client.model.checkin.SalesDetail
import com.lantenix.client.model.checkin.TaxSummary
import com.lantenix.service.graphql.GetSalesDetailsQuery
import com.lantenix.service.graphql.GetTaxSummariesQuery
import com.lantenix.service.graphql.GetTicketWithPriceQuery
import com.lantenix.service.graphql.GetTicketsWithPricesNullCustomerQuery
import com.lantenix.service.graphql.GetTicketsWithPricesQuery
import com.lantenix.service.graphql.GetTicketsWithPricesSearchQuery
import com.lantenix.client.model.checkin.PaymentDetail
import com.lantenix.service.graphql.GetCheckInsByStatusQuery
import com.lantenix.service.graphql.GetInvoicedCheckinInventoryItemsQuery
import com.lantenix.service.graphql.GetInvoicedCheckinTicketInventoryItemsQuery
import com.lantenix.service.graphql.GetPaymentDetailsQuery
import com.lantenix.service.graphql.GetTicketStatusAutomationQuery
import com.lantenix.service.graphql.UpdateCheckinTicketInventoryItemCostMutation
import com.lantenix.apiclient.core.toCustomer
import com.lantenix.apiclient.core.toUser
import com.lantenix.apiclient.device.toDeviceTest
import com.lantenix.client.model.checkin.CheckInNotification
import com.lantenix.client.model.checkin.CheckinAnalytic
import com.lantenix.client.model.checkin.TicketAnalytic
import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.payment.PaymentTypes
import com.lantenix.client.model.payment.toClientSide
import com.lantenix.service.graphql.fragment.ActivityFeedFragment
import com.lantenix.service.graphql.fragment.CheckInStatusNotificationFragment
import com.lantenix.service.graphql.fragment.CheckInTicketStatusNotificationFragment
import com.lantenix.service.graphql.fragment.CheckinFileFragment
import com.lantenix.service.graphql.fragment.CheckinFormFragment
import com.lantenix.service.graphql.fragment.CheckinFragment
import com.lantenix.service.graphql.fragment.CheckinLastTestFragment
import com.lantenix.service.graphql.fragment.CheckinTicketContactFragment
import com.lantenix.service.graphql.fragment.CheckinTicketDashboardFragment
import com.lantenix.service.graphql.fragment.CheckinTicketFragment
import com.lantenix.service.graphql.fragment.CheckinTicketInventoryItemFragment
import com.lantenix.service.graphql.fragment.CheckinTicketWithPaymentFragment
import com.lantenix.service.graphql.fragment.PaymentDetailFragment
import com.lantenix.service.graphql.fragment.PaymentSummaryFragment
import com.lantenix.service.graphql.fragment.SalesDetailFragment
import com.lantenix.service.graphql.fragment.SalesSummaryFragment
import com.lantenix.service.graphql.fragment.TaxSummariesFragment
import com.lantenix.service.graphql.fragment.TicketHashtagFragment
import com.lantenix.service.graphql.fragment.TicketPaymentFragment

@Suppress("MagicNumber")
class TicketClient(private val graphileApiClient: GraphileApiClient) {

    internal val deviceClient = DeviceClient(graphileApiClient)

    internal val graphileClient get() = graphileApiClient.graphileClient

    private fun getGraphileClient(): ApolloClient {
        return graphileClient
    }

    /**
     * The dashed UUID form makes this a 12-character hex code, e.g. "1b4e28ba-2fa1" filters to
     * "1b4e28ba2fa1".
     */
    suspend fun createTicket(storeId: Int, taxes: Double?): CheckInTicket? {
        // Short alphanumeric code taken from the first 13 characters of a random UUID
        val uuid = UUID.randomUUID().toString()
            .substring(0, 13)
            .filter { it.isLetterOrDigit() }

        val mutation = CreateCheckinTicketMutation(
            storeId = storeId,
            uuid = uuid,
            taxes = taxes,
        )

        val response = getGraphileClient().mutation(mutation).lanteNixExecute().lanteNixData()

        // Both fields are read through null-safe calls, so a reply without the created ticket
        // gives null here rather than throwing.
        val id = response.createCheckinTicket?.checkinTicket?.id
        val ticketUUID = response.createCheckinTicket?.checkinTicket?.uuid

        // A missing id makes the method return null. A missing uuid becomes an empty string.
        // Status, payment status and archive flag are set here, not read from the reply.
        return id?.let {
            CheckInTicket(
                id = it,
                uuid = ticketUUID ?: "",
                storeId = storeId,
                status = CheckinTicketStatus.OPEN,
                paymentStatus = CheckinPaymentStatus.ORDER,
                taxes = taxes,
                isArchived = false,
            )
        }
    }

    /**
     * first becomes the page limit and offset the number of rows skipped, e.g. first=20, offset=40
     * asks for rows 41 to 60.
     */
    suspend fun getTicketsDashboard(
        storeId: Int,
        search: String,
        statuses: List<Int>,
        paymentStatuses: List<String>,
        since: Instant,
        until: Instant,
        first: Int,
        offset: Int,
    ): QueryResponse<CheckInTicket> {
        val query = SearchTicketsQuery(
            storeId = storeId,
            search = search,
            status = statuses,
            paymentStatus = paymentStatuses,
            createdOnAfter = since,
            createdOnBefore = until,
            offset = offset,
            limit = first,
        )

        val data = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // A reply without searchTickets gives an empty page with a totalCount of 0, not null.
        return QueryResponse(
            results = data.searchTickets?.nodes?.map { it.checkinTicketDashboardFragment.toTicket() } ?: emptyList(),
            totalCount = data.searchTickets?.totalCount ?: 0,
        )
    }

    /**
     * Works like getTicketsDashboard but has no payment-status filter.
     */
    suspend fun getTicketsArchived(
        storeId: Int,
        search: String,
        statuses: List<Int>,
        since: Instant,
        until: Instant,
        first: Int,
        offset: Int,
    ): QueryResponse<CheckInTicket> {
        val query = SearchTicketsArchivedQuery(
            storeId = storeId,
            search = search,
            status = statuses,
            createdOnAfter = since,
            createdOnBefore = until,
            offset = offset,
            limit = first,
        )

        val data = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // totalCount counts every match, not only this page, and falls back to 0.
        return QueryResponse(
            results = data.searchTicketsArchived?.nodes?.map { it.checkinTicketDashboardFragment.toTicket() }
                ?: emptyList(),
            totalCount = data.searchTicketsArchived?.totalCount ?: 0,
        )
    }

    suspend fun getTicket(id: Int): CheckInTicket? {
        val query = GetCheckinTicketQuery(id = id)

        val data = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // Returns null when no ticket has this id.
        return data.checkinTicket?.checkinTicketFragment?.let {
            it.toTicket()
        }
    }

    suspend fun getTicketByUuid(uuid: String): CheckInTicket? {
        val query = GetCheckinTicketByUuidQuery(uuid = uuid)

        val data = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // The uuid lookup returns a list, so only its first node is used and any further matches
        // are ignored.
        return data.checkinTickets?.nodes?.firstOrNull()?.checkinTicketFragment?.let {
            it.toTicket()
        }
    }

    /**
     * Of the contacts in the response, only the first is returned. The result is null when the
     * mutation result or its contact list is absent, or when that list is empty.
     */
    suspend fun createOrUpdateContact(contact: TicketContact): TicketContact? {
        return graphileClient.mutation(CreateOrUpdateTicketContactMutation(
                contact.storeId,
                contact.ticketId,
                contact.name,
                contact.phoneCode,
                contact.phoneNumber
            ))
        .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateTicketContact
            ?.let { tc ->
                tc.checkinTicketContacts?.map { contact ->
                    contact.checkinTicketContactFragment.toContact()
                }?.firstOrNull()
            }
    }

    /**
     * The unwrapped data is not used. The call matters only for its effect and for whatever
     * lanteNixExecute and lanteNixData do with the response.
     */
    suspend fun deleteCheckInTicketContact(id: Int) {
        graphileClient.mutation(DeleteCheckinTicketContactMutation(id))
            .lanteNixExecute()
            .lanteNixData()
    }

    suspend fun getInventoryItemsByTicket(ticketId: Int, offset: Int, limit: Int): List<TicketInventoryItem> {
        val result = graphileClient.query(GetInventoryItemsByTicketQuery(ticketId, offset, limit)).lanteNixExecute()
        // The !! throws NullPointerException when the response has no checkinTicketInventoryItems.
        // The payment methods below fall back to an empty list instead.
        val items = result.lanteNixData().checkinTicketInventoryItems!!
        return items.nodes.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() }
    }

    /**
     * Gets a page of transaction items (payments) for a ticket; all of the ticket's payments
     * are read as well to tell which of them can still be refunded.
     */
    suspend fun getTransactionItemsByTicket(ticketId: Int, offset: Int, limit: Int): List<TicketTransactionItem> {
        // The two queries run one after the other: first the requested page, then every payment on
        // the ticket.
        val result = graphileClient.query(GetTicketPaymentsQuery(ticketId, offset, limit)).lanteNixExecute()
        val allPaymentsResult = graphileClient.query(GetAllTicketPaymentsQuery(ticketId)).lanteNixExecute()
        // Nodes with no payment fragment are dropped. An absent relationship list becomes empty,
        // so the refund check below then sees no payments to compare against.
        val allPayments = allPaymentsResult.lanteNixData().checkinTicketPaymentRelationships?.nodes?.mapNotNull {node ->
            node.payment?.ticketPaymentFragment?.let {frag -> frag.toTicketPayment() }
        } ?: listOf()
        // Each payment on the page is checked against allPayments, which covers the whole ticket
        // and not just this page. A missing relationship list gives an empty result.
        return result.lanteNixData().checkinTicketPaymentRelationships?.nodes?.mapNotNull { node ->
            node.payment?.ticketPaymentFragment?.let {frag -> frag.toTicketPaymentWithRefundAvailable(allPayments) }
        } ?: listOf()
    }

    /**
     * Returns the integer the mutation reports, or 0 when it is absent. A result of 0 therefore
     * looks the same whether the mutation returned no value or returned 0.
     */
    suspend fun createOrUpdateTicketInventoryItem(item: TicketInventoryItem): Int {
        return graphileClient.mutation(
            InsertOrUpdateTicketInventoryItemMutation(
                item.id,
                item.ticketId,
                item.description,
                item.quantity,
                item.unitCost,
                item.unitPrice,
                item.includeTax,
                item.inventoryItemId,
                item.storeId,
                item.checkinId
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateCheckinTicketInventoryItems?.integer ?: 0
    }

    /**
     * quantity is the number of units taken off the ticket, and it adjusts both stock counts
     * below.
     */
    suspend fun removeTicketInventoryItem(ticketInventoryItemId: Int, quantity: Int) {
        // The lookup runs before the removal, so the linked inventory item is still reachable
        // through the ticket entry.
        val shippingInventoryItemSnapshot =
            graphileClient.query(GetTicketInventoryItemByIdQuery(id = ticketInventoryItemId))
                .lanteNixExecute()

        val shippingInventoryItem =
            shippingInventoryItemSnapshot.lanteNixData().checkinTicketInventoryItem?.checkinTicketInventoryItemFragment?.inventoryItem?.checkinInventoryItemFragment

        graphileClient.mutation(
            RemoveTicketInventoryItemMutation(
                ticketInventoryItemId = ticketInventoryItemId
            )
        ).lanteNixExecute()

        // By this point the ticket entry has already been removed, so only the stock correction is
        // skipped when no linked inventory item was found.
        if (shippingInventoryItem == null) return

        // Removed quantity goes back on the shelf and is taken out of the committed stock
        val stockOnShelf = shippingInventoryItem.onShelf + quantity
        // The count clamps at zero: inOrders 5 with quantity 2 gives 3, while inOrders 2 with
        // quantity 2 or 3 gives 0.
        val stockInOrders =
            if (shippingInventoryItem.inOrders > quantity)
                shippingInventoryItem.inOrders - quantity
            else 0

        graphileClient.mutation(
            UpdateInventotyItemStockMutation(
                id = shippingInventoryItem.id,
                onShelf = stockOnShelf,
                inOrders = stockInOrders
            )
        ).lanteNixExecute()
    }

    suspend fun updateCheckinTag(
        userId: String,
        storeId: Int,
        checkIn: CheckIn,
        oldTag: String,
        newTag: String
    ): Int? {
        // The tag is written even when it is unchanged, and the returned id is null when the
        // response has no check-in.
        val checkinCheckinId = graphileClient.mutation(
            UpdateCheckinTagMutation(
                checkinId = checkIn.id,
                tag = newTag
            )
        ).lanteNixExecute().lanteNixData().updateCheckinCheckin?.checkinCheckin?.id

        // Only a real change is logged, so saving the same tag again adds no feed entry.
        if (oldTag != newTag) {
            val ticketId = checkIn.ticketId
            val now = Clock.System.now()
            // The feed entry carries the check-in as it looks after the update.
            val checkInUpdated: CheckIn = checkIn.copy(tag = newTag)
            val ticketTagFeed: TicketActivityFeed = TicketActivityFeed.Tag(
                id = 0,
                ticketId = ticketId,
                storeId = storeId,
                createdOn = now,
                userId = userId,
                previousTag = oldTag,
                newTag = newTag,
                checkIn = checkInUpdated
            )
            createTicketActivityFeed(activityFeed = ticketTagFeed)
        }

        return checkinCheckinId
    }

    suspend fun createOrUpdateDeviceTestRating(
        testId: Int,
        storeId: Int,
        isGood: Boolean,
        comments: String
    ) {
        val testRateSnapShot = graphileClient.mutation(
            CreateOrUpdateDeviceTestRatingMutation(
                testId,
                storeId,
                isGood,
                comments
            )
        ).lanteNixExecute()

        // The returned ratings are discarded, and a null payload is turned into an
        // IllegalArgumentException.
        testRateSnapShot.lanteNixData().insertOrUpdateDeviceTestRating?.deviceTestRatings
            ?: throw IllegalArgumentException("Device test rating creation failed")
    }

    suspend fun createOrUpdateCheckInTest(
        userId: String,
        checkIn: CheckIn,
        deviceTest: DeviceTest
    ): CheckInCreation {
        // Any Exception from building the result but a cancellation is printed and replaced by
        // CheckInCreation(null, null, false), so callers get a value instead of the exception.
        val result = try {
            coroutineScope {
                createOrUpdateCheckInTestResult(checkIn, this@TicketClient, deviceTest, userId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            CheckInCreation(null, null, false)
        }
        return result
    }

    suspend fun getCheckInsByTicketId(ticketId: Int): List<CheckIn> {
        // Check-ins are loaded first so their ids can be used to fetch all the forms in one second
        // request rather than one request per check-in.
        val snapShot = getGraphileClient().query(GetCheckInsByTicketIdQuery(ticketId)).lanteNixExecute()
        val checkInIds = snapShot.lanteNixData().checkinCheckins?.nodes?.map {
            it.checkinFragment.id
        } ?: listOf()

        val formsQuery = getGraphileClient().query(GetCheckInFormsByIdsQuery(checkInIds)).lanteNixExecute()
        val checkinForms = formsQuery.lanteNixData().checkinForms?.nodes?.map {
            it.checkinFormFragment.toCheckInForm()
        } ?: listOf()

        // Attach each check-in's form, matched by check-in id
        return snapShot.lanteNixData().checkinCheckins?.nodes?.map {
            val checkIn = it.checkinFragment.toCheckIn()
            // The search is linear for each check-in. A check-in with no matching form gets form =
            // null, and if several forms share an id, the first one wins.
            val form = checkinForms.firstOrNull { f -> f.checkInId == it.checkinFragment.id }
            checkIn.copy(form = form)
        } ?: listOf()
    }

    suspend fun getBrandsByDeviceType(deviceType: DeviceTypes): List<DeviceBrand> {
        val snapShot = getGraphileClient().query(GetBrandsByDeviceTypeQuery(deviceType.toGraphQl())).lanteNixExecute()
        return snapShot.lanteNixData().checkinDeviceConfigurations?.nodes?.map {
            // Throws if any configuration node has no brand.
            it.brand!!.deviceBrandFragment.toDeviceBrand()
        } ?: listOf()
    }

    suspend fun updateCheckinLocation(userId: String, checkinId: Int, location: String): CheckInForm {
        // This read must come before the mutation so it still holds the old location. Otherwise
        // the comparison below would see the new value and skip the feed entry.
        val checkinQuery = getGraphileClient().query(GetCheckInQuery(checkinId)).lanteNixExecute()
        val mutationSnapshot =
            getGraphileClient().mutation(UpdateCheckinLocationMutation(checkinId, location)).lanteNixExecute()
        val checkin = checkinQuery.lanteNixData().checkinCheckin!!.checkinFragment.toCheckIn()
        // Log an activity feed entry only when the location actually changes
        if (checkin.form!!.location != location) {
            createTicketActivityFeed(
                TicketActivityFeed.AssetLocation(
                0,
                storeId = checkin.storeId,
                ticketId = checkin.ticketId,
                createdOn = Clock.System.now(),
                userId = userId,
                previousLocation = checkin.form!!.location,
                newLocation = location,
                checkIn = checkin
            )
            )
        }
        // The form returned is the one reported by the mutation, not the one from the earlier
        // read.
        return mutationSnapshot.lanteNixData().updateCheckinForm!!.checkinForm!!.checkinFormFragment.toCheckInForm()
    }

    suspend fun updateCheckinStatus(checkinId: Int, statusId: Int): CheckIn {
        val mutationSnapshot =
            getGraphileClient().mutation(UpdateCheckinStatusMutation(checkinId, statusId)).lanteNixExecute()
        // Stamps the status date with the current time. This result is discarded, so the returned
        // check-in comes from the status mutation's payload, which was read before this update
        // ran.
        getGraphileClient()
            .mutation(UpdateCheckInStatusDateMutation(checkinId, Clock.System.now())).lanteNixExecute()

        return mutationSnapshot.lanteNixData().updateCheckinCheckin!!.checkinCheckin!!.checkinFragment.toCheckIn()
    }

    /**
     * The query text is lowercased before sending, and offset and limit pass through unchanged for
     * paging. A null result field or a null checkinCheckins gives an empty list, not an error.
     */
    suspend fun searchAllCheckinsByTicket(
        query: String, ticketId: Int, storeId: Int, limit: Int, offset: Int
    ): List<CheckIn> = graphileClient.mutation(
        GetCheckinsByTicketMutation(
            query = query.lowercase(), ticketId = ticketId, storeId = storeId, offset = offset, limit = limit
        )
    ).lanteNixExecute().lanteNixData().searchCheckinsByTicket
        ?.checkinCheckins
        ?.map {
            it.checkinFragment.toCheckIn()
        } ?: emptyList()

    suspend fun getTicketByCheckinStatus(statusIds: List<Int>): List<CheckInTicket> {
        // Builds each CheckInTicket directly from the response. Its check-ins come from the nodes
        // connection and are built field by field rather than through toCheckIn. Every ticket
        // starts with editing set to false.
        return graphileClient.mutation(GetTicketsByCheckinStatusMutation(statusIds))
            .lanteNixExecute().lanteNixData().searchTicketsByCheckinStatus?.checkinTickets?.map { ticket ->
                CheckInTicket(
                    id = ticket.id,
                    uuid = ticket.uuid,
                    storeId = ticket.storeId,
                    status = ticket.status.toClientSide(),
                    paymentStatus = ticket.paymentStatus.toClientSide(),
                    checkIns = ticket.checkinCheckinsByTicketId.nodes.map {
                        CheckIn(
                            id = it.id,
                            uuid = it.uuid,
                            storeId = it.storeId,
                            ticketId = it.ticketId,
                            deviceType = it.deviceType.toClientSide(),
                            testType = it.testType.toClientSide(),
                            status = it.status
                        )
                    },
                    editing = false
                )
            } ?: emptyList()
    }

    suspend fun getCheckinsMissingNotificationByStatusIds(statusIds: List<Int>): List<CheckIn> {
        return graphileClient.mutation(GetCheckinsMissingNotificationsMutation(statusIds))
            .lanteNixExecute().lanteNixData().searchCheckinsMissingNotification?.checkinCheckins?.map {
                // Maps the notification fragment, while the other check-in lists map
                // checkinFragment.
                it.checkInStatusNotificationFragment.toCheckIn()
            } ?: emptyList()
    }

    /**
     * A null nextDate is passed to the mutation as it is, and the response data is never read.
     */
    suspend fun updateCheckinSmsNotificationDate(checkinId: Int, nextDate: Instant?) {
        graphileClient.mutation(UpdateCheckinSmsNotificationDateMutation(checkinId, nextDate))
            .lanteNixExecute()
    }

    suspend fun updateCheckinEmailNotificationDate(checkinId: Int, nextDate: Instant?) {
        graphileClient.mutation(UpdateCheckinEmailNotificationDateMutation(checkinId, nextDate))
            .lanteNixExecute()
    }

    /**
     * Returns null when either the record or its fragment is absent.
     */
    suspend fun getCheckIn(id: Int): CheckIn? =
        graphileClient.query(GetCheckInQuery(id)).lanteNixExecute()
            .lanteNixData().checkinCheckin?.checkinFragment?.let { it.toCheckIn() }

    /**
     * Both dates default to null, so a caller can set only the SMS date or only the email date.
     */
    suspend fun createCheckinNotificationDate(checkinId: Int, nextSmsDate: Instant? = null, nextEmailDate: Instant? = null) {
        graphileClient.mutation(CreateCheckinStatusNotificationMutation(checkinId, nextSmsDate, nextEmailDate))
            .lanteNixExecute()
    }

    /**
     * Returns the new entry's id, or null when the mutation yields no feed entry.
     */
    suspend fun createTicketActivityFeed(activityFeed: TicketActivityFeed): Int? {
        // This `when` is used as a value with no else branch, so it must cover every subtype. A
        // new subtype needs a branch here and a matching helper call below.
        val type = when (activityFeed) {
            is TicketActivityFeed.DeviceTest -> CheckinActivityFeedTypes.DEVICE_TEST
            is TicketActivityFeed.Status -> CheckinActivityFeedTypes.STATUS_LOG
            is TicketActivityFeed.Photo -> CheckinActivityFeedTypes.PHOTOS
            is TicketActivityFeed.AssetLocation -> CheckinActivityFeedTypes.ASSET_LOCATION
            is TicketActivityFeed.Comment -> CheckinActivityFeedTypes.COMMENT
            is TicketActivityFeed.Payment -> CheckinActivityFeedTypes.PAYMENT
            is TicketActivityFeed.Customer -> CheckinActivityFeedTypes.CUSTOMER
            is TicketActivityFeed.Contact -> CheckinActivityFeedTypes.CONTACT
            is TicketActivityFeed.Tag -> CheckinActivityFeedTypes.TAG
            is TicketActivityFeed.SerialNumber -> CheckinActivityFeedTypes.SERIAL_NUMBER
            is TicketActivityFeed.CheckInAdded -> CheckinActivityFeedTypes.NEW_CHECKIN
            is TicketActivityFeed.LinkShared -> CheckinActivityFeedTypes.LINK_SHARED
            is TicketActivityFeed.PaymentFailed -> CheckinActivityFeedTypes.PAYMENT_FAILED
        }
        val typeGraph = type.toGraphQl()
        // A blank userId is sent as null rather than as an empty string. Store, ticket and type
        // are sent as they are.
        val response = graphileClient.mutation(
            CreateTicketActivityFeedMutation(
                activityFeed.userId.ifBlank { null },
                activityFeed.storeId,
                activityFeed.ticketId,
                typeGraph
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeed
        // When the response or its feed entry is missing, the method returns early and no
        // kind-specific record is created.
        val feed = response?.checkinActivityFeed ?: return null
        val id = feed.id
        // This step runs only after the base entry exists, because every helper needs its id.
        // Helper results are not used. Payment passes its fields one by one instead of the whole
        // value.
        when (activityFeed) {
            is TicketActivityFeed.Comment -> createActivityFeedComment(id, activityFeed)
            is TicketActivityFeed.Status -> createActivityFeedStatus(id, activityFeed)
            is TicketActivityFeed.DeviceTest -> createActivityFeedDeviceTest(id, activityFeed)
            is TicketActivityFeed.Customer -> createActivityFeedCustomer(id, activityFeed)
            is TicketActivityFeed.Contact -> createActivityFeedContact(id, activityFeed)
            is TicketActivityFeed.AssetLocation -> createActivityFeedAssetLocation(id, activityFeed)
            is TicketActivityFeed.Photo -> createActivityFeedPhoto(id, activityFeed)
            is TicketActivityFeed.Payment -> createActivityFeedPayment(
                id,
                activityFeed.storeId,
                activityFeed.ticketId,
                activityFeed.paymentId,
                activityFeed.balanceDue
            )

            is TicketActivityFeed.Tag -> createActivityTag(id, activityFeed)
            is TicketActivityFeed.SerialNumber -> createActivityFeedSerialNumber(id, activityFeed)
            is TicketActivityFeed.CheckInAdded -> createActivityFeedNewCheckIn(id, activityFeed)
            is TicketActivityFeed.LinkShared -> createActivityFeedLinkShared(id, activityFeed)
            is TicketActivityFeed.PaymentFailed -> createActivityFeedPaymentFailed(id, activityFeed)
        }
        // This is the same id passed to the helper above.
        return feed.id
    }

    /**
     * Passes hashtags unchanged as the mutation's data argument. This class neither builds nor
     * checks the string, so the caller must supply it in the form BulkInsertTicketHashtagsMutation
     * expects.
     */
    suspend fun bulkActivityFeedHashtags(hashtags: String) {
        getGraphileClient().mutation(BulkInsertTicketHashtagsMutation(data = hashtags)).lanteNixExecute()
    }

    /**
     * Like the other bulk methods, sends the whole serialized batch in one request and returns
     * nothing from the response, so callers get no per-row result.
     */
    suspend fun bulkInsertActivityFeeds(activityFeeds: String) {
        getGraphileClient().mutation(BulkInsertActivityFeedsMutation(data = activityFeeds)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedComments(activityFeedComments: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedCommentMutation(data = activityFeedComments)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedStatus(activityFeedStatus: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedStatusMutation(data = activityFeedStatus)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedDeviceTest(activityFeedDeviceTests: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedDeviceTestMutation(data = activityFeedDeviceTests)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedAssetLocation(activityAssetLocations: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedAssetLocationMutation(data = activityAssetLocations)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedCheckinAdded(activityFeedNewCheckins: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedNewCheckinMutation(data = activityFeedNewCheckins)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedPhotos(activityFeedPhotos: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedPhotosMutation(data = activityFeedPhotos)).lanteNixExecute()
    }

    /**
     * Forwards activityFiles as is to BulkInsertPhotoFilesMutation, the same mutation family used
     * for photo file rows.
     */
    suspend fun bulkInsertActivityFiles(activityFiles: String) {
        getGraphileClient().mutation(BulkInsertPhotoFilesMutation(data = activityFiles)).lanteNixExecute()
    }

    /**
     * Creates one comment entry under activityFeedId. checkIn is optional here, so checkInId is
     * sent as null when the comment is not tied to a check-in.
     */
    internal suspend fun createActivityFeedComment(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.Comment
    ): TicketActivityFeed? {
        val mutationSnapshot = getGraphileClient().mutation(
            CreateActivityFeedCommentMutation(
                activityFeedId = activityFeedId,
                comment = activityFeed.comment,
                checkInId = activityFeed.checkIn?.id,
                storeId = activityFeed.storeId
            )
        ).lanteNixExecute()
        // Runs only after the comment mutation has returned, so hashtags are derived from the same
        // comment text that was just sent, keyed by the ticket and store.
        createTicketHashtags(activityFeed.ticketId, activityFeed.comment, activityFeed.storeId)
        // Each step of this chain is nullable, so if the response lacks the created payload, the
        // row or its fragment, the method returns null instead of a feed entry.
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedComment?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Records a colour change by sending both the previous and new colour values and their names.
     * Unlike comments, no hashtags are created from a status entry.
     */
    internal suspend fun createActivityFeedStatus(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.Status
    ): TicketActivityFeed? {
        val mutationSnapshot = getGraphileClient().mutation(
            CreateActivityFeedStatusMutation(
                activityFeedId = activityFeedId,
                previousColor = activityFeed.previousColor,
                previousColorName = activityFeed.previousColorName,
                newColor = activityFeed.newColor,
                newColorName = activityFeed.newColorName,
                checkInId = activityFeed.checkIn?.id,
                storeId = activityFeed.storeId
            )
        ).lanteNixExecute()
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedStatus?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Unlike createActivityFeedComment, checkIn and test are read without safe calls, so a
     * device-test entry always sends a check-in device id and a test field id.
     */
    private suspend fun createActivityFeedDeviceTest(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.DeviceTest
    ): TicketActivityFeed? {
        val mutationSnapshot = getGraphileClient().mutation(
            CreateActivityFeedDeviceTestMutation(
                activityFeedId = activityFeedId,
                checkinDeviceId = activityFeed.checkIn.id,
                deviceTestFieldId = activityFeed.test.id,
                comment = activityFeed.comment,
                storeId = activityFeed.storeId
            )
        ).lanteNixExecute()
        // Hashtags come from the device-test comment and are created only after the test entry's
        // mutation has returned.
        createTicketHashtags(activityFeed.ticketId, activityFeed.comment, activityFeed.storeId)
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedTest?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Sends the previous and new phone code, phone number and email together with the removed
     * flag, so one entry describes a whole customer contact change. No hashtags are created here.
     */
    private suspend fun createActivityFeedCustomer(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.Customer
    ): TicketActivityFeed? {
        val mutationSnapshot = getGraphileClient().mutation(
            CreateActivityFeedCustomerMutation(
                activityFeedId = activityFeedId,
                name = activityFeed.name,
                storeId = activityFeed.storeId,
                previousPhoneCode = activityFeed.previousPhoneCode,
                previousPhoneNumber = activityFeed.previousPhoneNumber,
                newPhoneCode = activityFeed.newPhoneCode,
                newPhoneNumber = activityFeed.newPhoneNumber,
                previousEmail = activityFeed.previousEmail,
                newEmail = activityFeed.newEmail,
                removed = activityFeed.removed
            )
        ).lanteNixExecute()
        // Returns null when any link of the response chain is absent, as the other create methods
        // do.
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedCustomer?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Sends the contact's name, its previous and new phone code and number, and the removed flag.
     * Unlike the other entry kinds, no check-in id is passed.
     */
    private suspend fun createActivityFeedContact(activityFeedId: Int, activityFeed: TicketActivityFeed.Contact): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedContactMutation(
                activityFeedId,
                activityFeed.name,
                activityFeed.previousPhoneCode,
                activityFeed.previousPhoneNumber,
                activityFeed.newPhoneCode,
                activityFeed.newPhoneNumber,
                activityFeed.removed,
                activityFeed.storeId
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedContact?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Reads checkIn.id without a null check, so a check-in must be present for an asset-location
     * entry.
     */
    private suspend fun createActivityFeedAssetLocation(activityFeedId: Int, activityFeed: TicketActivityFeed.AssetLocation): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedAssetLocationMutation(
                activityFeedId,
                activityFeed.previousLocation,
                activityFeed.newLocation,
                activityFeed.checkIn.id,
                activityFeed.storeId
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedAssetLocation?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * This is the only public creator here. checkIn?.id lets a photo entry be created with a null
     * check-in id when no check-in is attached.
     */
    suspend fun createActivityFeedPhoto(activityFeedId: Int, activityFeed: TicketActivityFeed.Photo): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedPhotosMutation(
                activityFeedId,
                activityFeed.comment,
                activityFeed.photosUploaded,
                activityFeed.checkIn?.id,
                activityFeed.storeId
            )
        ).lanteNixExecute().also {
            // This call runs only after lanteNixExecute has returned. The hashtags from the photo
            // comment are therefore requested even when the response chain later yields null.
            createTicketHashtags(activityFeed.ticketId, activityFeed.comment, activityFeed.storeId)
        }.lanteNixData().createCheckinActivityFeedPhoto?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Like the asset-location path, this reads checkIn.id directly and sends the previous and new
     * tag values.
     */
    private suspend fun createActivityTag(activityFeedId: Int, activityFeed: TicketActivityFeed.Tag): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedTagMutation(
                activityFeedId,
                activityFeed.previousTag,
                activityFeed.newTag,
                activityFeed.checkIn.id,
                activityFeed.storeId
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedTag?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Takes plain ids and a balance instead of a feed entry, and passes balanceDue to the mutation
     * unchanged.
     */
    private suspend fun createActivityFeedPayment(
        activityFeedId: Int,
        storeId: Int,
        ticketId: Int,
        paymentId: Int,
        balanceDue: Double
    ): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateCheckinActivityFeedPaymentMutation(
                activityFeedId, storeId, ticketId, paymentId, balanceDue
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedPayment?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * The isImei flag goes with the previous and next serial numbers, and checkIn.id is read
     * without a null check.
     */
    private suspend fun createActivityFeedSerialNumber(activityFeedId: Int, activityFeed: TicketActivityFeed.SerialNumber): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedSerialNumberMutation(
                activityFeedId,
                activityFeed.isImei,
                activityFeed.previousSerialNumber,
                activityFeed.nextSerialNumber,
                activityFeed.checkIn.id,
                activityFeed.storeId
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedSerialNumber?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Creates a check-in entry for the given feed id from the check-in, its initial test, the
     * comment and the store, and also records the comment's hashtags.
     */
    private suspend fun createActivityFeedNewCheckIn(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.CheckInAdded
    ): TicketActivityFeed? {
        // The mutation runs first, so if lanteNixExecute throws, the hashtag call below never
        // happens.
        val mutationSnapshot = getGraphileClient()
            .mutation(
                CreateActivityFeedNewCheckInMutation(
                    activityFeedId,
                    activityFeed.checkIn.id,
                    activityFeed.initialTest.id,
                    activityFeed.comment,
                    activityFeed.storeId
                )
            )
            .lanteNixExecute()

        // Hashtags in the comment are stored for the ticket before the feed is returned
        createTicketHashtags(activityFeed.ticketId, activityFeed.comment, activityFeed.storeId)

        // Gives null when the created feed, its fragment or the mapping is missing, even though
        // the hashtags were already stored.
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedNewCheckin
            ?.checkinActivityFeedById
            ?.activityFeedFragment
            ?.toTicketActivityFeed()
    }

    private suspend fun createActivityFeedLinkShared(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.LinkShared
    ): TicketActivityFeed? {
        // A link-shared entry carries where the link went: an email plus a phone code and number.
        val graphQLMutation = CreateActivityFeedLinkSharedMutation(
            activityFeedId,
            activityFeed.storeId,
            activityFeed.email,
            activityFeed.phoneCode,
            activityFeed.phoneNumber
        )

        return getGraphileClient()
            .mutation(graphQLMutation)
            .lanteNixExecute()
            .lanteNixData().createCheckinActivityFeedLinkShared
            ?.checkinActivityFeedById
            ?.activityFeedFragment
            ?.toTicketActivityFeed()
    }

    /**
     * Records a failed payment with its amount, balance due and payment intent id, which are
     * passed to the mutation in constructor order.
     */
    private suspend fun createActivityFeedPaymentFailed(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.PaymentFailed
    ): TicketActivityFeed? {
        val graphileClient = getGraphileClient()
        val amount = activityFeed.amount
        val paymentIntentId = activityFeed.paymentIntentId
        val storeId = activityFeed.storeId
        val balanceDue = activityFeed.balanceDue
        val graphQLMutation = CreateActivityFeedPaymentFailedMutation(
            activityFeedId,
            amount,
            balanceDue,
            paymentIntentId,
            storeId
        )

        return graphileClient
            .mutation(graphQLMutation)
            .lanteNixExecute()
            .lanteNixData().createCheckinActivityFeedPaymentFailed
            ?.checkinActivityFeedById
            ?.activityFeedFragment
            ?.toTicketActivityFeed()
    }

    // A blank query loads a page of the ticket's feed; otherwise the feed is searched
    suspend fun getTicketActivityFeeds(
        query: String,
        storeId: Int,
        ticketId: Int,
        offset: Int,
        limit: Int
    ): List<TicketActivityFeed> {
        return if (query.isBlank()) {
            val graphQLQuery = GetTicketActivityFeedQuery(storeId, ticketId, offset, limit)
            val response = getGraphileClient().query(graphQLQuery).lanteNixExecute()
            // Nodes whose fragment maps to null are dropped, so a page may hold fewer than limit
            // entries, and a null feed list gives an empty list.
            response.lanteNixData().checkinActivityFeeds?.nodes?.mapNotNull {
                it.activityFeedFragment.toTicketActivityFeed()
            } ?: emptyList()
        } else {
            // Search is sent as a mutation and, unlike the paged query, passes no storeId.
            val graphQLMutation = SearchActivityFeedsMutation(query, ticketId, offset, limit)
            val response = getGraphileClient().mutation(graphQLMutation).lanteNixExecute()
            response.lanteNixData().searchActivityFeedsByTicket?.checkinActivityFeeds?.mapNotNull {
                it.activityFeedFragment.toTicketActivityFeed()
            } ?: emptyList()
        }
    }

    /**
     * Only Comment and Photo entries are updated, by id and optional check-in id; any other
     * subtype returns null without a request.
     */
    suspend fun updateTicketActivityFeed(activityFeed: TicketActivityFeed): TicketActivityFeed? {
        return when (activityFeed) {
            is TicketActivityFeed.Comment -> updateActivityFeedComment(activityFeed.id, activityFeed.checkIn?.id)
            is TicketActivityFeed.Photo -> updateActivityFeedPhoto(activityFeed.id, activityFeed.checkIn?.id)
            else -> null
        }
    }

    /**
     * The nullable checkinId is passed to the mutation as is. The feed entry comes back only if
     * both the payload and checkinActivityFeedById are present.
     */
    private suspend fun updateActivityFeedComment(activityFeedId: Int, checkinId: Int?): TicketActivityFeed? =
        getGraphileClient().mutation(
            UpdateActivityFeedCommentMutation(
                activityFeedId = activityFeedId,
                checkinId = checkinId)
        )
            .lanteNixExecute().lanteNixData().updateCheckinActivityFeedComment?.checkinActivityFeedById?.activityFeedFragment
            ?.toTicketActivityFeed()

    /**
     * Same path as the comment mutation, but the result is read from
     * updateCheckinActivityFeedPhoto.
     */
    private suspend fun updateActivityFeedPhoto(activityFeedId: Int, checkinId: Int?): TicketActivityFeed? =
        getGraphileClient().mutation(
            UpdateActivityFeedPhotosMutation(
                activityFeedId = activityFeedId,
                checkinId = checkinId)
        )
            .lanteNixExecute().lanteNixData().updateCheckinActivityFeedPhoto?.checkinActivityFeedById?.activityFeedFragment
            ?.toTicketActivityFeed()

    /**
     * Links a check-in file to an activity feed entry and returns the updated file.
     */
    suspend fun updateActivityFeedFile(checkinFileId: Int, activityFeedId: Int): CheckInFile? =
        getGraphileClient().mutation(
            UpdateFileActivityFeedMutation(
                checkinFileId = checkinFileId,
                activityFeedId = activityFeedId)
        )
            .lanteNixExecute().lanteNixData().updateCheckinFile?.checkinFile?.checkinFileFragment
            ?.toCheckInFile()

    /**
     * offset and limit are forwarded unchanged for paging; for example, offset 20 with limit 10
     * asks for the third page of ten.
     */
    suspend fun getCheckinRepairs(checkinId: Int, offset: Int, limit: Int): List<TicketInventoryItem> =
        getGraphileClient().query(
            GetCheckinRepairsQuery(
                checkinId = checkinId,
                offset = offset,
                limit = limit)
        ).lanteNixExecute().lanteNixData().checkinTicketInventoryItems?.nodes
            ?.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() }
            ?: emptyList()

    /**
     * Reads the same checkinTicketInventoryItems field as the check-in query, but filtered by
     * ticket.
     */
    suspend fun getTicketRepairs(ticketId: Int, offset: Int, limit: Int): List<TicketInventoryItem> =
        getGraphileClient().query(
            GetTicketRepairsQuery(
                ticketId = ticketId,
                offset = offset,
                limit = limit)
        ).lanteNixExecute().lanteNixData().checkinTicketInventoryItems?.nodes
            ?.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() }
            ?: emptyList()

    /**
     * Each node is converted from its checkinLastTestFragment.
     */
    suspend fun getTicketCheckins(ticketId: Int, offset: Int, limit: Int): List<CheckIn> =
        getGraphileClient().query(
            GetTicketCheckinsQuery(
                ticketId = ticketId,
                offset = offset,
                limit = limit)
        ).lanteNixExecute().lanteNixData().checkinCheckins?.nodes
            ?.map { it.checkinLastTestFragment.toCheckIn() }
            ?: emptyList()

    /**
     * Returns the first hashtag in the insert result, converted with toTicketHashtag, or null if
     * any level of the result is missing.
     */
    suspend fun createTicketHashtag(ticketId: Int, hashtag: String, storeId: Int): CheckInTicketHashtag? =
        getGraphileClient().mutation(
            CreateTicketHashtagMutation(
                checkinTicketId = ticketId,
                hashtag = hashtag,
                storeId = storeId
            )
        ).lanteNixExecute().lanteNixData().insertCheckinTicketHashtags?.checkinTicketHashtags?.firstOrNull()?.ticketHashtagFragment?.toTicketHashtag()

    /**
     * Absent data gives an empty list, the same as a page with no hashtags.
     */
    suspend fun getTicketHashtags(ticketId: Int, offset: Int, limit: Int): List<CheckInTicketHashtag> =
        getGraphileClient().query(
            GetTicketHashtagsQuery(ticketId = ticketId, offSet = offset, limit = limit)
        ).lanteNixExecute().lanteNixData().checkinTicketHashtags?.nodes?.map { hashtag -> hashtag.ticketHashtagFragment.toTicketHashtag() }
            ?: emptyList()

    /**
     * Counts all hashtags of the ticket, regardless of paging; missing data gives 0.
     */
    suspend fun getTotalHashtags(ticketId: Int): Int =
        getGraphileClient().query(
            GetTotalHashtagsQuery(ticketId = ticketId)
        ).lanteNixExecute().lanteNixData().checkinTicketHashtags?.totalCount ?: 0

    // Creates a ticket hashtag for every space-separated word of the comment that starts with '#'.
    private suspend fun createTicketHashtags(ticketId: Int, comment: String, storeId: Int) {
        // Splits on single spaces only, so newlines stay inside words: "hi #a\n#b" gives ["hi",
        // "#a\n#b"].
        val words = comment.split(" ")
        for (word in words) {
            // Skipping blank words means the trimmed word below always has at least one character
            // for substring.
            if (word.isNotBlank()) {
                val hash = word.trim().substring(0, 1)
                if (hash == "#") {
                    // The stored hashtag stops at the first newline, so "#a\n#b" sends only "#a";
                    // the returned value is discarded.
                    createTicketHashtag(
                        ticketId = ticketId,
                        hashtag = word.trim().split("\n").first(),
                        storeId = storeId
                    )
                }
            }
        }
    }

    /**
     * Status is sent as the enum name, and a null createdOn becomes the current instant.
     */
    suspend fun createOrUpdateTicket(checkInTicket: CheckInTicket): Int? =
        getGraphileClient().mutation(
            CreateOrUpdateTicketMutation(
                storeId = checkInTicket.storeId,
                uuid = checkInTicket.uuid,
                customerId = checkInTicket.customerId,
                status = checkInTicket.status.name,
                taxes = checkInTicket.taxes,
                createdOn = checkInTicket.createdOn ?: Clock.System.now()
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateTicket?.checkinTickets?.firstOrNull()?.id

    /**
     * Unlike createOrUpdateTicket, this targets the ticket by id and converts status with
     * toGraphQl.
     */
    suspend fun updateCheckinTicket(checkInTicket: CheckInTicket): Int? =
        getGraphileClient().mutation(
            UpdateCheckinTicketMutation(
                id = checkInTicket.id,
                status = checkInTicket.status.toGraphQl(),
                customerId = checkInTicket.customerId,
                taxes = checkInTicket.taxes
            )
        ).lanteNixExecute().lanteNixData().updateCheckinTicket?.checkinTicket?.id

    /**
     * Returns the updated ticket id, or null when the response lacks updateCheckinTicket or its
     * checkinTicket; the status is converted with toGraphQl before sending.
     */
    suspend fun updateCheckinTicketPaymentStatus(id: Int, status: CheckinPaymentStatus): Int? {
        val result = getGraphileClient().mutation(UpdateCheckinTicketPaymentStatusMutation(id, status.toGraphQl())).lanteNixExecute()
        return result.lanteNixData().updateCheckinTicket?.checkinTicket?.id
    }

    /**
     * Pages with first and offset: for example, first 50 and offset 100 ask for the third page of
     * 50 device-test check-ins for the store between since and until.
     */
    suspend fun getCheckinsDeviceTests(
        storeId: Int,
        since: Instant,
        until: Instant,
        first: Int,
        offset: Int
    ): List<CheckIn> {
        val result = getGraphileClient().query(
            GetCheckinsDeviceTestsQuery(
                storeId,
                since,
                until,
                first,
                offset
            )
        ).lanteNixExecute()
        // Nodes without a checkin fragment are dropped, and a missing search result or node list
        // yields an empty mutable list rather than null.
        return result.lanteNixData().searchCheckinsDeviceTests?.nodes?.mapNotNull { node ->
            node.checkin?.checkinFragment?.toCheckIn()
        }?.toMutableList() ?: mutableListOf()
    }

    /**
     * The data string goes to the mutation unchanged, so the caller decides its format.
     */
    suspend fun createOrUpdateTicketsBulk(data: String) {
        val result = getGraphileClient().mutation(CreateOrUpdateTicketsBulkMutation(data)).lanteNixExecute()
        result.lanteNixData().insertOrUpdateTicketsBulk
    }

    suspend fun createOrUpdateCheckInsBulk(data: String) {
        val result = getGraphileClient().mutation(CreateOrUpdateCheckInsBulkMutation(data)).lanteNixExecute()
        result.lanteNixData().insertOrUpdateCheckinsBulk
    }

    suspend fun createOrUpdateCheckinFormsBulk(data: String) {
        val result = getGraphileClient().mutation(CreateOrUpdateCheckinFormsBulkMutation(data)).lanteNixExecute()
        result.lanteNixData().insertOrUpdateCheckinFormsBulk
    }

    suspend fun createOrUpdateTicketContactsBulk(data: String) {
        val result = getGraphileClient().mutation(CreateOrUpdateTicketContactsBulkMutation(data)).lanteNixExecute()
        result.lanteNixData().insertOrUpdateTicketContactsBulk
    }

    suspend fun getLastActivityFeed(): TicketActivityFeed? {
        val result = getGraphileClient().query(GetLastActivityFeedQuery()).lanteNixExecute()
        // Only the first node is converted, and an empty or missing node list gives null.
        return result.lanteNixData().checkinActivityFeeds?.nodes?.firstOrNull()?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Returns null when the response has no checkinFiles, no nodes or an empty node list.
     * Otherwise only the first node is converted, so which file counts as last depends on the
     * order the query returns.
     */
    suspend fun getLastTicketFile(): CheckInFile? {
        val fileListResponse = graphileClient.query(GetLastTicketFileQuery()).lanteNixExecute()

        return fileListResponse
            .lanteNixData()
            .checkinFiles
            ?.nodes
            ?.firstOrNull()
            ?.checkinFileFragment
            ?.let { it.toCheckInFile() }
    }

    /**
     * Follows the same path as getLastTicketFile but over inventory items, and gives null when the
     * node list is absent or empty.
     */
    suspend fun getLastTicketRepair(): TicketInventoryItem? {
        val fileListResponse =
            graphileClient.query(GetLastTicketInventoryItemQuery()).lanteNixExecute()

        return fileListResponse
            .lanteNixData()
            .checkinTicketInventoryItems
            ?.nodes
            ?.firstOrNull()
            ?.checkinTicketInventoryItemFragment
            ?.let { it.toTicketInventoryItem() }
    }

    /**
     * limit and offset go to the query unchanged for paging; for example, limit 20 with offset 40
     * asks for the third page of 20. A missing batch or nodes list becomes an empty list, so "no
     * data" and "no rows" look the same to callers.
     */
    suspend fun getTicketInventoryItems(limit: Int, offset: Int): List<TicketInventoryItem> {
        val fileListResponse =
            graphileClient
                .query(
                    GetTicketInventoryItemsQuery(limit, offset)
                ).lanteNixExecute()

        return fileListResponse
            .lanteNixData()
            .getCheckinTicketInventoryItemsBatch
            ?.nodes
            ?.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() }
            ?: emptyList()
    }

    suspend fun getTicketTotals(ticketId: Int): TicketRepairsTotal {
        val response = graphileClient.query(GetTicketTotalsQuery(ticketId)).lanteNixExecute()

        val itemInventoryResult =
            response.lanteNixData().checkinGetTicketTotals?.nodes?.firstOrNull()
        return if (itemInventoryResult != null) {
            TicketRepairsTotal(
                subtotal = itemInventoryResult.subtotal!!.toDouble(),
                discountTotal = itemInventoryResult.discountTotal!!.toDouble(),
                taxTotal = itemInventoryResult.taxTotal!!.toDouble(),
                total = itemInventoryResult.total!!.toDouble()
            )
        } else {
            // When the ticket has no totals row, all four totals come back as zero rather than
            // null.
            TicketRepairsTotal(0.0, 0.0, 0.0, 0.0)
        }
    }

    /**
     * activityFeedId may be null and is forwarded as it is. Returns null when the mutation payload
     * carries no created file fragment.
     */
    suspend fun createTicketFile(
        storeId: Int,
        fileName: String,
        fileUrl: String,
        activityFeedId: Int?,
    ): CheckInFile? {
        val response =
            graphileClient
                .mutation(
                    CreateCheckinFileMutation(
                        storeId,
                        fileName,
                        fileUrl,
                        activityFeedId,
                    )
                ).lanteNixExecute()

        return response
            .lanteNixData()
            .createCheckinFile
            ?.checkinFile
            ?.checkinFileFragment
            ?.let {
                it.toCheckInFile()
            }
    }

    /**
     * The status is sent by its enum constant name, so renaming a CheckinTicketStatus constant
     * changes the string sent. All ids go in a single mutation.
     */
    suspend fun updateTicketsStatus(
        ids: List<Int>,
        status: CheckinTicketStatus,
    ) {
        val response =
            graphileClient
                .mutation(
                    UpdateTicketsStatusMutation(
                        ids = ids,
                        status = status.name,
                    )
                ).lanteNixExecute()

        response.lanteNixData().updateTicketsStatus?.clientMutationId
    }

    /**
     * Only the request is executed; nothing from the response is read or returned.
     */
    suspend fun deleteTicketPhotoFile(id: Int) {
        graphileClient.mutation(DeleteTicketPhotoFileMutation(id)).lanteNixExecute()
    }

    // Gathers ticket, archived ticket, check-in and device analytics for a store over a time range;
    // returns null if any request fails.
    suspend fun getTicketsAnalytics(storeId: Int, since: Instant, until: Instant): TicketsAnalytics? {
        return try {
            coroutineScope {
                // Fetch tickets
                val ticketsSnapShot = graphileClient.query(
                    SearchTicketsAnalyticsQuery(storeId, since, until)
                ).lanteNixExecute()
                // A missing connection or missing node list becomes an empty list, so a store with
                // no tickets still gets a result.
                val tickets =
                    (ticketsSnapShot.lanteNixData().searchTicketsAnalytics?.nodes)?.map { it.toTicketAnalytic() }
                        ?: emptyList()

                // Fetch archived tickets
                val archivedTicketsSnapShot = graphileClient.query(
                    SearchArchivedTicketsAnalyticsQuery(storeId, since, until)
                ).lanteNixExecute()
                val archivedTickets =
                    (archivedTicketsSnapShot.lanteNixData().searchArchivedTicketsAnalytics?.nodes)?.map { it.toTicketAnalytic() }
                        ?: emptyList()

                // Fetch check-ins
                val checkIns = (graphileClient.query(
                    SearchCheckinsAnalyticsQuery(storeId, since, until)
                ).lanteNixExecute()
                    .lanteNixData().searchCheckinsAnalytics?.nodes)?.map { it.toCheckinAnalytic() }
                    ?: emptyList()

                // Fetch devices
                val devices = (graphileClient.query(
                    SearchDevicesAnalyticsQuery(storeId, since, until)
                ).lanteNixExecute()
                    .lanteNixData().searchDevicesAnalytics?.nodes)
                    ?: emptyList()
                // A device with no type is grouped under whatever DeviceTypes.toEnumType returns
                // for an empty string.
                val groupedDevices = devices.groupBy {
                    DeviceTypes.toEnumType(
                        it.deviceType ?: ""
                    )
                }
                // Iterating all enum entries, not the groups, gives every type an entry, with a
                // zero count when no device has it.
                val deviceAnalytics = DeviceTypes.entries.map { deviceType ->
                    val devicesOfType = groupedDevices[deviceType] ?: emptyList()
                    // For example, 3 devices of a type out of 12 in total gives 25.0; no devices give 0.0.
                    val percentage = if (devices.isEmpty()) 0.0 else devicesOfType.size.toDouble() / devices.size * 100
                    // Missing and blank model names are dropped, so this list can be shorter than
                    // the count.
                    val modelNames = devicesOfType.map { it.modelName ?: "" }.filter { it.isNotBlank() };
                    DeviceAnalytic(modelNames, deviceType, devicesOfType.size, percentage)
                }
                TicketsAnalytics(
                    tickets, archivedTickets, checkIns, deviceAnalytics
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Pages through check-ins by limit and offset. A null batch or null nodes gives an empty list,
     * and each node is built from its checkinFragment.
     */
    suspend fun getCheckins(
        limit: Int,
        offset: Int,
    ): List<CheckIn> = graphileClient
        .query(GetCheckinsQuery(limit, offset))
        .lanteNixExecute()
        .lanteNixData()
        .getCheckinsBatch
        ?.nodes
        ?.map { it.checkinFragment.toCheckIn() }
        .orEmpty()

    /**
     * Only id, storeId and status come from the response. The other fields get fixed values: an
     * empty token, branch 0, OTHER device and the IOS test type. Callers should rely only on the
     * three real fields.
     */
    suspend fun getCheckinIdsByStatus(ids: List<Int>): List<CheckIn> = graphileClient
        .query(GetCheckinsByStatusBulkQuery(ids))
        .lanteNixExecute()
        .lanteNixData()
        .searchCheckinsByStatusBulk
        ?.nodes
        ?.map { checkInNode ->
            CheckIn(
                id = checkInNode.id,
                uuid = "",
                storeId = checkInNode.storeId,
                branchId = 0,
                deviceType = DeviceTypes.OTHER,
                testType = DeviceTestTypes.IOS.toClientSide(),
                status = checkInNode.status,
            )
        }.orEmpty()

    /**
     * The data string goes into the mutation unchanged. The clientMutationId read at the end is
     * discarded, so the function returns Unit.
     */
    suspend fun updateCheckinStatusBulk(data: String) {
        graphileClient
            .mutation(UpdateCheckinStatusBulkMutation(data))
            .lanteNixExecute()
            .lanteNixData()
            .updateCheckinStatusBulk
            ?.clientMutationId
    }

    /**
     * The query takes offset before limit, the reverse of this method's parameter order.
     */
    suspend fun getTicketsByStatus(
        status: CheckinTicketStatus,
        limit: Int,
        offset: Int,
    ): List<CheckInTicket> = graphileClient
        .query(
            GetTicketsByStatusQuery(status.toGraphQl(), offset, limit),
        ).lanteNixExecute()
        .lanteNixData()
        .checkinTickets
        ?.nodes
        ?.map { node -> node.checkinTicketFragment.toTicket() }
        .orEmpty()

    /**
     * A null discount is passed through to the mutation. The result is null when the update or its
     * ticket is missing. The ticket is built from the dashboard fragment, not the fragment that
     * getTicketsByStatus uses.
     */
    suspend fun updateCheckinTicketDiscount(
        id: Int,
        discountType: CheckinDiscountTypes,
        discount: Double?,
    ): CheckInTicket? = graphileClient
        .mutation(UpdateCheckinTicketDiscountMutation(id, discountType.toGraphQl(), discount))
        .lanteNixExecute()
        .lanteNixData()
        .updateCheckinTicket
        ?.checkinTicket
        ?.checkinTicketDashboardFragment
        ?.let { dashboard -> dashboard.toTicket() }

    /**
     * The == true check turns a null result into false, so false covers both a false result and no
     * result.
     */
    suspend fun convertTicketOrderToInvoice(
        storeId: Int,
        ticketId: Int,
    ): Boolean = graphileClient
        .mutation(ConvertTicketOrderToInvoiceMutation(storeId, ticketId))
        .lanteNixExecute()
        .lanteNixData()
        .checkinConvertOrderToInvoice
        ?.boolean == true

    /**
     * Same null-to-false rule as above; this conversion takes only the ticket id, with no store
     * id.
     */
    suspend fun convertTicketInvoiceToOrder(ticketId: Int): Boolean = graphileClient
        .mutation(ConvertTicketInvoiceToOrderMutation(ticketId))
        .lanteNixExecute()
        .lanteNixData()
        .checkinConvertInvoiceToOrder
        ?.boolean == true

    // Mutations
    suspend fun cancelTicketInvoice(ticketId: Int): Boolean {
        val response = getGraphileClient().mutation(CancelTicketMutation(ticketId)).lanteNixExecute()
        // The comparison with true turns a missing result or a null boolean into false, so callers
        // only get true when the server explicitly returned it.
        return response.lanteNixData().checkinCancelInvoice?.boolean == true
    }

    // Batch reports
    suspend fun getTicketsBatch(limit: Int, offset: Int): List<CheckInTicket> {
        // limit and offset go into the query unchanged, so with limit 100 and offset 200 the
        // request asks for the page after the first 200 rows.
        val response = getGraphileClient().query(GetTicketsBatchQuery(limit, offset)).lanteNixExecute()
        // A null nodes list yields an empty list, so a missing result looks the same to the caller
        // as an empty page.
        return response.lanteNixData().searchTicketsBatch?.nodes?.map { it.checkinTicketFragment.toTicket() } ?: emptyList()
    }

    suspend fun getTicketInventoryItemsBatch(limit: Int, offset: Int): List<TicketInventoryItem> {
        val response = getGraphileClient().query(GetTicketInventoryItemsBatchQuery(limit, offset)).lanteNixExecute()
        return response.lanteNixData().searchTicketInventoryItemsBatch?.nodes?.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() } ?: emptyList()
    }

    // Get all InventoryItems in batches
    suspend fun getCheckinInventoryItemsBatch(limit: Int, offset: Int): List<InventoryItem> {
        val response = getGraphileClient().query(GetCheckinInventoryItemsBatchQuery(limit, offset)).lanteNixExecute()
        return response.lanteNixData().searchCheckinInventoryItemsBatch?.nodes?.map {
            it.checkinInventoryItemFragment.toInventoryItem()
        } ?: emptyList()
    }

    // Update inventory items in bulk
    suspend fun updateInventoryItemsBulk(inventoryItemsJson: String) {
        // The JSON string is passed through as is, and the result is only printed, so callers get
        // no status back.
        val res = getGraphileClient().mutation(UpdateInventoryItemsBulkMutation(inventoryItemsJson)).lanteNixExecute()
        println(res.lanteNixData())
    }

    // Create a Payment
    suspend fun createCheckinTicketPaymentRelationship(storeId: Int, ticketId: Int, paymentId: Int): Int? {
        val response = getGraphileClient().mutation(
            CreateCheckinTicketPaymentRelationshipMutation(
                paymentId = paymentId,
                storeId = storeId,
                ticketId = ticketId
            )
        ).lanteNixExecute()
        // Returns the paymentId of the created relationship, or null if any level of the result is
        // missing.
        return response.lanteNixData().createCheckinTicketPaymentRelationship?.checkinTicketPaymentRelationship?.paymentId
    }

    suspend fun createCashPayment(userId: String, storeId: Int, ticketId: Int, paymentId: Int, amount: Double): Boolean {
        val response = getGraphileClient().mutation(
            CreateCashPaymentMutation(
                amount = amount,
                paymentId = paymentId,
                storeId = storeId,
                ticketId = ticketId,
                userId = userId
            )
        ).lanteNixExecute()
        // The comparison with true turns a missing or null result into false.
        return response.lanteNixData().createCashPayment?.boolean == true
    }

    suspend fun createCashRefundPayment(
        userId: String,
        storeId: Int,
        ticketId: Int,
        paymentId: Int,
        amount: Double
    ): Boolean {
        // The constructor takes its arguments by position in the order amount, paymentId, storeId,
        // ticketId, userId, which differs from this method's parameter order. storeId, ticketId
        // and paymentId are all Int, so a reordering on either side still compiles but sends
        // swapped ids.
        val mutation = getGraphileClient().mutation(
            CreateCashRefundPaymentMutation(amount, paymentId, storeId, ticketId, userId)
        )

        val response = mutation.lanteNixExecute()
        // A null field and an explicit false both give false, so only a returned true counts as
        // success.
        return response.lanteNixData().createCashRefundPayment?.boolean == true
    }

    suspend fun createRefundPayment(
        userId: String,
        storeId: Int,
        ticketId: Int,
        paymentId: Int
    ): Boolean {
        // The positional order here is paymentId, storeId, ticketId, userId, and the three Int ids
        // can be swapped without a compile error.
        val mutation = getGraphileClient().mutation(
            CreateRefundPaymentMutation(paymentId, storeId, ticketId, userId)
        )

        val response = mutation.lanteNixExecute()
        return response.lanteNixData().createRefundPayment?.boolean == true
    }

    /**
     * Unlike the two refund methods, userId may be null here and is passed on unchanged.
     */
    suspend fun createPayment(
        userId: String?,
        storeId: Int,
        ticketId: Int,
        paymentId: Int
    ): Boolean {
        val mutation = getGraphileClient().mutation(
            CreatePaymentMutation(paymentId, storeId, ticketId, userId)
        )

        val response = mutation.lanteNixExecute()
        return response.lanteNixData().createPayment?.boolean == true
    }

    suspend fun createTillCount(
        storeId: Int,
        cashDrawerId: Int,
        expectedInTill: Double,
        countedInTill: Double,
        discrepancy: Double,
        deposited: Double,
        remainingInTill: Double,
        moneyInOut: Double,
        expensesType: StoreExpensesTypes,
        notes: String?,
        userId: String?
    ): Boolean {
        // Named arguments keep the mapping explicit: cashDrawerId is sent as tillId, and the
        // expense type is sent as the text from its toString().
        val mutation = getGraphileClient().mutation(
            CreateTillCountMutation(
                storeId = storeId,
                tillId = cashDrawerId,
                expectedInTill = expectedInTill,
                countedInTill = countedInTill,
                discrepancy = discrepancy,
                deposited = deposited,
                remainingInTill = remainingInTill,
                moneyInOut = moneyInOut,
                expenseType = expensesType.toString(),
                notes =  notes,
                userId = userId
            )
        )

        val response = mutation.lanteNixExecute()
        return response.lanteNixData().createTillCount?.boolean == true
    }

    suspend fun getPaymentsSummary(
        storeId: Int,
        startDate: Instant,
        endDate: Instant
    ): PaymentsSummary? {
        val query = getGraphileClient().query(
            GetPaymentsSummaryQuery(storeId, startDate, endDate)
        )

        val result = query.lanteNixExecute()

        // Every returned node is converted, but only the first is kept. If three nodes come back,
        // the result is the summary built from the first, while a missing or empty list gives
        // null.
        return result.lanteNixData().getPaymentSummary?.nodes?.map { it.paymentSummaryFragment.toPaymentSummary() }?.firstOrNull()

    }

    suspend fun getSalesSummary(
        storeId: Int,
        startDate: Instant,
        endDate: Instant
    ): SalesSummary? {
        val query = getGraphileClient().query(
            GetSalesSummaryQuery(storeId, startDate, endDate)
        )

        val result = query.lanteNixExecute()

        // This follows the same rule as the payments summary: the first converted node is
        // returned, and a null or empty list gives null.
        return result.lanteNixData().getSalesSummary?.nodes?.map { it.salesSummaryFragment.toSalesSummary() }?.firstOrNull()

    }

    /**
     * Pages through a store's tickets by passing offset and first straight into the query. The
     * arguments are named, so the order in which they are written there does not matter.
     */
    suspend fun getTicketsWithPrices(
        storeId: Int,
        offset: Int,
        first: Int
    ): List<CheckInTicket> {
        val response = getGraphileClient().query(
            GetTicketsWithPricesQuery(
                first = first,
                offset = offset,
                restrictStoreId = storeId,
            )
        ).lanteNixExecute().lanteNixData().checkinTickets
        // A null connection or null nodes gives an empty list, so the caller cannot tell an empty
        // page from a missing result.
        return response?.nodes.orEmpty().map { it.checkinTicketWithPaymentFragment.toTicket() }
    }

    /**
     * Uses the same paging and mapping as getTicketsWithPrices, but runs the query variant for
     * tickets with no customer.
     */
    suspend fun getTicketsWithPricesNullCustomer(
        storeId: Int,
        offset: Int,
        first: Int,
    ): List<CheckInTicket> {
        val response = getGraphileClient().query(
            GetTicketsWithPricesNullCustomerQuery(
                first = first,
                offset = offset,
                restrictStoreId = storeId,
            )
        ).lanteNixExecute().lanteNixData().checkinTickets
        return response?.nodes.orEmpty().map { it.checkinTicketWithPaymentFragment.toTicket() }
    }

    suspend fun getTicketsWithPricesSearch(
        storeId: Int,
        offset: Int,
        first: Int,
        query: String,
    ): List<CheckInTicket> {
        // Results are read from the searchTicketsMobile field rather than checkinTickets, and the
        // text is passed unchanged as searchString.
        val response = getGraphileClient().query(
            GetTicketsWithPricesSearchQuery(
                first = first,
                offset = offset,
                restrictStoreId = storeId,
                searchString = query,
            )
        ).lanteNixExecute().lanteNixData().searchTicketsMobile
        return response?.nodes.orEmpty().map { it.checkinTicketWithPaymentFragment.toTicket() }

    }

    suspend fun getTicketWithPrice(ticketId: Int): CheckInTicket {
        val response = getGraphileClient().query(
            GetTicketWithPriceQuery(
                ticketId = ticketId
            )
        ).lanteNixExecute().lanteNixData()

        // Unlike the list methods, this has no empty fallback: if checkinTicket is null, !! throws
        // a NullPointerException to the caller.
        return response.checkinTicket!!.checkinTicketWithPaymentFragment.toTicket()
    }
    /**
     * The date range, the paging values and onlyDiscounts are all forwarded unchanged, so any
     * filtering is done by the query itself.
     */
    suspend fun getSalesDetails(
        storeId: Int,
        startDate: Instant,
        endDate: Instant,
        offset: Int,
        first: Int,
        onlyDiscounts: Boolean,
    ): List<SalesDetail> {
        val response = getGraphileClient().query(
            GetSalesDetailsQuery(
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                first = first,
                offset = offset,
                onlyDiscounts = onlyDiscounts,

                )
        ).lanteNixExecute().lanteNixData()
        return response.getSalesDetailsReports?.nodes.orEmpty().map { it.salesDetailFragment.toSalesDetail() }
    }

    suspend fun getTaxSummary(
        storeId: Int,
        startDate: Instant,
        endDate: Instant,
        offset: Int,
        first: Int,
    ): List<TaxSummary> {
        val response = getGraphileClient().query(
            GetTaxSummariesQuery(
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                first = first,
                offset = offset,
            )
        ).lanteNixExecute().lanteNixData()
        // Each node's taxSummariesFragment becomes one TaxSummary, and map keeps the nodes in the
        // order the server returned them.
        return response.getTaxSummaries?.nodes.orEmpty().map { it.taxSummariesFragment.toTaxSummary() }
    }

    // ── Payments ──────────────────────────────────────────────

    /**
     * Get payment details within a date range with pagination.
     */
    suspend fun getPaymentsDetail(
        storeId: Int,
        startDate: Instant,
        endDate: Instant,
        offset: Int,
        first: Int
    ): List<PaymentDetail> {
        // The range and paging values go into the query unchanged, so the caller must work out
        // each page's offset, for example offset 100 with first 50 for the third page of 50.
        val response = graphileClient.query(
            GetPaymentDetailsQuery(
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                offset = offset,
                first = first
            )
        ).lanteNixExecute()

        // A null nodes field returns an empty list, so callers cannot tell a missing connection
        // from an empty page.
        val nodes = response.lanteNixData().getPaymentDetails?.nodes ?: return emptyList()
        return nodes.map { it.paymentDetailFragment.toPaymentDetail() }
    }

    // ── Inventory (Graphile endpoint) ──────────────────────────

    /**
     * Get ticket inventory items that are associated with an invoiced check-in (Graphile endpoint).
     */
    suspend fun getInvoicedCheckinTicketInventoryItems(): List<TicketInventoryItem> {
        val response = graphileClient.query(
            GetInvoicedCheckinTicketInventoryItemsQuery()
        ).lanteNixExecute()

        val nodes = response.lanteNixData()
            .getInvoicedCheckinTicketInventoryItems?.nodes ?: return emptyList()
        // Each node is mapped through its fragment, so the result is in the same order and has the
        // same length as the nodes the server returned.
        return nodes.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() }
    }

    /**
     * Get ad inventory items that are associated with an invoiced check-in (Graphile endpoint).
     */
    suspend fun getInvoicedCheckinInventoryItems(): List<InventoryItem> {
        val response = graphileClient.query(
            GetInvoicedCheckinInventoryItemsQuery()
        ).lanteNixExecute()

        val nodes = response.lanteNixData()
            .getInvoicedCheckinInventoryItems?.nodes ?: return emptyList()
        return nodes.map { it.checkinInventoryItemFragment.toInventoryItem() }
    }

    /**
     * Update the cost of a check-in ticket inventory item (Graphile endpoint).
     */
    suspend fun updateCheckinTicketInventoryItemCost(
        id: Int,
        cost: Double
    ): TicketInventoryItem? {
        // Uses mutation rather than query and passes id and cost by position, so the order of the
        // arguments must match the generated constructor.
        val response = graphileClient.mutation(
            UpdateCheckinTicketInventoryItemCostMutation(id, cost)
        ).lanteNixExecute()

        // Returns null if the mutation payload, the updated item or its fragment is absent, rather
        // than throwing.
        return response.lanteNixData()
            .updateCheckinTicketInventoryItem
            ?.checkinTicketInventoryItem
            ?.checkinTicketInventoryItemFragment
            ?.toTicketInventoryItem()
    }

    // ── Ticket status notification (Graphile endpoint) ─────────

    /**
     * Get a check-in ticket with its status notification details (Graphile endpoint).
     */
    suspend fun getTicketStatusNotification(ticketId: Int): CheckInTicket? {
        val response = graphileClient.query(
            GetTicketStatusAutomationQuery(ticketId = ticketId)
        ).lanteNixExecute()

        // A null checkinTicket, for example when no ticket has the given id, makes this return
        // null.
        return response.lanteNixData()
            .checkinTicket
            ?.checkInTicketStatusNotificationFragment
            ?.toTicket()
    }

    // ── Check-ins by status (Graphile endpoint) ────────────────

    /**
     * Fetch check-ins with the given statuses, with status details (Graphile endpoint).
     */
    suspend fun getCheckInsByStatus(statusIds: List<Int>, offset: Int, limit: Int): List<CheckIn> {
        // The statusIds list is passed through as given, with no check on whether it is empty.
        val response = graphileClient.query(
            GetCheckInsByStatusQuery(statusIds, offset, limit)
        ).lanteNixExecute()

        val nodes = response.lanteNixData().checkinCheckins?.nodes ?: return emptyList()
        return nodes.map { it.checkInStatusNotificationFragment.toCheckIn() }
    }
}

/**
 * Convierte el ticket del dashboard calculando descuentos e impuestos por línea.
 */
private fun CheckinTicketDashboardFragment.toTicket(): CheckInTicket {
    val ticket = this
    // Mapeo de Check-Ins
    val checkIns = ticket.checkinCheckinsByTicketId.nodes.map { node ->
        val tests = node.checkinTestRelationshipsByCheckinId.nodes.mapNotNull {
            it.test?.deviceTestFragment?.toDeviceTest()
        }

        val formData = CheckInForm(
            checkInId = node.id,
            storeId = ticket.storeId,
            deviceType = node.deviceType.toClientSide(),
            location = node.checkinFormByCheckinId?.location ?: ""
        )

        CheckIn(
            id = node.id,
            uuid = node.uuid,
            storeId = ticket.storeId,
            ticketId = ticket.id,
            deviceType = node.deviceType.toClientSide(),
            testType = node.testType.toClientSide(),
            status = node.status,
            form = formData,
            tests = tests,
            tag = node.tag
        )
    }
    // total is the gross sum before discount and is reported as the ticket subtotal. The local
    // subtotal is the net after discount and goes into the final total.
    var total: Double = 0.0
    var subtotal = 0.0
    var taxesAmount = 0.0
    var discountAmount = 0.0

    // Suma bruta de las líneas de inventario
    ticket.checkinTicketInventoryItemsByTicketId.nodes.forEach {
        total += it.unitPrice * it.quantity
    }
    // Reparte el descuento entre las líneas; la última absorbe la diferencia de redondeo
    var dcLocal = 0.0
    // Each line is rounded to 2 decimals before its discount share is taken, while the last line
    // takes whatever is left of the whole-ticket discount. The sum of the per-line discounts
    // therefore matches the ticket discount exactly, with no cent lost to rounding.
    ticket.checkinTicketInventoryItemsByTicketId.nodes.forEachIndexed { index, node ->
        var lineSubtotal = (node.unitPrice * node.quantity).roundTo2Decimals()
        // The switch on toClientSide() must cover every client discount type. A new type added
        // there will not compile here until it gets a branch.
        val calculatedDiscount: Double = when (ticket.discountType.toClientSide()) {
            CheckinDiscountTypes.NONE -> 0.0
            CheckinDiscountTypes.PERCENT -> {
                val lineHasDiscount = lineSubtotal  * ((ticket.discount ?: 0.0) / 100)
                // Last line: its discount is the percent of the gross total minus the shares
                // already given out. Example: three lines of 0.10 with a 10% discount. Lines one
                // and two get 0.01 each, and the last gets 0.03 - 0.02 = 0.01.
                if (index == ticket.checkinTicketInventoryItemsByTicketId.nodes.lastIndex) {
                   ((total * ((ticket.discount ?: 0.0) / 100)) - dcLocal).roundTo2Decimals()
                } else {
                    lineHasDiscount.roundTo2Decimals().also {
                        dcLocal += it
                    }
                }
            }

            CheckinDiscountTypes.AMOUNT -> {
                // The share is proportional to the line's weight in the gross total. A zero total
                // gives a share of zero, so the division never yields NaN or Infinity.
                val proportionalDiscount = if (total == 0.0) 0.0 else ((lineSubtotal / total) * (ticket.discount ?: 0.0)).roundTo2Decimals()
                // On the last line the remainder is not checked against the line's own subtotal. A
                // large remainder can push that line below zero.
                if (index == ticket.checkinTicketInventoryItemsByTicketId.nodes.lastIndex) {
                    (ticket.discount ?: 0.0) - dcLocal
                } else {
                    proportionalDiscount.roundTo2Decimals().also {
                        dcLocal += it
                    }
                }
            }
        }

        // The rounded value is what gets added to discountAmount and taken off the line. This
        // keeps the two in step even when the AMOUNT remainder arrives unrounded.
        val calculatedDiscountRounded = calculatedDiscount.roundTo2Decimals()
        discountAmount += calculatedDiscountRounded

        lineSubtotal -= calculatedDiscountRounded

        // Tax applies only to lines marked includeTax, and it is worked out on the line after its
        // discount. A null ticket.taxes adds no tax, but the line still counts toward the
        // subtotal.
        if (node.includeTax) {
            // ticket.taxes is read as a percent. Example: a net line of 50.00 with taxes 8.25
            // gives 4.125, which rounds to 4.13 below.
            val lineTax = (ticket.taxes?.let { it / 100.0 * lineSubtotal })
            subtotal += lineSubtotal
            taxesAmount += lineTax?.let { it.roundTo2Decimals() } ?: 0.0
        } else {
            subtotal += lineSubtotal
        }
    }
    val customer = ticket.customer?.let {
        Customer(it.id, ticket.storeId, it.name, it.phoneCode, it.phoneNumber, it.email)
    }

    val contact = ticket.checkinTicketContactByTicketId?.let {
        TicketContact(it.id, ticket.storeId, it.name, it.phoneCode, it.phoneNumber, ticket.id)
    }

    // Payments without a payment node are dropped, so only the types actually recorded are checked
    // for refunds.
    val pays = ticket.checkinTicketPaymentRelationshipsByTicketId.nodes.mapNotNull {
        val typePayment = it.payment?.typePayment
        typePayment
    }
    // The ticket is marked as refunded if any one of its payments is a refund type, of any method.
    val isRefundAvailable = pays.any {
        it.toClientSide() in listOf(
            PaymentTypes.CARD_REFUND,
            PaymentTypes.CASH_REFUND,
            PaymentTypes.PAYPAL_REFUND,
            PaymentTypes.LINK_REFUND,
            PaymentTypes.CHECK_REFUND,
            PaymentTypes.TRANSFER_REFUND,
            PaymentTypes.OTHER_REFUND
        )
    }
    return CheckInTicket(
        id = ticket.id,
        uuid = ticket.uuid,
        storeId = ticket.storeId,
        customerId = ticket.customerId,
        total = (subtotal  + taxesAmount).roundTo2Decimals().toDouble(),
        createdOn = ticket.createdOn,
        customer = customer,
        contact = contact,
        discount = ticket.discount,
        discountType = ticket.discountType.toClientSide(),
        status = ticket.status.toClientSide(),
        paymentStatus = ticket.paymentStatus.toClientSide(),
        taxes = ticket.taxes,
        subtotal = total.roundTo2Decimals(),
        checkIns = checkIns,
        invoiceCreatedOn = ticket.invoiceCreatedOn,
        invoiceCanceledOn = ticket.invoiceCanceledOn,
        isRefundAvailable = isRefundAvailable
    )
}

/**
 * This lighter mapping carries no inventory, totals or payments, so isRefundAvailable is always
 * false here.
 */
private fun CheckinTicketFragment.toTicket(): CheckInTicket {
    val ticket = this
    return CheckInTicket(
        id = ticket.id,
        uuid = ticket.uuid,
        storeId = ticket.storeId,
        customerId = ticket.customerId,
        customer = ticket.customer?.customerFragment?.toCustomer(),
        contact = ticket.checkinTicketContactByTicketId?.checkinTicketContactFragment?.toContact(),
        checkIns = ticket.checkinCheckinsByTicketId.nodes.map {
            it.checkinFragment.toCheckIn()
        },
        createdOn = ticket.createdOn,
        status = ticket.status.toClientSide(),
        paymentStatus = ticket.paymentStatus.toClientSide(),
        taxes = ticket.taxes,
        discount = ticket.discount,
        discountType = ticket.discountType.toClientSide(),
        invoiceCanceledOn = ticket.invoiceCanceledOn,
        isRefundAvailable = false
    )
}

internal fun CheckinTicketContactFragment.toContact(): TicketContact {
    return TicketContact(
        id = this.id,
        ticketId = this.ticketId,
        storeId = this.storeId,
        name = this.name,
        phoneCode = this.phoneCode,
        phoneNumber = this.phoneNumber
    )
}

private fun CheckinFragment.toCheckIn(): CheckIn {
    val tests = this.checkinTestRelationshipsByCheckinId.nodes.mapNotNull {
        val relation = it.checkinDeviceTestRelationshipFragment
        relation.test?.deviceTestFragment?.toDeviceTest()
    }

    return CheckIn(
        id = this.id,
        uuid = this.uuid,
        storeId = this.storeId,
        ticketId = this.ticketId,
        deviceType = this.deviceType.toClientSide(),
        testType = this.testType.toClientSide(),
        status = this.status,
        createdOn = this.createdOn,
        tag = this.tag,
        tests = tests,
        nextNotifications = this.checkinNotificationDateByCheckinId?.let {
            CheckInNotification(
                checkInId = this.id,
                lastStatusUpdate = it.lastStatusUpdate!!,
                nextSmsNotificationDate = it.nextSmsNotificationDate,
                nextEmailNotificationDate = it.nextEmailNotificationDate
            )
        },
        form = this.checkinFormByCheckinId?.checkinFormFragment?.toCheckInForm()
    )
}

internal fun CheckinFormFragment.toCheckInForm(): CheckInForm {
    return CheckInForm(
        checkInId = this.checkinId,
        storeId = this.storeId,
        location = this.location,
        mainProblem = this.mainProblem ?: "",
        deviceType = this.deviceType.toClientSide(),
        color = this.deviceColor,
        accessoriesLeft = this.accessoriesLeft ?: "",
        moreDetailsIssue = this.moreDetailsIssue ?: "",
        additionalAccessories = this.additionalAccessories ?: "",

        password = this.password ?: "",
        reasonYouCannotTestTheDevice = this.reasonYouCannotTestTheDevice,
        passwordType = this.passwordType?.toClientSide(),
        isBackGlassCracked = this.isBackGlassCracked,
        canYouTestTheDevice = this.canYouTestTheDevice,
        wasDeviceInContactWithLiquids = this.wasDeviceInContactWithLiquids,
        wasDevicePreviouslyRepaired = this.wasDevicePreviouslyRepaired
    )
}

/**
 * Returns null when the sub-record that matches the feed type is missing. PAYMENT and the branches
 * that use !! throw instead, so callers see both a null and an exception.
 */
internal fun ActivityFeedFragment.toTicketActivityFeed(): TicketActivityFeed? {
    return when (this.type.toClientSide()) {
        CheckinActivityFeedTypes.COMMENT -> {
            // An early return makes the whole function return null for this entry rather than
            // building a partial item.
            val typeData = this.checkinActivityFeedCommentById?.activityFeedCommentFragment ?: return null
            TicketActivityFeed.Comment(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                comment = typeData.comment,
                checkIn = typeData.checkin?.checkinFragment?.toCheckIn(),
                ticketId = this.ticketId
            )
        }

        CheckinActivityFeedTypes.STATUS_LOG -> {
            val typeData = this.checkinActivityFeedStatusById?.activityFeedStatusFragment ?: return null
            TicketActivityFeed.Status(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                previousColor = typeData.previousColor,
                previousColorName = typeData.previousColorName,
                newColor = typeData.newColor,
                newColorName = typeData.newColorName,
                checkIn = typeData.checkin?.checkinFragment?.toCheckIn(),
                ticketId = this.ticketId
            )
        }

        CheckinActivityFeedTypes.ASSET_LOCATION -> {
            val typeData = this.checkinActivityFeedAssetLocationById?.activityFeedAssetLocationFragment ?: return null
            TicketActivityFeed.AssetLocation(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                previousLocation = typeData.previousLocation,
                newLocation = typeData.newLocation,
                checkIn = typeData.checkin!!.checkinFragment.toCheckIn(),
                ticketId = this.ticketId
            )
        }

        CheckinActivityFeedTypes.PHOTOS -> {
            val typeData = this.checkinActivityFeedPhotoById?.activityFeedPhotoFragment ?: return null
            TicketActivityFeed.Photo(
                id = this.id,
                checkinFile = this.checkinFilesByActivityFeedId.nodes
                    .filter { it.checkinFileFragment.activityFeedId == this.id }
                    .map { it.checkinFileFragment.toCheckInFile() },
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                comment = typeData.comment,
                photosUploaded = typeData.photosUploaded,
                checkIn = typeData.checkin?.checkinFragment?.toCheckIn(),
                ticketId = this.ticketId
            )
        }

        CheckinActivityFeedTypes.CONTACT -> {
            val typeData = this.checkinActivityFeedContactById?.activityFeedContactFragment ?: return null
            TicketActivityFeed.Contact(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                name = typeData.name,
                previousPhoneCode = typeData.previousPhoneCode,
                previousPhoneNumber = typeData.previousPhoneNumber,
                newPhoneCode = typeData.newPhoneCode,
                newPhoneNumber = typeData.newPhoneNumber,
                removed = typeData.removed,
                ticketId = this.ticketId
            )
        }

        CheckinActivityFeedTypes.CUSTOMER -> {
            val typeData = this.checkinActivityFeedCustomerById?.activityFeedCustomerFragment ?: return null
            TicketActivityFeed.Customer(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                name = typeData.name,
                previousPhoneCode = typeData.previousPhoneCode,
                previousPhoneNumber = typeData.previousPhoneNumber,
                newPhoneCode = typeData.newPhoneCode,
                newPhoneNumber = typeData.newPhoneNumber,
                removed = typeData.removed,
                previousEmail = typeData.previousEmail,
                newEmail = typeData.newEmail,
                ticketId = this.ticketId
            )
        }

        CheckinActivityFeedTypes.DEVICE_TEST -> {
            val typeData = this.checkinActivityFeedTestById?.activityFeedTestFragment ?: return null
            TicketActivityFeed.DeviceTest(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                checkIn = typeData.checkin!!.checkinFragment.toCheckIn(),
                test = typeData.test!!.deviceTestFragment.toDeviceTest(),
                testDate = typeData.testDate!!,
                comment = typeData.comment,
                ticketId = this.ticketId
            )
        }

        CheckinActivityFeedTypes.PAYMENT -> {
            val typeData = this.checkinActivityFeedPaymentById?.activityFeedPaymentFragment
            // PAYMENT has no null fallback: a missing payment sub-record or payment throws.
            val payment = typeData!!.payment!!
            TicketActivityFeed.Payment(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                paymentId = typeData.paymentId,
                balanceDue = typeData.balanceDue,
                ticketId = this.ticketId,
                amount = payment.amount,
                type = payment.typePayment.toClientSide(),
                standardType = payment.transactionId ?: "",
                terminalName = payment.terminal?.name,
                note = payment.note,
            )
        }

        CheckinActivityFeedTypes.TAG -> {
            val typeData = this.checkinActivityFeedTagById?.activityFeedTagFragment ?: return null
            TicketActivityFeed.Tag(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                previousTag = typeData.previousTag,
                newTag = typeData.newTag,
                checkIn = typeData.checkin!!.checkinFragment.toCheckIn(),
                ticketId = this.ticketId
            )
        }

        CheckinActivityFeedTypes.SERIAL_NUMBER -> {
            val typeData = this.checkinActivityFeedSerialNumberById?.activityFeedSerialNumberFragment ?: return null
            TicketActivityFeed.SerialNumber(
                id = this.id,
                checkIn = typeData.checkin!!.checkinFragment.toCheckIn(),
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                isImei = typeData.isImei,
                previousSerialNumber = typeData.previousSerialNumber,
                nextSerialNumber = typeData.nextSerialNumber,
                ticketId = this.ticketId
            )
        }
        CheckinActivityFeedTypes.NEW_CHECKIN -> {
            val td = this.checkinActivityFeedNewCheckinById?.activityFeedNewCheckInFragment ?: return null
            TicketActivityFeed.CheckInAdded(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                createdOn = this.createdOn!!,
                checkIn = td.checkin!!.checkinFragment.toCheckIn(),
                checkInForm = td.checkinForm!!.checkinFormFragment.toCheckInForm(),
                initialTest = td.initialTest!!.deviceTestFragment.toDeviceTest(),
                comment = td.comment,
                ticketId = this.ticketId
            )
        }
        CheckinActivityFeedTypes.LINK_SHARED -> {
            val td = this.checkinActivityFeedLinkSharedById?.activityFeedLinkSharedFragment ?: return null
            TicketActivityFeed.LinkShared(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                ticketId = this.ticketId,
                createdOn = this.createdOn!!,
                email = td.email,
                phoneCode = td.phoneCode,
                phoneNumber = td.phoneNumber
            )
        }
        CheckinActivityFeedTypes.PAYMENT_FAILED -> {
            val td = this.checkinActivityFeedPaymentFailedById?.activityFeedPaymentFailedFragment ?: return null
            TicketActivityFeed.PaymentFailed(
                id = this.id,
                user = this.user?.userFragment?.toUser(),
                userId = this.userId ?: "",
                storeId = this.storeId,
                ticketId = this.ticketId,
                createdOn = this.createdOn!!,
                amount = td.amount,
                paymentIntentId = td.paymentIntentId,
                balanceDue = td.balanceDue
            )
        }
    }
}

/**
 * uploadDate is required, and a file row with none throws.
 */
internal fun CheckinFileFragment.toCheckInFile(): CheckInFile {
    return CheckInFile(
        id = this.id,
        storeId = this.storeId,
        fileName = this.fileName,
        fileUrl = this.fileUrl,
        uploadDate = this.uploadDate!!,
        activityFeedId = this.activityFeedId
    )
}

internal fun TicketHashtagFragment.toTicketHashtag(): CheckInTicketHashtag {
    return CheckInTicketHashtag(
        id = this.id,
        createdOn = this.createdOn!!,
        tag = this.hashtag,
        storeId = this.storeId,
        ticketId = this.ticketId,
    )
}
private fun SearchTicketsAnalyticsQuery.Node.toTicketAnalytic(): TicketAnalytic {
    return TicketAnalytic(
        paymentStatus = CheckinPaymentStatus.toEnumType(this.paymentStatus ?: ""),
        total = this.total ?: 0,
        percentage = this.percentage ?: 0.0
    )
}
private fun SearchArchivedTicketsAnalyticsQuery.Node.toTicketAnalytic(): TicketAnalytic {
    return TicketAnalytic(
        paymentStatus = CheckinPaymentStatus.toEnumType(this.paymentStatus ?: ""),
        total = this.total ?: 0,
        percentage = this.percentage ?: 0.0
    )
}
internal fun SearchCheckinsAnalyticsQuery.Node.toCheckinAnalytic(): CheckinAnalytic {
    return CheckinAnalytic(
        status = this.status ?: 0,
        total = this.total ?: 0,
        percentage = this.percentage ?: 0.0
    )
}

private fun CheckinLastTestFragment.toCheckIn(): CheckIn {
  val tests = this.checkinTestRelationshipsByCheckinId.nodes.mapNotNull {
      val relation = it.checkinDeviceTestRelationshipFragment
      relation.test?.deviceTestFragment?.toDeviceTest()
  }

    return CheckIn(
        id = this.id,
        uuid = this.uuid,
        storeId = this.storeId,
        ticketId = this.ticketId,
        deviceType = this.deviceType.toClientSide(),
        testType = this.testType.toClientSide(),
        status = this.status,
        createdOn = this.createdOn,
        tag = this.tag,
        tests = tests,
        form = this.checkinFormByCheckinId?.checkinFormFragment?.toCheckInForm()
    )
}
/**
 * With no cash drawer the drawer id becomes 0 and the terminal name becomes empty.
 */
internal fun TicketPaymentFragment.toTicketPayment(): TicketTransactionItem {
    return TicketTransactionItem(
        uuid = this.id,
        type = this.typePayment.toClientSide(),
        lastFourCharacters = this.paymentMethod?.lastFour,
        brandType = this.paymentMethod?.cardBrand?.toClientSide(),
        amount = this.amount,
        createTime = this.createTime,
        cashDrawerId = this.cashDrawer?.id ?: 0,
        terminalName = this.cashDrawer?.name ?: "",
        refunded = this.refunded,
        note = this.note,
        paymentPlatformType = this.platformOrigin.toClientSide(),
        paymentIntentId = this.transactionId,
        paymentFacId = this.paymentFacilitatorId
    )
}
/**
 * refundAvailable is the most that can still be refunded on this payment. It is capped both by
 * what the payment has left and by the sum of the given transactions' amounts.
 */
internal fun TicketPaymentFragment.toTicketPaymentWithRefundAvailable(transactions: List<TicketTransactionItem>): TicketTransactionItem {

    val refundAvailable = when (this.typePayment.toClientSide()) {
        PaymentTypes.CARD ,PaymentTypes.LINK-> {
             // For CARD and LINK, refunds already made through the payment facilitator come off
             // the original amount first. Example: amount 100, already refunded 30, transactions
             // summing to 50. The result is min(70, 50) = 50.
             val transactionRefunded = this.paymentFacilitatorRefundsByPaymentId.nodes.sumOf { it.amount }
             val refundAvailable = transactions.sumOf { it.amount }
             val transactionAvailable = this.amount - transactionRefunded
             if (refundAvailable >= transactionAvailable) {
                 transactionAvailable
             }else{
                 refundAvailable
            }
        }
        // For these methods no earlier refunds are deducted, so the cap is min(amount, sum of
        // transactions).
        PaymentTypes.CASH, PaymentTypes.PAYPAL, PaymentTypes.TRANSFER,
        PaymentTypes.CHECK, PaymentTypes.OTHER -> {
            val refundAvailable = transactions.sumOf { it.amount }
            if (refundAvailable >= this.amount) {
                this.amount
            }else{
                refundAvailable
            }
        }

        // A refund entry can never be refunded again.
        PaymentTypes.CARD_REFUND, PaymentTypes.CASH_REFUND,
        PaymentTypes.PAYPAL_REFUND, PaymentTypes.LINK_REFUND,
        PaymentTypes.CHECK_REFUND, PaymentTypes.TRANSFER_REFUND,
        PaymentTypes.OTHER_REFUND -> 0.0
    }

    return TicketTransactionItem(
        uuid = this.id,
        type = this.typePayment.toClientSide(),
        lastFourCharacters = this.paymentMethod?.lastFour,
        brandType = this.paymentMethod?.cardBrand?.toClientSide(),
        amount = this.amount,
        createTime = this.createTime,
        cashDrawerId = this.cashDrawer?.id ?: 0,
        terminalName = this.cashDrawer?.name ?: "",
        refunded = this.refunded,
        note = this.note,
        paymentPlatformType = this.platformOrigin.toClientSide(),
        paymentIntentId = this.transactionId,
        refundAvailable = if (refundAvailable < 0) 0.0 else refundAvailable,
        paymentFacId = this.paymentFacilitatorId
    )
}
internal fun PaymentSummaryFragment.toPaymentSummary(): PaymentsSummary {
    return PaymentsSummary(
        totalCard = this.totalCard ?: 0.0,
        totalCash = this.totalCash ?: 0.0,
        totalOther = this.totalOther ?: 0.0,
        total = this.total ?: 0.0
    )
}

internal fun SalesSummaryFragment.toSalesSummary(): SalesSummary {
    return SalesSummary(
        grossSales = this.grossSales ?: 0.0,
        discounts = this.discounts ?: 0.0,
        netSales = this.netSales ?: 0.0,
        taxes = this.taxes ?: 0.0,
        totalSales = this.totalSales ?: 0.0,
        totalCosts = this.totalCosts ?: 0.0,
        profit = this.profit ?: 0.0
    )
}

internal fun SalesDetailFragment.toSalesDetail(): SalesDetail {
    return SalesDetail(
        description = this.description ?: "",
        grossSale = this.grossSale ?: 0.0,
        invoiceCreatedOn = this.invoiceCreatedOn,
        lineDiscount = this.lineDiscount ?: 0.0,
        netSale = this.netSale ?: 0.0,
        orderDiscount = this.orderDiscount ?: 0.0,
        saleId = this.saleId ?: "",
        tax = this.tax ?: 0.0,
        totalSale = this.totalSale ?: 0.0,
        cost = this.cost ?: 0.0,
        invoiceUuId = this.uuid ?: ""
    )
}

internal fun TaxSummariesFragment.toTaxSummary(): TaxSummary {
    return TaxSummary(
        taxes = this.taxes ?: 0.0,
        totalTaxes = this.totalTax ?: 0.0
    )
}

private fun CheckinTicketWithPaymentFragment.toTicket(): CheckInTicket {
    return CheckInTicket(
        id = this.id,
        uuid = this.uuid,
        storeId = this.storeId,
        customerId = this.customerId,
        customer = this.customer?.customerFragment?.toCustomer(),
        createdOn = this.createdOn,
        status = this.status.toClientSide(),
        paymentStatus = this.paymentStatus.toClientSide(),
        taxes = this.taxes,
        discount = this.discount,
        discountType = this.discountType.toClientSide(),
        subtotal = this.checkinTicketInventoryItemsByTicketId.nodes.sumOf { node -> node.checkinTicketInventoryItemFragment.unitPrice * node.checkinTicketInventoryItemFragment.quantity }.roundTo2Decimals().toDouble(),
        contact = this.checkinTicketContactByTicketId?.checkinTicketContactFragment?.toContact(),
        inventoryItems = this.checkinTicketInventoryItemsByTicketId.nodes.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() },
        checkIns = this.checkinCheckinsByTicketId.nodes.map { it.checkinFragment.toCheckIn() },
        transactions = this.checkinTicketPaymentRelationshipsByTicketId.nodes.map { it.payment!!.ticketPaymentFragment.toTicketPayment()},
        isRefundAvailable = this.checkinTicketPaymentRelationshipsByTicketId.nodes.map { it.payment?.ticketPaymentFragment?.toTicketPayment()?.type }
            .any {
                it in listOf(
                    PaymentTypes.CARD_REFUND,
                    PaymentTypes.CASH_REFUND,
                    PaymentTypes.PAYPAL_REFUND,
                    PaymentTypes.LINK_REFUND,
                    PaymentTypes.CHECK_REFUND,
                    PaymentTypes.TRANSFER_REFUND,
                    PaymentTypes.OTHER_REFUND
                )
            }
    )
}


internal fun CheckinTicketInventoryItemFragment.toTicketInventoryItem(): TicketInventoryItem {
    return TicketInventoryItem(
        id = this.id,
        ticketId = this.ticketId,
        description = this.description,
        quantity = this.quantity,
        includeTax = this.includeTax,
        createdOn = this.createdOn?: Clock.System.now(),
        unitPrice = this.unitPrice,
        unitCost = this.unitCost ?: 0.0,
        inventoryItemId = this.inventoryItemId,
        storeId = this.storeId,
        checkinId = this.checkinId,
        inventoryItemCategory = this.inventoryItem?.checkinInventoryItemFragment?.toInventoryItem(),
        checkIn = this.checkin?.checkinFragment?.toCheckIn()
    )

}

internal fun PaymentDetailFragment.toPaymentDetail(): PaymentDetail {
    return PaymentDetail(
        transactionId = this.transactionId ?: "",
        createTime = this.createTime,
        uuid = this.uuid ?: "",
        typePayment = PaymentTypes.toEnumType(this.typePayment ?: ""),
        notes = this.notes ?: "",
        amount = this.amount ?: 0.0,
    )
}


/**
 * The notification is optional here, and lastStatusUpdate is passed as it comes, with no !! as in
 * CheckinFragment.toCheckIn.
 */
private fun CheckInStatusNotificationFragment.toCheckIn(): CheckIn {
    val notification = this.checkinNotificationDateByCheckinId?.checkinNotificationDateFragment

    return CheckIn(
        id = this.id,
        uuid = this.uuid,
        storeId = this.storeId,
        ticketId = this.ticketId,
        deviceType = this.deviceType.toClientSide(),
        testType = this.testType.toClientSide(),
        status = this.status,
        nextNotifications = notification?.let {
            CheckInNotification(
                checkInId = it.checkinId,
                lastStatusUpdate = (it.lastStatusUpdate),
                nextSmsNotificationDate = it.nextSmsNotificationDate,
                nextEmailNotificationDate = it.nextEmailNotificationDate
            )
        },
        tag = this.tag,
        createdOn = this.createdOn,
    )
}

private fun CheckInTicketStatusNotificationFragment.toTicket(): CheckInTicket {
    val customerFrag = this.customer?.customerFragment
    val contactFrag = this.checkinTicketContactByTicketId?.checkinTicketContactFragment
    return CheckInTicket(
        id = this.id,
        uuid = this.uuid,
        storeId = this.storeId,
        status = this.status.toClientSide(),
        paymentStatus = this.paymentStatus.toClientSide(),
        customer = customerFrag?.let {
            Customer(
                id = it.id,
                storeId = this.storeId,
                name = it.name,
                phoneCode = it.phoneCode,
                phoneNumber = it.phoneNumber,
                email = it.email
            )
        },
        contact = contactFrag?.let {
            TicketContact(
                id = it.id,
                ticketId = this.id,
                storeId = this.storeId,
                name = it.name,
                phoneCode = it.phoneCode,
                phoneNumber = it.phoneNumber
            )
        },
        isRefundAvailable = false
    )
}

/**
 * Extension para redondear el Double a 2 decimales.
 */
 fun Double.roundTo2Decimals(): Double {
        // Rounds to 2 decimal places through roundToDecimalPlaces. All money sums above go through
        // this.
        return this.roundToDecimalPlaces(2)
    }

/**
 * Saves the check-in and then its device test. A new check-in (id 0) also gets its hashtags, its form
 * and its feed entries; then the rating, the test modules, the check-in/test link, the status
 * notification and, for a check-in already stored, the test's feed entry run side by side.
 */
private suspend fun CoroutineScope.createOrUpdateCheckInTestResult(
    checkIn: CheckIn,
    ticketClient: TicketClient,
    deviceTest: DeviceTest,
    userId: String,
): CheckInCreation {
    val checkInId = AtomicReference<Int?>(null)
    val testId = AtomicReference<Int?>(null)
    TicketClientCreateOrUpdateCheckInTestResultClosure1x1(ticketClient, checkIn, deviceTest, checkInId).invoke(this)
    TicketClientCreateOrUpdateCheckInTestResultClosure1x4(ticketClient, deviceTest, checkIn, testId).invoke(this)
    if (checkIn.id <= 0) {
        TicketClientCreateOrUpdateCheckInTestResultClosure1x3(ticketClient, checkIn, checkInId, deviceTest, testId, userId)
            .invoke(this)
    }
    listOf(
        async(block = TicketClientCreateOrUpdateCheckInTestResultClosure1x5x1(deviceTest, ticketClient, testId, checkIn)),
        async(block = TicketClientCreateOrUpdateCheckInTestResultClosure1x5x2(ticketClient, testId, deviceTest)),
        async(block = TicketClientCreateOrUpdateCheckInTestResultClosure1x5x3(ticketClient, checkIn, checkInId, testId)),
        async(block = TicketClientCreateOrUpdateCheckInTestResultClosure1x5x4(ticketClient, checkInId)),
        async(block = TicketClientCreateOrUpdateCheckInTestResultClosure1x5x5(checkIn, ticketClient, checkInId, deviceTest, testId, userId)),
    ).awaitAll()
    return CheckInCreation(checkInId.get(), testId.get(), true)
}
