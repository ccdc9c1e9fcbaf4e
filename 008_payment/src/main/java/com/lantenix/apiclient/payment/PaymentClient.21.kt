package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentTerminalReaderDB
import com.lantenix.client.model.payment.PaymentTerminalReaderOsTypes
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.GetPaymentTerminalReaderByIdQuery
import com.lantenix.service.graphql.UpdatePaymentTerminalReaderMutation
import com.lantenix.service.graphql.type.PaymentFacilitatorTerminalReaderPatch
import com.lantenix.service.graphql.type.UpdatePaymentFacilitatorTerminalReaderInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

class PaymentClient {

    /**
     * Only the non-null arguments are changed; with both left null the patch holds no fields.
     */
    suspend fun updateFacilitatorTerminalReaderById(id: Int, active: Boolean? = null, name: String? = null):
        PaymentTerminalReaderDB? {
        val graphileClient = getGraphileClient()
        // Optional.presentIfNotNull leaves a null argument absent, so that field is not sent and
        // keeps its stored value; a null argument can therefore never clear active or name.
        val update = PaymentFacilitatorTerminalReaderPatch(
            active = Optional.presentIfNotNull(active),
            name = Optional.presentIfNotNull(name)
        )
        val mutationCall = graphileClient.mutation(
            UpdatePaymentTerminalReaderMutation(
                input = UpdatePaymentFacilitatorTerminalReaderInput(
                    paymentFacilitatorTerminalReaderPatch = update,
                    id = id
                )
            )
        )

        // lanteNixExecute runs the call and lanteNixData takes the data from its result; the
        // mapping below reads only that data.
        val mutationResult = lanteNixExecute(mutationCall)
        val data = lanteNixData(mutationResult)

        // If the mutation returns no record, or no fragment on it, the method falls through to
        // return null, so a caller cannot tell a missing id from an empty payload.
        data.updatePaymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReaderFragment?.let {
            return PaymentTerminalReaderDB(
                id = it.id,
                active = it.active,
                locationId = it.locationId,
                facilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                readerFacilitatorId = it.readerFacilitatorId,
                osType = PaymentTerminalReaderOsTypes.toEnumType(it.osType.name),
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                name = it.name,
                stripeReader = it.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.let {
                    // A reader with no Stripe relation, no linked Stripe reader, or no Stripe
                    // fragment gives stripeReader = null rather than failing the whole mapping.
                    it.stripeTerminalReader?.let {
                        it.stripeTerminalReaderFragment?.let {
                            TerminalReader(
                                id = it.id,
                                label = it.label,
                                locationId = it.locationId,
                                deviceType = StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
                                serialNumber = it.serialNumber,
                                deleted = it.deleted,
                                userId = it.userId,
                                accountId = it.accountId,
                                createTime = Instant.parse(it.createTime.toString()),
                                updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) }
                            )
                        }
                    }
                },
                defaultReader = it.defaultReader
            )
        }

        return null
    }

    /**
     * Returns null when no reader has this id or the response holds no fragment.
     */
    suspend fun getPaymentFacilitatorTerminalReaderById(id: Int):
        PaymentTerminalReaderDB? {
        val client = getGraphileClient()

        val queryCall = client.query(GetPaymentTerminalReaderByIdQuery(id = id))
        val queryResult = lanteNixExecute(queryCall)
        val data = lanteNixData(queryResult)

        // This mapping repeats the one in updateFacilitatorTerminalReaderById field for field; a
        // change to PaymentTerminalReaderDB or TerminalReader must be made in both places.
        data.paymentFacilitatorTerminalReader?.paymentFacilitatorTerminalReaderFragment?.let {
            return PaymentTerminalReaderDB(
                id = it.id,
                active = it.active,
                locationId = it.locationId,
                facilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                readerFacilitatorId = it.readerFacilitatorId,
                osType = PaymentTerminalReaderOsTypes.toEnumType(it.osType.name),
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                name = it.name,
                stripeReader = it.paymentTerminalReadersStripeTerminalReadersRelationByPaymentTerminalReaderId?.let {
                    it.stripeTerminalReader?.let {
                        it.stripeTerminalReaderFragment?.let {
                            TerminalReader(
                                id = it.id,
                                label = it.label,
                                locationId = it.locationId,
                                deviceType = StripeTerminalReaderTypes.toEnumType(it.deviceType.name),
                                serialNumber = it.serialNumber,
                                deleted = it.deleted,
                                userId = it.userId,
                                accountId = it.accountId,
                                createTime = Instant.parse(it.createTime.toString()),
                                updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) }
                            )
                        }
                    }
                },
                defaultReader = it.defaultReader
            )
        }

        // Reached only when the query gave no reader or no fragment.
        return null
    }
}
