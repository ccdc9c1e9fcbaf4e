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
import com.lantenix.service.graphql.GetPaymentTerminalLocationByIdQuery
import kotlinx.datetime.Instant

/**
 * All calls go through getGraphileClient, and errors are surfaced by lanteNixExecute and
 * lanteNixData rather than being handled in this class.
 */
public class PaymentClient {

    /**
     * Loads one terminal location with its readers and any linked Stripe location and reader
     * records, all in a single query, and rebuilds them as client models.
     */
    public suspend fun getPaymentFacilitatorTerminalLocationById(
        id: Int
    ): PaymentTerminalLocationDB? {
        // Lookup is by numeric id only; no filtering on active or deleted happens in this method,
        // so inactive or deleted records come back as they are stored.
        val query = GetPaymentTerminalLocationByIdQuery(id)
        val data =
            getGraphileClient().query(query)
                .lanteNixExecute()
                .lanteNixData()
                .paymentFacilitatorTerminalLocation

        // A missing location or missing fragment yields null instead of an exception, so callers
        // must treat null as "not found". Any failure inside the mapping is not caught here: a
        // timestamp string that Instant.parse rejects, or an enum name that toEnumType cannot
        // handle, propagates to the caller.
        return data?.paymentFacilitatorTerminalLocationFragment?.let {
            // Timestamps are converted by rendering the GraphQL scalar with toString and reparsing
            // it, so the scalar's string form must be ISO-8601 text that kotlinx Instant.parse
            // accepts. Enums are mapped by their name, which means the GraphQL enum constants and
            // the client enum names must stay matched. An empty readers connection gives an empty
            // list, never null. The Stripe location and each Stripe reader are optional and become
            // null when the relation row or its fragment is absent.
            PaymentTerminalLocationDB(
                id = it.id,
                active = it.active,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                locationFacilitatorId = it.locationFacilitatorId,
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                readers =
                    it.paymentFacilitatorTerminalReadersByLocationId.nodes.map { node ->
                        node.paymentFacilitatorTerminalReaderFragment.let { terminalReader ->
                            PaymentTerminalReaderDB(
                                id = terminalReader.id,
                                active = terminalReader.active,
                                locationId = terminalReader.locationId,
                                readerTypeFacilitator =
                                    PaymentFacilitatorTypes.toEnumType(
                                        terminalReader.typeFacilitator.name
                                    ),
                                readerFacilitatorId = terminalReader.readerFacilitatorId,
                                osType =
                                    PaymentTerminalReaderOsTypes.toEnumType(
                                        terminalReader.osType.name
                                    ),
                                userId = terminalReader.userId,
                                organizationId = terminalReader.organizationId,
                                storeId = terminalReader.storeId,
                                createTime = Instant.parse(terminalReader.createTime.toString()),
                                updateTime =
                                    terminalReader.updateTime?.let { time ->
                                        Instant.parse(time.toString())
                                    },
                                name = terminalReader.name,
                                terminalReader =
                                    terminalReader.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId
                                        ?.stripeTerminalReader
                                        ?.stripeTerminalReaderFragment
                                        ?.let { stripeTerminalReader ->
                                            TerminalReader(
                                                id = stripeTerminalReader.id,
                                                label = stripeTerminalReader.label,
                                                locationId = stripeTerminalReader.locationId,
                                                deviceType =
                                                    StripeTerminalReaderTypes.toEnumType(
                                                        stripeTerminalReader.deviceType.name
                                                    ),
                                                serialNumber = stripeTerminalReader.serialNumber,
                                                deleted = stripeTerminalReader.deleted,
                                                accountId = stripeTerminalReader.accountId,
                                                userId = stripeTerminalReader.userId,
                                                createTime =
                                                    Instant.parse(
                                                        stripeTerminalReader.createTime.toString()
                                                    ),
                                                updateTime =
                                                    stripeTerminalReader.updateTime?.let {
                                                        // Inside this lambda `it` is the Stripe reader's
                                                        // updateTime, which shadows the outer location
                                                        // fragment `it`, so renaming this lambda's parameter
                                                        // or moving code into it changes what `it` refers
                                                        // to.
                                                        Instant.parse(it.toString())
                                                    },
                                            )
                                        },
                                defaultReader = terminalReader.defaultReader,
                            )
                        }
                    },
                paymentTerminalLocation =
                    it.paymentTerminalLocationsStripeTerminalLocationsRelationByPaymentTerminalLocationId
                        ?.stripeTerminalLocation
                        ?.stripeTerminalLocationFragment
                        ?.let { stripeTerminalLocation ->
                            TerminalLocation(
                                id = stripeTerminalLocation.id,
                                displayName = stripeTerminalLocation.displayName,
                                country = stripeTerminalLocation.country,
                                state = stripeTerminalLocation.state,
                                city = stripeTerminalLocation.city,
                                line1 = stripeTerminalLocation.addressLine1,
                                line2 = stripeTerminalLocation.addressLine2,
                                postalCode = stripeTerminalLocation.postalCode,
                                deleted = stripeTerminalLocation.deleted,
                                accountId = stripeTerminalLocation.accountId,
                                userId = stripeTerminalLocation.userId,
                                createTime =
                                    Instant.parse(stripeTerminalLocation.createTime.toString()),
                                updateTime =
                                    stripeTerminalLocation.updateTime?.let {
                                        // Here `it` is the Stripe location's updateTime, which
                                        // again shadows the outer `it`, so only the timestamp is
                                        // reachable under that name inside this block.
                                        Instant.parse(it.toString())
                                    },
                            )
                        },
            )
        }
    }
}
