package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentTerminalLocationDB
import com.lantenix.client.model.payment.PaymentTerminalReaderDB
import com.lantenix.client.model.payment.PaymentTerminalReaderOsTypes
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalLocation
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.GetActivePaymentTerminalLocationsByStoreIdQuery
import kotlinx.datetime.Instant

/**
 * Maps GraphQL payment terminal data into app models. Each location carries its readers, and each
 * level optionally carries its Stripe counterpart.
 */
class PaymentClient {
    // Loads the active payment terminal locations for a store and maps them, with their readers, into app models.
    suspend fun getActivePaymentFacilitatorTerminalLocationsByStoreId(
        storeId: Int
    ): List<PaymentTerminalLocationDB> {
        // A missing connection or missing nodes list gives an empty list, so an absent result and
        // a store with no active locations look the same to callers.
        return getGraphileClient()
            .query(
                GetActivePaymentTerminalLocationsByStoreIdQuery(
                    storeId,
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .paymentFacilitatorTerminalLocations?.nodes?.map { paymentTerminalLocation ->

                val paymentTerminalLocationId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.id
                val active = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.active
                // The location's facilitator type is mapped by its GraphQL enum name into the app
                // enum.
                val typeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.typeFacilitator.name)
                val locationFacilitatorId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.locationFacilitatorId
                val organizationId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.organizationId
                // This local shadows the storeId parameter inside the lambda, so the model gets
                // the store id stored on the row, not the argument passed in.
                val storeId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.storeId
                val userId = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.userId
                // The timestamp is converted through its string form and parsed as an ISO-8601
                // instant, for example "2024-01-01T00:00:00Z". A value that does not parse throws,
                // and that aborts the whole call rather than skipping just that one location.
                val createTime = Instant.parse(paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.createTime.toString())
                // A null update time stays null. It is only parsed when present.
                val updateTime = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.updateTime?.toString()?.let { time -> Instant.parse(time) }

                // The linked Stripe location is optional. Any null link in this chain leaves
                // terminalLocation null while the location itself is still returned.
                val terminalLocation = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.paymentTerminalLocationsStripeTerminalLocationsRelationByPaymentTerminalLocationId?.stripeTerminalLocation?.stripeTerminalLocationFragment?.let { terminalLocation ->

                    TerminalLocation(
                        id = terminalLocation.id,
                        displayName = terminalLocation.displayName,
                        country = terminalLocation.country,
                        state = terminalLocation.state,
                        city = terminalLocation.city,
                        addressLine1 = terminalLocation.addressLine1,
                        addressLine2 = terminalLocation.addressLine2,
                        postalCode = terminalLocation.postalCode,
                        deleted = terminalLocation.deleted,
                        accountId = terminalLocation.accountId,
                        userId = terminalLocation.userId,
                        createTime = Instant.parse(terminalLocation.createTime.toString()),
                        updateTime = terminalLocation.updateTime?.toString()?.let { time -> Instant.parse(time) }
                    )
                }

                // The readers connection is read without null checks, so the query must always
                // return a nodes list here, even an empty one. Reader order follows the query
                // result.
                val paymentTerminalReaders = paymentTerminalLocation.paymentFacilitatorTerminalLocationFragment.paymentFacilitatorTerminalReadersByLocationId.nodes.map { paymentTerminalReader ->

                    val paymentTerminalReaderId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.id
                    val paymentTerminalReaderActive = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.active
                    val paymentTerminalReaderLocationId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.locationId
                    // This value holds the reader's facilitator id and is passed as
                    // readerFacilitatorId below, despite the "Location" in its name.
                    val paymentTerminalReaderLocationFacilitatorId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.readerFacilitatorId
                    // The facilitator and OS types are mapped from the GraphQL enum by their
                    // constant names, so both enum sets must keep matching names.
                    val paymentTerminalReaderTypeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.typeFacilitator.name)
                    val paymentTerminalReaderOsType = PaymentTerminalReaderOsTypes.toEnumType(paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.osType.name)

                    val paymentTerminalReaderOrganizationId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.organizationId
                    val paymentTerminalReaderStoreId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.storeId
                    val paymentTerminalReaderUserId = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.userId
                    val paymentTerminalReaderCreateTime = Instant.parse(paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.createTime.toString())
                    val paymentTerminalReaderUpdateTime = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.updateTime?.toString()?.let { time -> Instant.parse(time) }
                    val paymentTerminalReaderName = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.name

                    // The Stripe reader is optional in the same way as the Stripe location. A
                    // missing link gives a reader with terminalReader set to null.
                    val terminalReader = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let { terminalReader ->

                        TerminalReader(
                            id = terminalReader.id,
                            label = terminalReader.label,
                            locationId = terminalReader.locationId,
                            deviceType = StripeTerminalReaderTypes.toEnumType(terminalReader.deviceType.name),
                            serialNumber = terminalReader.serialNumber,
                            deleted = terminalReader.deleted,
                            accountId = terminalReader.accountId,
                            userId = terminalReader.userId,
                            createTime = Instant.parse(terminalReader.createTime.toString()),
                            updateTime = terminalReader.updateTime?.toString()?.let { time -> Instant.parse(time) }
                        )
                    }

                    val defaultReader = paymentTerminalReader.paymentFacilitatorTerminalReaderFragment.defaultReader

                    // One reader model is built per reader node, keeping that node's
                    // default-reader flag as given.
                    PaymentTerminalReaderDB(
                        id = paymentTerminalReaderId,
                        active = paymentTerminalReaderActive,
                        locationId = paymentTerminalReaderLocationId,
                        typeFacilitator = paymentTerminalReaderTypeFacilitator,
                        readerFacilitatorId = paymentTerminalReaderLocationFacilitatorId,
                        osType = paymentTerminalReaderOsType,
                        userId = paymentTerminalReaderUserId,
                        organizationId = paymentTerminalReaderOrganizationId,
                        storeId = paymentTerminalReaderStoreId,
                        createTime = paymentTerminalReaderCreateTime,
                        updateTime = paymentTerminalReaderUpdateTime,
                        name = paymentTerminalReaderName,
                        terminalReader = terminalReader,
                        defaultReader = defaultReader
                    )

                }

                // One location model is built per returned node, so the output order and count
                // match the query's nodes.
                PaymentTerminalLocationDB(
                    id = paymentTerminalLocationId,
                    active = active,
                    typeFacilitator = typeFacilitator,
                    locationFacilitatorId = locationFacilitatorId,
                    organizationId = organizationId,
                    storeId = storeId,
                    userId = userId,
                    createTime = createTime,
                    updateTime = updateTime,
                    paymentTerminalReaders = paymentTerminalReaders,
                    terminalLocation = terminalLocation
                )

            } ?: emptyList()
    }
}
