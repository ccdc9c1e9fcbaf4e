package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentTerminalReaderDB
import com.lantenix.client.model.payment.PaymentTerminalReaderOsTypes
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.CreatePaymentFacilitatorTerminalReaderMutation
import com.lantenix.service.graphql.CreatePaymentTerminalReaderStripeTerminalReaderRelationMutation
import kotlinx.datetime.Instant

class PaymentClient {

    /**
     * Creates a terminal reader and returns it as a PaymentTerminalReaderDB, or null when the
     * mutation returns no reader. For STRIPE readers it also links the reader to its Stripe
     * terminal reader.
     */
    suspend fun createPaymentFacilitatorTerminalReader(
        typeFacilitator: PaymentFacilitatorTypes,
        readerFacilitatorId: String?,
        locationId: Int,
        osType: PaymentTerminalReaderOsTypes,
        name: String,
        organizationId: Int,
        storeId: Int,
        userId: String
    ): PaymentTerminalReaderDB? {
        // Get the GraphQL client
        val client = getGraphileClient()
        // Generate args
        val operation = CreatePaymentFacilitatorTerminalReaderMutation(
            com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(typeFacilitator.name),
            locationId,
            com.lantenix.service.graphql.type.PaymentTerminalReaderOsTypes.safeValueOf(osType.name),
            readerFacilitatorId,
            name,
            userId,
            organizationId,
            storeId
        )
        // Execute query
        val response = client.mutation(operation).lanteNixExecute()
        // Extract the data
        val data = response.lanteNixData()
        // Extract the reader
        val reader = data.createPaymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReaderFragment
            // If the reader is null then return null
            ?: return null

        // Stripe readers are also linked to their Stripe terminal reader
        if (typeFacilitator == PaymentFacilitatorTypes.STRIPE) {
            // Uses the facilitator id as the server stored it, not the readerFacilitatorId
            // argument.
            val stripeTerminalReaderDid = reader.readerFacilitatorId

            // Without a facilitator id no relation is created, but the reader is still returned.
            if (stripeTerminalReaderDid != null) {
                val client = getGraphileClient()
                // The relation mutation's result is not read; only lanteNixExecute decides what
                // happens if it fails.
                client.mutation(
                    CreatePaymentTerminalReaderStripeTerminalReaderRelationMutation(
                        reader.id,
                        stripeTerminalReaderDid,
                        userId,
                        organizationId,
                        storeId
                    )
                ).lanteNixExecute()
            }
        }

        // The result is built from the create response, which was read before the relation
        // mutation ran, so the Stripe link made above is not read back here.
        return PaymentTerminalReaderDB(
            reader.id,
            reader.active,
            reader.locationId,
            PaymentFacilitatorTypes.toEnumType(reader.typeFacilitator.name),
            reader.readerFacilitatorId,
            PaymentTerminalReaderOsTypes.toEnumType(reader.osType.name),
            reader.userId,
            reader.organizationId,
            reader.storeId,
            Instant.parse(reader.createTime.toString()),
            if (reader.updateTime == null) {
                // A reader that was never updated keeps a null updateTime instead of being parsed.
                null
            } else {
                // Instant.parse needs the server timestamp's string form to be ISO-8601, or it
                // throws.
                Instant.parse(reader.updateTime.toString())
            },
            reader.name,
            reader.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.stripeTerminalReader?.stripeTerminalReaderFragment?.let {

                // Built only when the whole relation chain is present; otherwise this field is
                // null.
                TerminalReader(
                    it.id,
                    it.label,
                    it.locationId,
                    StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
                    it.serialNumber,
                    it.deleted,
                    it.accountId,
                    it.userId,
                    Instant.parse(it.createTime.toString()),
                    if (it.updateTime == null) {
                        null
                    } else {
                        Instant.parse(it.updateTime.toString())
                    }
                )
            },
            reader.defaultReader
        )
    }

}
