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
import com.lantenix.service.graphql.GetActivePaymentTerminalLocationsByLocationFacilitatorIdQuery
import kotlinx.datetime.Instant

/**
 * Maps GraphQL payment terminal results into the client models, parsing every timestamp into a
 * kotlinx Instant and every type field into an enum by its name.
 */
class PaymentClient {

    // Loads the first active terminal location for the facilitator id, with its readers and Stripe data.
    suspend fun getActivePaymentFacilitatorTerminalLocationByLocationFacilitatorId(
        locationFacilitatorId: String
    ): PaymentTerminalLocationDB? {

        // Suspends until the GraphQL response arrives. Any error raised by the execute or data
        // helpers propagates to the caller and is not caught here.
        val result = getGraphileClient().query(
            GetActivePaymentTerminalLocationsByLocationFacilitatorIdQuery(locationFacilitatorId)
        ).lanteNixExecute().lanteNixData()


        // Only the first returned node is mapped and any further nodes are ignored. A null or
        // empty node list makes the whole result null rather than throwing.
        val facilitator =
            result.paymentFacilitatorTerminalLocations?.nodes?.getOrNull(0)?.paymentFacilitatorTerminalLocationFragment?.let { facilitator ->
                PaymentTerminalLocationDB(
                    id = facilitator.id,
                    active = facilitator.active,
                    typeFacilitator = PaymentFacilitatorTypes.toEnumType(facilitator.typeFacilitator.name),
                    locationFacilitatorId = facilitator.locationFacilitatorId,
                    userId = facilitator.userId,
                    readers = facilitator.paymentFacilitatorTerminalReadersByLocationId.nodes.map { reader ->
                        reader.paymentFacilitatorTerminalReaderFragment.let { reader ->
                            PaymentTerminalReaderDB(
                                id = reader.id,
                                active = reader.active,
                                defaultReader = reader.defaultReader,
                                locationId = reader.locationId,
                                typeFacilitator = PaymentFacilitatorTypes.toEnumType(reader.typeFacilitator.name),
                                readerFacilitatorId = reader.readerFacilitatorId,
                                userId = reader.userId,
                                createTime = Instant.parse(reader.createTime.toString()),
                                updateTime = reader.updateTime?.let {
                                    // A null update time stays null. Otherwise its string form is
                                    // parsed, which throws if that string is not an ISO-8601
                                    // instant.
                                    Instant.parse(
                                        reader.updateTime.toString()
                                    )
                                },
                                name = reader.name,
                                readerType = PaymentTerminalReaderOsTypes.toEnumType(reader.osType.name),
                                organizationId = reader.organizationId,
                                storeId = reader.storeId,
                                stripeTerminalReader =
                                reader.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let { stripeTerminalReader ->
                                    TerminalReader(
                                        id = stripeTerminalReader.id,
                                        label = stripeTerminalReader.label,
                                        locationId = stripeTerminalReader.locationId,
                                        deviceType = StripeTerminalReaderTypes.toEnumType(stripeTerminalReader.deviceType.name),
                                        serialNumber = stripeTerminalReader.serialNumber,
                                        deleted = stripeTerminalReader.deleted,
                                        accountId = stripeTerminalReader.accountId,
                                        userId = stripeTerminalReader.userId,
                                        createTime = Instant.parse(stripeTerminalReader.createTime.toString()),
                                        updateTime = stripeTerminalReader.updateTime?.let {
                                            // Same rule as the reader's update time: null passes
                                            // through, and any other value must print as an
                                            // ISO-8601 instant or parsing throws.
                                            Instant.parse(
                                                stripeTerminalReader.updateTime.toString()
                                            )
                                        }
                                    )
                                }
                            )
                        }
                    },
                    stripeTerminalLocation = facilitator.paymentTerminalLocationsStripeTerminalLocationsRelationByPaymentTerminalLocationId?.stripeTerminalLocation?.stripeTerminalLocationFragment?.let { stripeTerminalLocation ->
                        TerminalLocation(
                            id = stripeTerminalLocation.id,
                            displayName = stripeTerminalLocation.displayName,
                            country = stripeTerminalLocation.country,
                            state = stripeTerminalLocation.state,
                            line1 = stripeTerminalLocation.addressLine1,
                            line2 = stripeTerminalLocation.addressLine2,
                            city = stripeTerminalLocation.city,
                            postalCode = stripeTerminalLocation.postalCode,
                            accountId = stripeTerminalLocation.accountId,
                            userId = stripeTerminalLocation.userId,
                            deleted = stripeTerminalLocation.deleted,
                            createTime = Instant.parse(stripeTerminalLocation.createTime.toString()),
                            updateTime = stripeTerminalLocation.updateTime?.let {
                                // Same rule as the other update times: null passes through, and
                                // any other value must print as an ISO-8601 instant or parsing
                                // throws.
                                Instant.parse(
                                    stripeTerminalLocation.updateTime.toString()
                                )
                            }
                        )
                    },
                    organizationId = facilitator.organizationId,
                    storeId = facilitator.storeId,
                    createTime = Instant.parse(facilitator.createTime.toString()),
                    updateTime = facilitator.updateTime?.let {
                        // Same rule as the other update times: null passes through, and any other
                        // value must print as an ISO-8601 instant or parsing throws.
                        Instant.parse(
                            facilitator.updateTime.toString()
                        )
                    })
            }


        // Null means no location node came back. A non-null location may still have an empty
        // reader list and a null Stripe location, and each reader may have a null Stripe reader.
        return facilitator
    }
}
